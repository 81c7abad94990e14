/*
 * Sets up the free edition at startup: after the base application's own setup, it fills the shared
 * AppKeys instance with analytics, banner and interstitial ad-unit, Amazon and store identifiers.
 */
package com.selverel.nailsalon.free;

import com.selverel.utils.AppKeys;

public class Application extends  com.selverel.nailsalon.base.Application{
    @Override
    public void onCreate() {
        // Runs first, so any of these keys set by the base class are overwritten below.
        super.onCreate();
        AppKeys.getShared().flurryId = "YOUR_FLURRY_API_KEY";
        AppKeys.getShared().admobBannerIds = new String[1];
        AppKeys.getShared().admobBannerIds[0] = "YOUR_ADMOB_BANNER_AD_UNIT_ID";
        AppKeys.getShared().admobInterstitialIds = new String[1];
        AppKeys.getShared().admobInterstitialIds[0] = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
        AppKeys.getShared().amazonAppId = "YOUR_AMAZON_APP_ID";
        AppKeys.getShared().appStore = AppKeys.AppStore.GooglePlay;
    }

}
