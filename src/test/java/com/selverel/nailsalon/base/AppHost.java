package com.selverel.nailsalon.base;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.libs.widget.logoview.IOLogoView;
import com.selverel.nailsalon.base.data.Hand;
import com.selverel.nailsalon.base.widgets.FollowUsMenu;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** Starts the free app as Android does (launcher activity from the manifest) and waits until its main screen is built. */
public final class AppHost {

    static {
        // The suggestion list's address in the code is outside this machine: tests download nothing
        // unless they point it at a server of their own.
        FollowUsMenu.sSuggestionUrl = null;
    }

    private AppHost() {
    }

    /** Marks the first-run tutorial and its popups as seen, as a returning user has them. */
    public static void skipTutorial() {
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SHARED_PREF_TUTORIAL, Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.SHARED_PREF_KEY_SHOWN_TUTORIAL, true)
                .putBoolean(MainActivity.SHARED_PREF_KEY_SHOWN_LOAD_PHOTO_POPUP, true)
                .putBoolean(MainActivity.SHARED_PREF_KEY_SIDE_MENU_FOUND, true)
                .putBoolean(MainActivity.SHARED_PREF_KEY_DID_SWITCH, true)
                .commit();
    }

    public static ActivityController<com.selverel.nailsalon.free.MainActivity> start() {
        ActivityController<com.selverel.nailsalon.free.MainActivity> controller =
                Robolectric.buildActivity(com.selverel.nailsalon.free.MainActivity.class).setup();
        waitUntilBuilt(controller.get());
        return controller;
    }

    /** Runs the main looper until init() has built the screen, the preset thumbnails are loaded and the logo is gone. */
    public static void waitUntilBuilt(MainActivity activity) {
        long end = System.currentTimeMillis() + 60000;
        while (!(activity.mActivityReady && activity.didLoadFakeNailImages && !logoShowing(activity))) {
            if (System.currentTimeMillis() > end) throw new AssertionError("main screen not built in time");
            idle(50);
            sleep(20);
        }
        idle(100);
    }

    /** Where the centre of nail i lies on the hand's bitmap. */
    public static float[] nailCentre(Hand hand, int i) {
        int[] size = i == 0 ? hand.getThumbBitmapSize() : hand.getNailBitmapSize();
        float[] p = {size[0] / 2f, size[1] / 2f};
        hand.getNailAt(i).getAdjustedTransform().mapPoints(p);
        return p;
    }

    /** Whether the logo screen still lies over the activity's window. */
    public static boolean logoShowing(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i).getClass().getName().startsWith(IOLogoView.class.getName())) return true;
        }
        return false;
    }

    /** Runs what the main looper has due within the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void click(View view) {
        view.performClick();
        idle(10);
    }
}
