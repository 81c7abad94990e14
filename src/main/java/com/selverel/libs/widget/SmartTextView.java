package com.selverel.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that sizes its text from its own size: the text is as tall as heightFraction of the
 * content height, made smaller if needed so that the text is no wider than widthFraction of the
 * content width. It is sized again whenever the view's size or its text changes.
 */
public class SmartTextView extends TextView {

    private float mWidthFraction;
    private float mHeightFraction;

    public SmartTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextSizePercentage(float widthFraction, float heightFraction) {
        mWidthFraction = widthFraction;
        mHeightFraction = heightFraction;
        fitText();
    }

    private void fitText() {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (mHeightFraction <= 0 || w <= 0 || h <= 0) return;
        float size = h * mHeightFraction;
        // Text width grows in proportion to the text size.
        float textWidth = getPaint().measureText(getText().toString()) * size / getTextSize();
        if (mWidthFraction > 0 && textWidth > w * mWidthFraction) {
            size *= w * mWidthFraction / textWidth;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        fitText();
    }
}
