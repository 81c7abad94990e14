// Stand-in for the Facebook sign-in and share service behind FacebookHelper, which is not
// available here: no result ever belongs to it.
package com.selverel.libs.facebook;

import android.app.Activity;
import android.content.Intent;

public final class FacebookHelper {

    private FacebookHelper() {
    }

    /** Always false: the result is left to the activity. */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
