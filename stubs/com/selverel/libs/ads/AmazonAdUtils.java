// Stand-in for the Amazon mobile ad service behind AmazonAdUtils, which is not available here: it
// fills the shared banner container with a placeholder view only when no banner is there yet.
// Nothing goes over the network.
package com.selverel.libs.ads;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.utils.AppKeys;

public final class AmazonAdUtils {
    static final String TAG = "AmazonAdUtils";

    private AmazonAdUtils() {
    }

    public static void setupAds(Activity activity, int containerViewId) {
        View container = activity.findViewById(containerViewId);
        if (container instanceof ViewGroup && ((ViewGroup) container).getChildCount() > 0) {
            Log.i(TAG, "banner slot already filled");
            return;
        }
        AdmobUtils.addPlaceholder(activity, containerViewId, "Amazon banner " + AppKeys.getShared().amazonAppId);
    }
}
