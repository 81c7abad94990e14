package com.selverel.libs.utils;

import android.os.Handler;
import android.os.Looper;

/** Thread helpers. */
public class ThreadUtils {

    private static Handler sMainHandler;

    /** A Handler on the main looper. */
    public static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }
}
