package com.welrovik.ultralabtools.tasks;

/**
 * Callback that receives the result of a background job.
 */
public interface OnCompleteListener<T> {
    void success(T result);
}
