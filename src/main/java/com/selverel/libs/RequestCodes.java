package com.selverel.libs;

import android.app.Activity;
import android.util.Log;

import com.selverel.libs.signal.SignalActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Request codes of the library's activity launches. Each helper derives its code from a base and
 * the requester's class (PhoneCameraHelper 0x4000 + 12 hash bits, the gallery helper 0x5000 + the
 * same), all within 16 bits. registerWith() starts the check of one activity: codes claimed while
 * it is registered are remembered, and two requester classes landing on the same code are logged.
 */
public class RequestCodes {

    static final String TAG = RequestCodes.class.getSimpleName();

    private static final Map<Integer, String> sClaims = new HashMap<Integer, String>();
    private static String sActivityName;

    /** Makes the activity the one whose request codes are checked; call once in onCreate. */
    public static synchronized void registerWith(Activity activity) {
        sClaims.clear();
        sActivityName = activity == null ? null : activity.getClass().getName();
        if (activity != null && !(activity instanceof SignalActivity)) {
            Log.w(TAG, sActivityName + " is no SignalActivity: library helpers get no results");
        }
    }

    /** base + 12 bits of the requester's class name hash; logs a clash with another class. */
    static synchronized int claim(int base, Object requester) {
        String owner = requester == null ? "null" : requester.getClass().getName();
        int code = base + (owner.hashCode() & 0xFFF);
        String previous = sClaims.put(code, owner);
        if (previous != null && !previous.equals(owner)) {
            Log.e(TAG, "request code 0x" + Integer.toHexString(code) + " of " + owner
                    + " clashes with " + previous + " in " + sActivityName);
        }
        return code;
    }
}
