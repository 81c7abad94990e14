package com.selverel.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.acra.ACRA;

/**
 * The app's service keys (set by the Application) and the application-wide helpers that need the
 * Application: crash reporting, the application context for static code, and store links.
 */
public class AppKeys {
    static final String TAG = AppKeys.class.getSimpleName();

    public enum AppStore {
        GooglePlay,
        Amazon
    }

    private static final AppKeys sShared = new AppKeys();
    private static Application sApplication;

    public String flurryId;
    public String[] admobBannerIds;
    public String[] admobInterstitialIds;
    public String amazonAppId;
    public AppStore appStore = AppStore.GooglePlay;

    public static AppKeys getShared() {
        return sShared;
    }

    /**
     * Records the application for the static helpers and starts ACRA, which reads the
     * {@code @ReportsCrashes} annotation of the application class.
     */
    public static void initACRA(Application app) {
        sApplication = app;
        try {
            ACRA.init(app);
        } catch (RuntimeException e) {
            Log.e(TAG, "ACRA could not be started", e);
        }
    }

    /** The application context, or null before {@link #initACRA} ran. */
    public static Context getContext() {
        return sApplication;
    }

    public static Application getApplication() {
        return sApplication;
    }

    /** Opens this app's page in the configured store. */
    public static void gotoAppStore(Context context) {
        gotoAppStore(context, context.getPackageName());
    }

    /** Opens the store page of {@code packageName} in the configured store (web page if no store app). */
    public static void gotoAppStore(Context context, String packageName) {
        String appUri, webUri;
        if (getShared().appStore == AppStore.Amazon) {
            appUri = "amzn://apps/android?p=" + packageName;
            webUri = "https://www.amazon.com/gp/mas/dl/android?p=" + packageName;
        } else {
            appUri = "market://details?id=" + packageName;
            webUri = "https://play.google.com/store/apps/details?id=" + packageName;
        }
        if (!startView(context, appUri) && !startView(context, webUri)) {
            Log.e(TAG, "No activity to open the store page of " + packageName);
        }
    }

    private static boolean startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
