package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

/**
 * A TextView that shows a text for a moment and then fades it out. A new text restarts the
 * showing time.
 */
public class FadingTextView extends TextView {

    private static final long SHOW_MS = 1500;
    private static final long FADE_MS = 700;

    private final Runnable mFadeOut = new Runnable() {
        public void run() {
            AlphaAnimation fade = new AlphaAnimation(1f, 0f);
            fade.setDuration(FADE_MS);
            startAnimation(fade);
            setVisibility(View.INVISIBLE);
        }
    };

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void displayText(String text) {
        removeCallbacks(mFadeOut);
        clearAnimation();
        setText(text);
        setVisibility(View.VISIBLE);
        postDelayed(mFadeOut, SHOW_MS);
    }
}
