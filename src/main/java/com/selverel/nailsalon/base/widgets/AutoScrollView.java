/*
 * A horizontal snap scroller that advances one page per period on a java.util.Timer and wraps back
 * to the beginning after the last page. Timer ticks run on a background thread and are posted to
 * the activity's UI thread, so setSignalActivity must come before startAutoScrolling. A finger
 * down pauses the timer, and lifting it or a cancel restarts it after mAfterTouchWaitTimeMs if
 * auto scrolling is on. Activity onPause and onResumeFully signals pause and resume it the same
 * way.
 */
package com.selverel.nailsalon.base.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.signal.SignalManager;
import com.selverel.libs.widget.HorizontalSnapScrollView;

import java.util.Timer;
import java.util.TimerTask;

public class AutoScrollView extends HorizontalSnapScrollView implements SignalManager.SignalListener {
    public static final String TAG = AutoScrollView.class.getSimpleName();
    /**
     * Both timings default to 2000 ms and are only read when a timer is scheduled.
     */
    int mScrollPeriodMs = 2000;
    int mAfterTouchWaitTimeMs = 2000;
    Timer mScrollTimer;
    TimerTask mScrollerSchedule;
    Activity activity;
    /**
     * True while auto scrolling is wanted. Pausing leaves it set, so touch release and resume
     * signals can restart; only stopAutoScrolling clears it.
     */
    boolean mIsScrolling;
    int mNumPages = 0;

    public AutoScrollView(Context context) {
        super(context);
        init();
    }
    
    public AutoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mScrollTimer = null;
        smoothScrollToBeginning();
        // Read once at construction; the tick itself calls getNumberOfPages each time.
        mNumPages = getNumberOfPages();
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        mIsScrolling = false;
    }
    
    /**
     * Registers for all signals only when non-null, but stores the argument either way.
     */
    public void setSignalActivity(SignalActivity signalActivity) {
        if (signalActivity != null)
        {
            Log.d(TAG,"registering signals...");
            signalActivity.getSignals().registerAll(this);
        }
        activity = signalActivity;
    }
    
    public void startAutoScrolling() {
        startAutoScrolling(0);
    }
    
    /**
     * Does nothing while a timer exists. This works because pauseAutoScrolling nulls mScrollTimer,
     * which lets a later call build a new one.
     */
    public void startAutoScrolling(int initialDelayMs) {
        if (activity == null) {
            Log.e(TAG,"activity not set");
        } else if (mScrollTimer != null) {
            // don't start a new timer if one is still running
        }
        else {
            mScrollTimer = new Timer();
            Runnable Timer_Tick = new Runnable() {
                public void run() {
                    Log.d(TAG, "at page "+getCurrentPageIndex()+" out of "+getNumberOfPages());
                    // With 3 pages, indices 0 and 1 snap to the next page and index 2 scrolls back
                    // to the start.
                    if (getCurrentPageIndex() < getNumberOfPages()-1) {
                        snapScrollTo(Page.NEXT);
                    } else {
                        smoothScrollToBeginning();
                    }
                }
            };
            
            // Cancels any task left from an earlier schedule before creating a new one.
            if (mScrollerSchedule != null) {
                mScrollerSchedule.cancel();
                mScrollerSchedule = null;
            }
            
            mScrollerSchedule = new TimerTask() {
                public void run() {
                    activity.runOnUiThread(Timer_Tick);
                }
            };
            
            // First tick after initialDelayMs, then one every mScrollPeriodMs.
            mScrollTimer.schedule(mScrollerSchedule, initialDelayMs, mScrollPeriodMs);
            mIsScrolling = true;
        }
    }
    
    public void stopAutoScrolling() {
        pauseAutoScrolling();
        mIsScrolling = false;
    }
    
    private void pauseAutoScrolling() {
        // kill the auto scrolling timers
        if (mScrollerSchedule != null) {
            mScrollerSchedule.cancel();
            mScrollerSchedule = null;
        }
        if (mScrollTimer != null) {
            mScrollTimer.cancel();
            // Cancels and purges, then drops the reference so startAutoScrolling's null check
            // allows a fresh timer.
            mScrollTimer.purge();
            mScrollTimer = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The parent handles the touch first, so snapping still works while the timer is paused.
        final boolean touchHandled = super.onTouchEvent(event);
        Log.d(TAG,"touch handled? " + touchHandled);

        // Scrolling stops while a finger is down. Lifting it or cancelling restarts scrolling
        // after the wait time, if it was on.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pauseAutoScrolling();
        } else if (mIsScrolling && (event.getAction() == MotionEvent.ACTION_CANCEL ||
                   event.getAction() == MotionEvent.ACTION_UP)) {
            startAutoScrolling(mAfterTouchWaitTimeMs);
        }
        return touchHandled;
    }
    
    public int getAfterTouchWaitTimeMs() {
        return mAfterTouchWaitTimeMs;
    }

    public int getScrollPeriod() {
        return mScrollPeriodMs;
    }

    /**
     * Zero is allowed here, since a zero initial delay is valid for Timer.schedule.
     */
    public void setAfterTouchWaitTimeMs(int afterTouchWaitTimeMs) {
        if (afterTouchWaitTimeMs < 0) {
            Log.e(TAG,"after touch wait time not set, must be >= 0");
        } else {
            mAfterTouchWaitTimeMs = afterTouchWaitTimeMs;
        }
    }

    public void setScrollPeriodMs(int scrollPeriodMs) {
        // Must be positive, because Timer.schedule rejects a period of zero or less.
        if (scrollPeriodMs <= 0) {
            Log.e(TAG,"scroll period not set, must be > 0");
        } else {
            mScrollPeriodMs = scrollPeriodMs;
        }
    }

    @Override
    public void onSignal(Object signaler, Comparable<?> signalName,
                         Object[] params) {
        if (signalName.equals("onPause")) {
            Log.d(TAG,"pausing auto scrolling (if is scrolling)...");
            pauseAutoScrolling();
        }
        // Resumes only when auto scrolling was on before the pause.
        if (signalName.equals("onResumeFully")) {
            if (mIsScrolling) {
                Log.d(TAG,"re-starting auto scrolling...");
                startAutoScrolling();
            }
        }
    }
}
