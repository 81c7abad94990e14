package com.selverel.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Where the app keeps its own files, and file-name helpers.
 */
public final class FilePaths {

    private FilePaths() {
    }

    /**
     * The app's save directory (created if needed): its external files directory, or its internal
     * files directory when no external storage is mounted.
     */
    public static File getDefaultSaveDirectory() {
        Context context = AppKeys.getContext();
        if (context == null) {
            throw new IllegalStateException("AppKeys.initACRA has not run yet");
        }
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The app's pictures directory on external storage, else its cache directory (created if needed). */
    public static File getPicturesDirectory(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        return dir;
    }

    /** {@code ".../custom_nails_12.png"} gives {@code ".../custom_nails_12"}; only the last name is looked at. */
    public static String removeExtension(String path) {
        int dot = path.lastIndexOf('.');
        int separator = path.lastIndexOf(File.separatorChar);
        return dot > separator + 1 ? path.substring(0, dot) : path;
    }

    /**
     * {@code prefix + "_" + n} for the smallest n >= 0 that no file in {@code dir} uses as its
     * name, with or without an extension. The result has no extension.
     */
    public static String getNextAvailableFilename(File dir, String prefix) {
        Set<String> used = new HashSet<String>();
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                used.add(name);
                used.add(removeExtension(name));
            }
        }
        int n = 0;
        while (used.contains(prefix + "_" + n)) {
            n++;
        }
        return prefix + "_" + n;
    }
}
