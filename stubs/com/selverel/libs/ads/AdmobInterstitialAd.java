// Stand-in for an AdMob interstitial, which is not available here: showing it only records the
// showing (shownCount) and logs it. Nothing goes over the network.
package com.selverel.libs.ads;

import android.app.Activity;
import android.util.Log;

public class AdmobInterstitialAd {
    static final String TAG = "AdmobInterstitialAd";

    /** How many times {@link #showInterstitial()} was called. */
    public int shownCount;
    public final String adUnitId;

    AdmobInterstitialAd(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void showInterstitial() {
        shownCount++;
        Log.i(TAG, "interstitial " + adUnitId + " shown (" + shownCount + ")");
    }
}
