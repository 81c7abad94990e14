/*
 * Wraps a SeekBar and a title TextView in a vertical LinearLayout that fills this RelativeLayout,
 * with 40% of the height for the title and 60% for the bar, in either order. The bar runs from 0
 * to mMaxProgress, and the progress setters clamp their inputs into that range. SeekBar events
 * come back to this class and are passed to the optional listener with this wrapper as the source.
 * Once the view has a size, the title text size is set either from the measured title height or
 * from an explicit size. A touch listener keeps drags inside the bar, and a layout listener
 * re-themes the bar at its measured size.
 */
package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selverel.libs.utils.FontUtils;
import com.selverel.nailsalon.base.R;
import com.selverel.nailsalon.base.utils.ViewUtility;

public class LabelledSeekBar extends RelativeLayout implements SeekBar.OnSeekBarChangeListener {
    
    /**
     * Tag for every Log.d call in this class.
     */
    public static final String TAG = LabelledSeekBar.class.getSimpleName();
    LinearLayout mContainer;
    TextView mTitle;
    SeekBar mSeekBar;
    
    /**
     * May be null; each callback checks it and does nothing when it is unset.
     */
    OnSeekBarChangeListener listener;
    
    /**
     * Passed to SeekBar.setMax in init and used by the percent and value setters, so 200 means
     * setProgressPercent(0.5) gives progress 100.
     */
    int mMaxProgress = 200;
    
    public int seekBarValue = 0;
    public boolean normalRange = true;
    
    /**
     * Holds -1 until a size is given; onSizeChanged replaces it when no size was specified or when
     * it is zero or negative.
     */
    float mTextSize;
    boolean mTextSizeSpecified;
    public LabelledSeekBar(Context context, String text, boolean textOnTop) {
        super(context);
        mTextSize = -1;
        mTextSizeSpecified = false;
        init(context, text, textOnTop);
    }
    /**
     * textSize is in pixels, because onSizeChanged applies it with COMPLEX_UNIT_PX.
     */
    public LabelledSeekBar(Context context, String text, float textSize, boolean textOnTop) {
        super(context);
        mTextSize = textSize;
        mTextSizeSpecified = true;
        init(context, text, textOnTop);
    }
    
    public LabelledSeekBar(Context context, String text) {
        super(context);
        mTextSize = -1;
        mTextSizeSpecified = false;
        init(context, text, true);
    }
    public LabelledSeekBar(Context context, String text, float textSize) {
        super(context);
        mTextSize = textSize;
        mTextSizeSpecified = true;
        init(context, text, true);
    }
    
    /**
     * The XML view must have an id, because getResourceName throws Resources.NotFoundException for
     * NO_ID; the title is then the full "package:id/name" string.
     */
    public LabelledSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        int id = this.getId();
        // the resource name of the view id is used as the title
        String idStr = getResources().getResourceName(id);
        init(context, idStr, true);
    }
    
    /**
     * Rebuilds the children in the same order as init; each child keeps its layout weight, so only
     * the order changes.
     */
    public void setTextOnTop(boolean textOnTop) {
        mContainer.removeAllViews();
        if (textOnTop) {
            mContainer.addView(mTitle);
            mContainer.addView(mSeekBar);
        } else {
            mContainer.addView(mSeekBar);
            mContainer.addView(mTitle);
        }
    }
    
    public int getMaxProgress() {
        return mMaxProgress;
    }
    
    /**
     * Not clamped; with a maximum of 200, a progress of 50 gives 0.25.
     */
    public float getPercentProgress(int progress) {
        return progress/(float)mMaxProgress;
    }
    
    public void setTitle(String title) {
        mTitle.setText(title);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // without an explicitly specified size, derive the text size from the
        // measured height of the title
        if (mTextSizeSpecified == false || mTextSize <= 0)
            mTextSize = mTitle.getMeasuredHeight()*0.9f;
        
        // Always in raw pixels, so the same number shows at different physical sizes on screens of
        // different density.
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        
        Log.d(TAG, mTitle.getText() + " measured container width: " + mContainer.getMeasuredWidth() + " width " + mContainer.getWidth());
    }
    
    private void init(Context context, String text, boolean textFirst) {
        
        Log.d(TAG, "creating seekbar " + text);
        
        mContainer = new LinearLayout(context);
        mContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mContainer.setOrientation(LinearLayout.VERTICAL);
        
        mTitle = new TextView(context);
        // A height of 0 with weight .4, together with the bar's .6, splits the container height
        // 40/60.
        mTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, .4f));
        mTitle.setText(text);
        mTitle.setTextColor(getResources().getColor(R.color.text_color));
        mTitle.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
        mTitle.setTypeface(FontUtils.getHeroTypeFace());
        
        mSeekBar = new SeekBar(context);
        mSeekBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, .6f));
        mSeekBar.setMax(mMaxProgress);
        mSeekBar.setOnSeekBarChangeListener(this);
        
        // prevents a scrolling parent from taking the touch event, and keeps it in the seekbar
        // so a user can drag over the seekbar without scrolling the parent as well
        mSeekBar.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When down or moving, prevent whichever element is "behind" this one from
                // stealing the event stream
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    // The parent passes this request up through every ancestor, so no scrolling
                    // view above can intercept the drag; the flag resets at the end of the
                    // gesture.
                    mSeekBar.getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning false lets the SeekBar handle the event itself.
                return false;
            }
        });
        // The theme is drawn for the bar's measured size, so it is applied again after each layout
        // change.
        mSeekBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                int colorBgFill, colorProgress;
                colorBgFill = getResources().getColor(R.color.seekbar_fill);
                colorProgress = getResources().getColor(R.color.progress_fill);
                Log.d(TAG, mTitle.getText() + " measured seekbar width: " + mSeekBar.getMeasuredWidth()
                        + " width " + mSeekBar.getWidth());
                ViewUtility.applyThemeToSeekBar(mSeekBar, mSeekBar.getMeasuredWidth(),
                        mSeekBar.getMeasuredHeight(), colorBgFill, colorProgress);
            }
        });
        
        if (textFirst) {
            mContainer.addView(mTitle);
            mContainer.addView(mSeekBar);
        } else {
            mContainer.addView(mSeekBar);
            mContainer.addView(mTitle);
        }
        // The container is the only child of this layout.
        this.addView(mContainer);
    }
    
    // Listener stuff
    public interface OnSeekBarChangeListener {
        /**
         * Each callback takes the wrapper rather than the inner SeekBar, so callers never deal
         * with it directly.
         */
        public void onStopTrackingTouch(LabelledSeekBar seekBar, int value);
        public void onStartTrackingTouch(LabelledSeekBar seekBar, int value);
        public void onProgressChanged(LabelledSeekBar seekBar, int progress, boolean userInitiated);
    }
    
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
    }
    
    /**
     * Values are clamped to [0,1], then truncated: 0.333 × 200 = 66.6 gives 66. A change made
     * through setProgress reaches the listener with userInitiated false.
     */
    public void setProgressPercent(float percent) {
        if      (percent < 0) percent = 0;
        else if (percent > 1) percent = 1;
        int progress = (int) (mMaxProgress * percent);
        
        mSeekBar.setProgress(progress);
    }

    /**
     * Clamps to [0, mMaxProgress]: 250 becomes 200 and -3 becomes 0.
     */
    public void setProgressValue(int value) {
        if      (value < 0) value = 0;
        else if (value > mMaxProgress) value = mMaxProgress;

        mSeekBar.setProgress(value);
    }
    /**
     * Marks the size as specified, so a later onSizeChanged keeps it as long as it is positive.
     */
    public void setTextSize(float size) {
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        mTextSize = size;
        mTextSizeSpecified = true;
    }
    
    public void setTextColor(int c) {
        mTitle.setTextColor(c);
    }
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Passes SeekBar's fromUser flag through as userInitiated.
        if (listener != null) listener.onProgressChanged(this, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Reads the bar's current progress, because the SeekBar callback gives no value.
        int value = mSeekBar.getProgress();
        if (listener != null) listener.onStartTrackingTouch(this, value);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int value = mSeekBar.getProgress();
        if (listener != null) listener.onStopTrackingTouch(this, value);
    }
}
