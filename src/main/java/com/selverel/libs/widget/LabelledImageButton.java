package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.selverel.libs.drawable.ReloadableBitmapDrawable;

/**
 * A button drawing an icon over a text label. Inside the view's padding the label takes the
 * bottom LABEL_SHARE of the height (all of it goes to the icon when there is no label); the icon
 * is fitted, aspect kept, into the rest less the image padding, and the label text is sized to its
 * strip and placed there by its gravity.
 * <p>
 * The icon is drawn in the default colour, the pressed colour while pressed, the selected colour
 * while selected and the disable colour while disabled (each as an SRC_IN tint); a colour of 0
 * means the icon's own colours. The label uses the same states with its own colours (disabled:
 * the icon's disable colour, if any).
 */
public class LabelledImageButton extends View {

    private static final float LABEL_SHARE = 0.3f;
    private static final float TEXT_SHARE = 0.8f;

    private Drawable mImage;
    private int mImageColor, mImagePressColor, mImageSelectColor, mImageDisableColor;
    private final Rect mImagePadding = new Rect();
    private String mText = "";
    private int mGravity = Gravity.CENTER;
    private int mTextColor = Color.BLACK, mTextPressColor = Color.BLACK, mTextSelectColor = Color.BLACK;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mRect = new Rect();
    private final Rect mLabelRect = new Rect();
    private final Rect mTextRect = new Rect();

    public LabelledImageButton(Context context) {
        super(context);
    }

    public LabelledImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The icon in its own colours, tinted with pressColor while pressed. */
    public void setImage(String path, int maxPixels, int pressColor) {
        setImage(path, maxPixels, 0, pressColor, 0);
    }

    /** The icon at path (pixel limit maxPixels, see ReloadableBitmapDrawable.maxPixelCount). */
    public void setImage(String path, int maxPixels, int defaultColor, int pressColor, int selectColor) {
        ReloadableBitmapDrawable image = new ReloadableBitmapDrawable(path);
        image.maxPixelCount = maxPixels;
        if (mImage != null) mImage.setCallback(null);
        mImage = image;
        image.setCallback(this);
        mImageColor = defaultColor;
        mImagePressColor = pressColor;
        mImageSelectColor = selectColor;
        applyImageColor();
        invalidate();
    }

    public void setImageDisableColor(int color) {
        mImageDisableColor = color;
        applyImageColor();
        invalidate();
    }

    /** Padding around the icon only, inside the view's padding. */
    public void setImagePadding(int left, int top, int right, int bottom) {
        mImagePadding.set(left, top, right, bottom);
        invalidate();
    }

    /** The label, its typeface (null for the default one) and its Gravity within its strip. */
    public void setText(String text, Typeface typeface, int gravity) {
        mText = text != null ? text : "";
        mTextPaint.setTypeface(typeface);
        mGravity = gravity;
        invalidate();
    }

    public void setTextColor(int color) {
        setTextColors(color, color, color);
    }

    public void setTextColors(int defaultColor, int pressColor, int selectColor) {
        mTextColor = defaultColor;
        mTextPressColor = pressColor;
        mTextSelectColor = selectColor;
        invalidate();
    }

    private int stateColor(int normal, int pressed, int selected, int disabled) {
        if (!isEnabled() && disabled != 0) return disabled;
        if (isPressed()) return pressed;
        if (isSelected()) return selected;
        return normal;
    }

    private void applyImageColor() {
        if (mImage == null) return;
        int color = stateColor(mImageColor, mImagePressColor, mImageSelectColor, mImageDisableColor);
        mImage.setColorFilter(color == 0 ? null : new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyImageColor();
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mImage || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect r = mRect;
        r.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        int labelHeight = mText.length() > 0 ? Math.round(r.height() * LABEL_SHARE) : 0;
        if (labelHeight > 0) drawLabel(canvas, r.left, r.bottom - labelHeight, r.right, r.bottom);
        if (mImage != null) {
            r.set(r.left + mImagePadding.left, r.top + mImagePadding.top,
                    r.right - mImagePadding.right, r.bottom - labelHeight - mImagePadding.bottom);
            int iw = mImage.getIntrinsicWidth();
            int ih = mImage.getIntrinsicHeight();
            if (iw > 0 && ih > 0 && r.width() > 0 && r.height() > 0) {
                float scale = Math.min(r.width() / (float) iw, r.height() / (float) ih);
                int w = Math.round(iw * scale);
                int h = Math.round(ih * scale);
                r.set(r.centerX() - w / 2, r.centerY() - h / 2, r.centerX() - w / 2 + w, r.centerY() - h / 2 + h);
            }
            mImage.setBounds(r);
            mImage.draw(canvas);
        }
    }

    private void drawLabel(Canvas canvas, int left, int top, int right, int bottom) {
        mTextPaint.setTextSize((bottom - top) * TEXT_SHARE);
        float width = mTextPaint.measureText(mText);
        if (width > right - left) {
            mTextPaint.setTextSize(mTextPaint.getTextSize() * (right - left) / width);
            width = mTextPaint.measureText(mText);
        }
        mTextPaint.setColor(stateColor(mTextColor, mTextPressColor, mTextSelectColor,
                mImageDisableColor != 0 ? mImageDisableColor : mTextColor));
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        mLabelRect.set(left, top, right, bottom);
        Gravity.apply(mGravity, (int) Math.ceil(width), (int) Math.ceil(fm.descent - fm.ascent), mLabelRect, mTextRect);
        canvas.drawText(mText, mTextRect.left, mTextRect.top - fm.ascent, mTextPaint);
    }
}
