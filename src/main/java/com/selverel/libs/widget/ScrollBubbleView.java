package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots, centred in the view; the dot of the current page is drawn in the highlight
 * colour, the others in the unhighlight colour.
 */
public class ScrollBubbleView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCount;
    private int mCurrent;
    private float mRadius = 4;
    private float mSpacing = 10;
    private int mHighlight = Color.WHITE;
    private int mUnhighlight = Color.GRAY;

    public ScrollBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumberOfBubbles(int count) {
        mCount = Math.max(0, count);
        invalidate();
    }

    /** Dot radius, and the gap between neighbouring dots, in pixels. */
    public void setRadiusAndSpacing(float radius, float spacing) {
        mRadius = radius;
        mSpacing = spacing;
        invalidate();
    }

    public void setBubbleColor(int highlight, int unhighlight) {
        mHighlight = highlight;
        mUnhighlight = unhighlight;
        invalidate();
    }

    public void setCurrentIndex(int index) {
        mCurrent = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = 2 * mRadius + mSpacing;
        float x = (getWidth() - (mCount * step - mSpacing)) / 2 + mRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mCount; i++, x += step) {
            mPaint.setColor(i == mCurrent ? mHighlight : mUnhighlight);
            canvas.drawCircle(x, y, mRadius, mPaint);
        }
    }
}
