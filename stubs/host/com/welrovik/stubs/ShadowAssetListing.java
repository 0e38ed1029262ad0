/*
 * Host stand-in under Robolectric, whose AssetManager.list(path) also returns the files of nested
 * folders as "folder/file" and leaves out the folders themselves. Android lists only the direct
 * children; this gives that, and keeps Robolectric's asset manager for everything else.
 */
package com.welrovik.stubs;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(AssetManager.class)
public class ShadowAssetListing extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] entries = ShadowArscAssetManager10.nativeList(ptr, path);
        if (entries == null) {
            return null;
        }
        Set<String> children = new LinkedHashSet<>();
        for (String entry : entries) {
            int slash = entry.indexOf('/');
            children.add(slash < 0 ? entry : entry.substring(0, slash));
        }
        return children.toArray(new String[0]);
    }
}
