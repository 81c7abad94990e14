/*
 * Shows a color map bitmap stretched over the padded area and lets a single touch pick a color,
 * reading the pixel under the cursor after scaling view coordinates to bitmap coordinates. setup
 * must run first: it allocates the bitmap, loads the crosshair cursor, stores the delegate, marks
 * the view ready and calls reset, which places the cursor and applies saturation 0.5. A saturation
 * change hands the bitmap and level to the native call and then reports the color at the stored
 * position. Touches and size changes move that position, clamped to the padded area, and report it
 * too.
 */
package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.nailsalon.base.nativelink.JNIWrapper;
import com.selverel.nailsalon.base.utils.MemoryManager;
import com.selverel.utils.DeviceInfo;

import java.io.IOException;

public class ColorPickerImageView extends ImageView {
    static final String TAG = ColorPickerImageView.class.getSimpleName();
    static final String assetFilePath = "asset://libs/CustomNailCreate/";
    /**
     * Receives each reported color together with the picker that produced it.
     */
    public interface Delegate {
        public abstract void onNewColorSelected(ColorPickerImageView colorPicker, int argb);
    }

    Delegate delegate;
    /**
     * Cursor position in view pixels, padding included; -1 marks a reset that ran before layout.
     */
    int mLastX, mLastY;
    int mCursorWidth, mCursorHeight;

    /**
     * Last saturation accepted by setSaturationLevel, already clamped to 0..1.
     */
    float mSaturation;
    Bitmap mColorMap, mCursor;
    /**
     * True only after setup obtained a bitmap; saturation changes and touch or size reports are
     * ignored until then.
     */
    boolean mIsReady;

    public ColorPickerImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        mIsReady = false;
    }

    public void setup(int width, int height, Delegate del)
    {
        if (width > 400)    width = 400;
        if (width < 20)     width = 20;
        if (height > 400)   height = 400;
        if (height < 20)    height = 20;
        mColorMap = null;
        // Halves the size after each OutOfMemoryError, e.g. 400x300, then 200x150, 100x75, 50x37,
        // 25x18, where the loop stops because 18 < 20 and the view stays not ready.
        while (mColorMap == null && width >= 20 && height >= 20) {
            try {
                mColorMap = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            catch (OutOfMemoryError e) {
                mColorMap = null;
                // Requests collection before the next, smaller attempt.
                System.gc();
            }
            width /= 2;
            height /= 2;
        }

        if (mColorMap == null)
            mIsReady = false;
        else {
            // FIT_XY stretches the bitmap over the padded area, which is why getSelectedColor maps
            // the position proportionally.
            setScaleType(ScaleType.FIT_XY);
            setImageBitmap(mColorMap);
            // Cursor width is 10% of the measured width; before measurement that is 0, so half of
            // DeviceInfo.ppc() is used instead.
            mCursorWidth = (int) (getMeasuredWidth() * 0.1);
            if (mCursorWidth <= 0)
                mCursorWidth = (int) (DeviceInfo.ppc() * .5);
            // Padding of half a cursor lets a cursor centered on the edge of the color area still
            // draw inside the view.
            int pad = (int) (mCursorWidth * .5);
            setPadding(pad, pad, pad, pad);

            mCursor = null;
            try {
                mCursor = BitmapUtils.decode(assetFilePath + "crosshair_2x.png", Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForSmallIcon());
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (mCursor != null) {
                // Keeps the asset's aspect ratio, e.g. cursor width 40 with an 80x60 image gives
                // height 30.
                mCursorHeight = (int) ((float) mCursorWidth/mCursor.getWidth() * mCursor.getHeight());
                mCursor = BitmapUtils.resize(mCursor, mCursorWidth, mCursorHeight, Bitmap.Config.ARGB_8888);
            }
            else
                Log.e(TAG, "Cursor didn't load");

            // The delegate and mIsReady must be set before reset, or its setSaturationLevel(0.5)
            // would do nothing and report nothing.
            delegate = del;
            mIsReady = true;
            reset();
        }
    }

    public void setSaturationLevel(float saturation)
    {
        // The native call comes before getSelectedColor so the reported pixel is read after the
        // bitmap was passed through it.
        if (mIsReady) {
            if (saturation < 0) saturation = 0;
            if (saturation > 1) saturation = 1;
            mSaturation = saturation;

            JNIWrapper.jniGetColorMapWithSaturation(mColorMap, saturation);
            if (delegate != null)
                delegate.onNewColorSelected(this, getSelectedColor());
            invalidate();
        }
    }

    /**
     * Right and bottom bounds are inclusive, so curX can equal the padded width and still map to
     * the last bitmap column.
     */
    public void clampXY()
    {
        int leftmost = getPaddingLeft();
        int rightmost = getWidth() - getPaddingRight();
        int topmost = getPaddingTop();
        int bottommost = getHeight() - getPaddingBottom();
        if (mLastX < leftmost) mLastX = leftmost;
        if (mLastX > rightmost) mLastX = rightmost;
        if (mLastY < topmost) mLastY = topmost;
        if (mLastY > bottommost) mLastY = bottommost;
    }

    // Set newly selected point
    public void setSelectedColor(int x, int y, float saturationLevel)
    {
        // The position is stored as given, without clamping, and reported only through
        // setSaturationLevel, so nothing happens before setup.
        mLastX = x;
        mLastY = y;
        setSaturationLevel(saturationLevel);
    }

    /**
     * Example: padded width 300, bitmap width 100 and curX 150 give (int)(150 / 300 * 99) = 49;
     * Color.BLACK is returned with no bitmap or no laid-out size.
     */
    public int getSelectedColor() {
        if (mColorMap == null) {
            Log.d(TAG, "getSelectedColor called but color map bitmap is not ready.");
            return Color.BLACK;
        }
        double width = getWidth() - getPaddingLeft() - getPaddingRight();
        double height = getHeight() - getPaddingTop() - getPaddingBottom();
        double curX = mLastX - getPaddingLeft();
        double curY = mLastY - getPaddingTop();
        if (width <= 0 || height <= 0) return Color.BLACK;
        Log.d(TAG, "curX " + curX + " curY " + curY + " width " + width + " height " + height);
        int sampleX = (int) (curX / width * (mColorMap.getWidth() - 1));
        int sampleY = (int) (curY / height * (mColorMap.getHeight() - 1));
        return mColorMap.getPixel(sampleX, sampleY);
    }

    public int getLastTouchX()
    {
        return mLastX;
    }

    public int getLastTouchY()
    {
        return mLastY;
    }

    public float getSaturationLevel()
    {
        return mSaturation;
    }

    public boolean isReady()
    {
        return mIsReady;
    }

    /**
     * Centers the cursor horizontally at the bottom of the padded area, e.g. width 200 with
     * padding 10 gives mLastX 100; without a size both coordinates become -1 for onSizeChanged to
     * replace.
     */
    public void reset()
    {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width > 0 && height > 0) {
            mLastX = getPaddingLeft() + width / 2;
            mLastY = getPaddingTop() + height;
        }
        else {
            mLastX = mLastY = -1;
        }
        setSaturationLevel(0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The color map is drawn first so the crosshair, centered on mLastX/mLastY, lands on top.
        super.onDraw(canvas);
        // The cursor may be missing if it failed to load or setup has not run yet
        if (mCursor != null)
            canvas.drawBitmap(mCursor, (int) (mLastX-mCursorWidth*.5), (int)(mLastY-mCursorHeight*.5), null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int numTouches = event.getPointerCount();
        // Only one-finger down and move update the position; up events and multi-touch are ignored
        // but still consumed by returning true.
        if (numTouches == 1 && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE)) {
            mLastX = (int) event.getX();
            mLastY = (int) event.getY();
            clampXY();
            if (delegate != null && mIsReady)
                delegate.onNewColorSelected(this, getSelectedColor());
            invalidate();
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int width = w - getPaddingLeft() - getPaddingRight();
        int height = h - getPaddingTop() - getPaddingBottom();
        Log.d(TAG, "size changed width " + width + " height " + height + " mLastX " + mLastX + " mLastY " + mLastY);
        // Places the cursor when reset ran before layout and left the -1 marker, and keeps it
        // inside a smaller new size.
        if (mLastX < 0) mLastX = getPaddingLeft() + width / 2;
        if (mLastY < 0) mLastY = getPaddingTop() + height;
        clampXY();
        // Reports the possibly moved position only once setup has made the view ready.
        if (delegate != null && mIsReady)
            delegate.onNewColorSelected(this, getSelectedColor());
    }
}
