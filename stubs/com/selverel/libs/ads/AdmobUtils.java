// Stand-in for the AdMob ad service behind AdmobUtils, which is not available here: the banner is
// a plain placeholder view in the given container and the interstitial only counts its showings.
// Nothing goes over the network.
package com.selverel.libs.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.utils.AppKeys;

public final class AdmobUtils {
    static final String TAG = "AdmobUtils";
    static final int BANNER_HEIGHT_DP = 50;

    private AdmobUtils() {
    }

    public static void setupBannerAd(Activity activity, int containerViewId) {
        addPlaceholder(activity, containerViewId, "AdMob banner " + firstId(AppKeys.getShared().admobBannerIds));
    }

    public static AdmobInterstitialAd setupInterstitial(Activity activity) {
        return new AdmobInterstitialAd(activity, firstId(AppKeys.getShared().admobInterstitialIds));
    }

    /** Adds a grey banner-sized view, described by {@code label}, to the container; null if there is none. */
    static View addPlaceholder(Activity activity, int containerViewId, String label) {
        View found = activity.findViewById(containerViewId);
        if (!(found instanceof ViewGroup)) {
            Log.e(TAG, "No ad container for " + label);
            return null;
        }
        View banner = new View(activity);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setContentDescription(label);
        int height = Math.round(BANNER_HEIGHT_DP * activity.getResources().getDisplayMetrics().density);
        ((ViewGroup) found).addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        Log.i(TAG, "placeholder: " + label);
        return banner;
    }

    static String firstId(String[] ids) {
        return ids == null || ids.length == 0 ? null : ids[0];
    }
}
