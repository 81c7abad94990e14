/*
 * Draws a square, rounded swatch filled with either a flat color or a bitmap clipped to the
 * rounded corners, with optional centered text and a border. onBoundsChange sizes the square,
 * corners, stroke and text from the bounds; onStateChange tracks pressed and selected or checked
 * states, and updateBorderPaint picks the border color from them. draw outlines the swatch only
 * while it is selected. setColor and setColorBitmap switch between the two fill modes, each
 * clearing the other.
 */
package com.selverel.nailsalon.base.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

import com.selverel.libs.utils.FontUtils;

public class ColorSelectedDrawable extends Drawable {
	
	Paint    mBorderPaint;
	Paint    mColorPaint;
	Paint    mClipPaint;
	Paint    mBitmapPaint;
	TextPaint mTextPaint;
	Typeface mTypeface;
	RectF	 mBorderRect;
	float	 mBorderRadiusX;
	float	 mBorderRadiusY;
	Rect	 mTextRect;
	
	boolean mIsPressed;
	boolean mIsSelected;

	int	 mDefaultColor;
	int	 mPressColor;
	int	 mSelectColor;
	
	Bitmap	 mColorBitmap;
	String	 mText;
	
	public ColorSelectedDrawable() {
		
		super();
		
		mBorderPaint = new Paint();
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);

		mColorPaint = new Paint();
		mColorPaint.setAntiAlias(true);
		mColorPaint.setStyle(Paint.Style.FILL);
		mColorPaint.setColor(Color.WHITE);
		
		mClipPaint = new Paint();
		mClipPaint.setAntiAlias(true);
		mClipPaint.setStyle(Paint.Style.FILL);
		mClipPaint.setColor(Color.WHITE);
		// The bitmap is drawn over the white rounded rect with SRC_IN, which keeps its pixels inside
		// the rounded rect only and so clips the corners.
		mBitmapPaint = new Paint();
		mBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setColor(Color.GRAY);
		mTypeface = FontUtils.getHeroTypeFace();

		mBorderRect = new RectF();
		mBorderRadiusX = 0.f;
		mBorderRadiusY = 0.f;
		mTextRect = new Rect();
		mIsPressed = false;
		mIsSelected = false;
		mDefaultColor = Color.TRANSPARENT;
		mPressColor = Color.DKGRAY;
		mSelectColor = Color.DKGRAY;
		
		updateBorderPaint();
	}

	public void setColorBitmap(Bitmap bitmap) {
		mColorBitmap = bitmap;
		// A null bitmap falls back to a white fill, since draw uses mColorPaint whenever no bitmap
		// is set.
		if (mColorBitmap == null) {
			mColorPaint.setColor(Color.WHITE);
		}
		invalidateSelf();
	}
	
	public void setColor(int color) {
		mColorPaint.setColor(color);
		// Clearing the bitmap makes draw use this color instead.
		mColorBitmap = null;
		invalidateSelf();
	}
	
	public void setText(String text) {
		mText = text;
		invalidateSelf();
	}
	
	public void setTextColor(int color) {
		mTextPaint.setColor(color);
		invalidateSelf();
	}

	public void setBorderColor(int defaultColor, int pressColor, int selectColor) {
		mDefaultColor = defaultColor;
		mPressColor = pressColor;
		mSelectColor = selectColor;
		updateBorderPaint();
		invalidateSelf();
	}
	public void reset() {
		setColor(Color.WHITE);
	}	
	
	private void updateBorderPaint() {
		// Pressed wins over selected; since draw strokes the border only while selected, the press
		// color shows only when both states hold.
		if (mIsPressed) {
			mBorderPaint.setColor(mPressColor);
		} else if (mIsSelected) {
			mBorderPaint.setColor(mSelectColor);
		} else {
			mBorderPaint.setColor(mDefaultColor);
		}
	}
	
	@Override
	protected boolean onStateChange(int[] stateSet) {

		boolean pressed  		= false;
		boolean selected 		= false;
		boolean changed  		= false;

		if (stateSet != null) {
			final int N = stateSet.length;
			for (int i=0; i<N; ++i) {
				// Checked counts the same as selected, so the swatch works in both checkable and
				// selectable views.
				if (stateSet[i] == android.R.attr.state_pressed) {
					pressed = true;
				} else if (stateSet[i] == android.R.attr.state_selected 
						|| 
						   stateSet[i] == android.R.attr.state_checked) {
					selected = true;
				}
				
			}
		}
		
		if (pressed != mIsPressed) {
			changed = true;
			mIsPressed = pressed;
		}
		
		if (selected != mIsSelected) {
			changed = true;
			mIsSelected = selected;
		}

		updateBorderPaint();
		
		if (changed) {
			invalidateSelf();
		}
	    // Returning whether either flag changed tells the framework a redraw is needed.
	    return changed;
	}

	@Override
	public boolean isStateful() {
		// Needed for the framework to pass state changes to onStateChange.
		return true;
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
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		
		int boundsWidth = bounds.width();
		int boundsHeight = bounds.height();
		// The swatch is a square of the shorter side anchored at the bounds' top-left: bounds 80 x
		// 60 give a 60 x 60 square with corner radius 6, stroke 6 and text size 30.
		int size = Math.min(boundsWidth, boundsHeight);
		int boundsLeft = bounds.left;
		int boundsTop = bounds.top;
		
		mBorderRect.left = boundsLeft;
		mBorderRect.top = boundsTop;
		mBorderRect.right = boundsLeft + size;
		mBorderRect.bottom = boundsTop + size;
		
		mBorderRadiusX =  0.10f * size;
		mBorderRadiusY =  0.10f * size;
		
		int strokeWidth = (int) (0.1 * size);
		// Keeps the stroke at least 1 pixel on very small bounds, where 10% truncates to 0.
		strokeWidth = strokeWidth < 1 ? 1 : strokeWidth;
		mBorderPaint.setStrokeWidth(strokeWidth);
		
		float textSize = 0.5f * size;
		mTextPaint.setTextSize(textSize);
		
	}
	
	@Override
	public void draw(Canvas canvas) {
		
		if (mColorBitmap == null) {
			canvas.drawRoundRect(mBorderRect, mBorderRadiusX, mBorderRadiusY, mColorPaint);
		} else {
			// A separate layer makes SRC_IN clip only the bitmap, not what is already on the
			// canvas.
			int saveCount = canvas.saveLayer(mBorderRect, null, Canvas.ALL_SAVE_FLAG);
			canvas.drawRoundRect(mBorderRect, mBorderRadiusX, mBorderRadiusY, mClipPaint);
			// The bitmap is drawn unscaled at the canvas origin.
			canvas.drawBitmap(mColorBitmap, 0, 0, mBitmapPaint);
			canvas.restoreToCount(saveCount);
		}

		if (mIsSelected) {
			canvas.drawRoundRect(mBorderRect, mBorderRadiusX, mBorderRadiusY, mBorderPaint);
		}
		
		if (!TextUtils.isEmpty(mText)) {
			mTextPaint.getTextBounds(mText, 0, mText.length(), mTextRect);
			mTextPaint.setTypeface(mTypeface);
			float textX = getBounds().exactCenterX();
			// Adding half the measured text height lowers the baseline so the text bounds sit
			// roughly centered vertically; the text centers on the full bounds, not on the square.
			float textY = getBounds().exactCenterY() + mTextRect.height() / 2.0f;
			canvas.drawText(mText, textX, textY, mTextPaint);
		}
	}
	
}
