package com.selverel.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

/**
 * Keeps an analytics session open while the activity is started: the session starts in
 * onStart and ends in onStop, with the key from {@link AppKeys#getShared()}. Create it in onCreate.
 */
public class Flurry implements Application.ActivityLifecycleCallbacks {
    private final Activity mActivity;

    public Flurry(Activity activity) {
        mActivity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (activity == mActivity) {
            FlurryAgent.onStartSession(activity, AppKeys.getShared().flurryId);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (activity == mActivity) {
            FlurryAgent.onEndSession(activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == mActivity) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
