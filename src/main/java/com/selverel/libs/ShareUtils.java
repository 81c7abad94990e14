/*
 * Checks whether the Twitter app is installed by asking the package manager for its package info.
 */
package com.selverel.libs;

import android.content.pm.PackageManager;

import com.selverel.utils.AppKeys;

/** Sharing helpers. */
public class ShareUtils {

    static final String TWITTER_PACKAGE = "com.twitter.android";

    /** Whether the Twitter app is installed. */
    public static boolean supportTwitter() {
        try {
            // Flags 0 skip extra details, since only whether the lookup throws matters.
            AppKeys.getContext().getPackageManager().getPackageInfo(TWITTER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
