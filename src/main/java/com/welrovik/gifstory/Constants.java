package com.welrovik.gifstory;

/**
 * The app's shared constants; the service and the share screen implement it.
 */
public interface Constants {
}
