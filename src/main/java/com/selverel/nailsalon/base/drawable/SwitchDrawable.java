/*
 * Draws a two-position slider: a rounded background across the bounds, the label ALL on the left
 * and ONE on the right, and a half-width knob with three grip lines. moveTo drags the knob while
 * keeping its center between 25% and 75% of the width, settle snaps it to the nearer side, and
 * isOn reports true when the knob sits on the ALL side. onBoundsChange rebuilds the rectangles
 * through updateSizes and then reapplies either a pending initial position, once, or the current
 * one.
 */
package com.selverel.nailsalon.base.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.selverel.libs.utils.FontUtils;
import com.selverel.math.NumberUtils;

public class SwitchDrawable extends Drawable {

	String mTextOn;
	String mTextOff;
	RectF  mBackgroundRect = new RectF();
	RectF  mSwitchRect = new RectF();
	Rect   mTextRect = new Rect();
	/**
	 * Knob center x; -1 until the first bounds change places the knob.
	 */
	float  mSwitchLocation;
	float  mCornerRadius;
	int    mBackgroundColor;
	int    mSwitchColor;
	int    mSwitchLineColor;
	
	Paint  mColorPaint = new Paint();
	Paint  mLinePaint;
	TextPaint mTextPaint;
	Typeface  mTypeface;

	/**
	 * Position to apply at the next bounds change; -1 means none is pending.
	 */
	float mInitialSwitchLocation;
	
	public SwitchDrawable() {
		super();
		
		mColorPaint.setAntiAlias(true);
		mColorPaint.setStyle(Paint.Style.FILL);
		
		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setStyle(Paint.Style.STROKE);
		mLinePaint.setColor(Color.GRAY);
		
		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setColor(Color.WHITE);
		mTypeface = FontUtils.getHeroTypeFace();
		
		mTextOn = "ALL";
		mTextOff = "ONE";
		
		mBackgroundColor = Color.BLACK;
		mSwitchColor = Color.WHITE;
		
		mSwitchLocation = -1.f;
		mInitialSwitchLocation = -1.f;
		
	}

	public void setInitialPosition(float x) {
		mInitialSwitchLocation = x;
	}
	
	public void moveTo(float x) {
		
		float minLocation = 0.25f * mBackgroundRect.width();
		float maxLocation = 0.75f * mBackgroundRect.width();
		
		// With bounds 0..200 the knob center stays within 50..150, which keeps the 100-wide knob
		// inside the background.
		mSwitchLocation = NumberUtils.clamp(x, maxLocation, minLocation);
		
		mSwitchRect.offset(mSwitchLocation - mSwitchRect.centerX(), 0.f);
		
		invalidateSelf();
		
	}
	
	public void settle() {
		
		// Passing an edge lets moveTo clamp it to the nearer stop: with bounds 0..200 a knob at 60
		// is sent to 0 and clamped to 50.
		if (mSwitchLocation < mBackgroundRect.centerX()) {
			moveTo(mBackgroundRect.left);
		} else {
			moveTo(mBackgroundRect.right);
		}
		
	}
	
	public boolean isOn() {
		
		// A knob left of center covers the ALL side, which counts as on.
		boolean on = (mSwitchLocation < mBackgroundRect.centerX());
		
		return on;
		
	}
	
	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mTextPaint.setColorFilter(cf);
		mColorPaint.setColorFilter(cf);
		mLinePaint.setColorFilter(cf);
	}

	@Override
	public void draw(Canvas canvas) {

		Rect bounds = getBounds();

		mColorPaint.setColor(mBackgroundColor);
		canvas.drawRoundRect(mBackgroundRect, mCornerRadius, mCornerRadius, mColorPaint);
		
		mTextPaint.setTypeface(mTypeface);

		if (!TextUtils.isEmpty(mTextOn)) {
			mTextPaint.getTextBounds(mTextOn, 0, mTextOn.length(), mTextRect);
			// Labels sit at the quarter points, under the two knob stops; a baseline at bottom
			// minus half the leftover height centers each label's measured bounds.
			float textX = bounds.exactCenterX() - bounds.width() / 4.f;
			float textY = bounds.bottom - ((bounds.height() - mTextRect.height()) / 2.f);
			canvas.drawText(mTextOn, textX, textY, mTextPaint);
		}

		if (!TextUtils.isEmpty(mTextOff)) {
			mTextPaint.getTextBounds(mTextOff, 0, mTextOff.length(), mTextRect);

			float textX = bounds.exactCenterX() + bounds.width() / 4.f;
			float textY = bounds.bottom - ((bounds.height() - mTextRect.height()) / 2.f);
			canvas.drawText(mTextOff, textX, textY, mTextPaint);
		}

		// The knob is drawn after the labels so it hides the label on its side.
		mColorPaint.setColor(mSwitchColor);
		canvas.drawRoundRect(mSwitchRect, mCornerRadius, mCornerRadius, mColorPaint);

		mLinePaint.setColor(Color.GRAY);

		// three vertical grip lines centered on the switch knob
		for (int i=0; i<3; ++i) {

			// Lines are one eighth of the knob width apart and span the middle half of its height.
			float sx = mSwitchRect.centerX() + (i-1.f)  * (mSwitchRect.width() * 0.125f);
			float ex = sx;
			float sy = mSwitchRect.centerY() - 0.25f * mSwitchRect.height();
			float ey = mSwitchRect.centerY() + 0.25f * mSwitchRect.height();
			canvas.drawLine(sx, sy, ex, ey, mLinePaint);
		}
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		updateSizes();
		// A pending initial position is applied and snapped once, then cleared so later bounds
		// changes keep the current location; before any location is set, -1 clamps to the left
		// stop.
		if (mInitialSwitchLocation >= 0.f) {
			moveTo(mInitialSwitchLocation);
			settle();
			mInitialSwitchLocation = -1.f;
		} else {
			moveTo(mSwitchLocation);
		}
	}
	
	private void updateSizes() {
		
		Rect bounds = getBounds();
		
		mBackgroundRect.set(bounds);

		mSwitchRect.set(bounds);
		// The knob starts as the left half; moveTo then shifts it by the gap between the requested
		// and current center.
		mSwitchRect.right = mBackgroundRect.centerX();
		
		float strokeWidth = 0.05f * mSwitchRect.height();
		// Strokes under 1 pixel become 0, which Android draws as a hairline.
		strokeWidth = strokeWidth < 1.f ? 0.f : strokeWidth;
		mLinePaint.setStrokeWidth(strokeWidth);

		mCornerRadius = 0.2f * bounds.height();
		
		mTextPaint.setTextSize(bounds.height() * 0.5f);
	}
	
}
