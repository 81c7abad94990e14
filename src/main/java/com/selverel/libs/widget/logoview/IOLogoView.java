package com.selverel.libs.widget.logoview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A logo (or loading) screen laid over the whole activity. It is added to the window's decor view,
 * above the content, so it stays while the activity replaces its content view.
 * <p>
 * The delegate is told onFirstDraw once, just after the screen is first drawn (posted from the
 * first pre-draw pass or the first draw, whichever comes first, so the delegate may build the
 * activity's views there). doneIniting fades the screen out, telling onFadeOutStart, then removes
 * it and tells onFadeOutDone.
 */
public class IOLogoView {

    public interface Delegate {
        void onFirstDraw(IOLogoView logoView);

        void onFadeOutStart(IOLogoView logoView);

        void onFadeOutDone(IOLogoView logoView);
    }

    private static final int BACKGROUND_COLOR = Color.BLACK;
    private static final long FADE_OUT_MS = 500;

    public Delegate delegate;

    private final Activity mActivity;
    private final LogoLayout mLayout;
    private boolean mFirstDrawPosted;
    private boolean mFadingOut;

    /** contentRoot is any view of the activity's window, e.g. its android.R.id.content. */
    public IOLogoView(Activity activity, View contentRoot) {
        mActivity = activity;
        mLayout = new LogoLayout(activity);
        mLayout.setBackgroundColor(BACKGROUND_COLOR);
        // Touches stop here while the logo shows.
        mLayout.setClickable(true);
        View root = contentRoot != null ? contentRoot.getRootView() : activity.getWindow().getDecorView();
        ((ViewGroup) root).addView(mLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The application's icon above its name. */
    public void showDefaultLogo() {
        ImageView icon = new ImageView(mActivity);
        icon.setImageDrawable(mActivity.getApplicationInfo().loadIcon(mActivity.getPackageManager()));
        show(icon);
    }

    /** A spinning progress wheel above the application's name. */
    public void showDefaultLoading() {
        ProgressBar progress = new ProgressBar(mActivity);
        progress.setIndeterminate(true);
        show(progress);
    }

    private void show(View top) {
        TextView name = new TextView(mActivity);
        name.setText(mActivity.getApplicationInfo().loadLabel(mActivity.getPackageManager()));
        name.setTextColor(Color.WHITE);
        name.setGravity(Gravity.CENTER);
        LinearLayout column = new LinearLayout(mActivity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.addView(top);
        column.addView(name);
        mLayout.removeAllViews();
        mLayout.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** Fades the screen out and removes it. Only the first call counts. */
    public void doneIniting() {
        if (mFadingOut) return;
        mFadingOut = true;
        if (delegate != null) delegate.onFadeOutStart(this);
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(FADE_OUT_MS);
        fade.setFillAfter(true);
        fade.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // Removing a view while its parent draws it is unsafe, so remove it just after.
                mLayout.post(new Runnable() {
                    public void run() {
                        mLayout.clearAnimation();
                        ViewParent parent = mLayout.getParent();
                        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(mLayout);
                        if (delegate != null) delegate.onFadeOutDone(IOLogoView.this);
                    }
                });
            }
        });
        mLayout.startAnimation(fade);
    }

    private void postFirstDraw() {
        if (mFirstDrawPosted) return;
        mFirstDrawPosted = true;
        mLayout.post(new Runnable() {
            public void run() {
                if (delegate != null) delegate.onFirstDraw(IOLogoView.this);
            }
        });
    }

    /** The screen's root view; reports its first pre-draw pass or draw. */
    private class LogoLayout extends FrameLayout implements ViewTreeObserver.OnPreDrawListener {

        LogoLayout(Context context) {
            super(context);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (!mFirstDrawPosted) getViewTreeObserver().addOnPreDrawListener(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnPreDrawListener(this);
            super.onDetachedFromWindow();
        }

        public boolean onPreDraw() {
            getViewTreeObserver().removeOnPreDrawListener(this);
            postFirstDraw();
            return true;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            postFirstDraw();
        }
    }
}
