package com.selverel.nailsalon.base.widgets;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.libs.widget.BitmapView;
import com.selverel.math.Vector2D;

import java.util.ArrayList;

/**
 * A drawable of movable bitmap items placed in content coordinates, drawn by its host view
 * through the host's content-to-view matrix, and the touch listener that moves them. The editable
 * item, while touchable, shows the adjust handle at its bottom-right corner (drag to scale and
 * rotate it about its centre) and, when canCloseItem, the close handle at its top-left corner (tap
 * to remove it). Handles keep their pixel size at any zoom. Events it does not use are left to
 * the host (onTouch returns false), and a second finger hands the gesture over to the host.
 */
public class ItemDisplay extends Drawable implements View.OnTouchListener {

    /** Whether the editable item shows a close handle that removes it. */
    public boolean canCloseItem = false;

    /** A bitmap placed in content space by its bitmap-to-content matrix. */
    public class Item {
        private Bitmap mBitmap;
        private final Matrix mMatrix = new Matrix();
        private boolean mTouchable = false;
        private Object mUserData;

        Item(Bitmap bitmap, Matrix matrix) {
            mBitmap = bitmap;
            mMatrix.set(matrix);
        }

        public void setMatrix(Matrix matrix) {
            mMatrix.set(matrix);
            invalidateSelf();
        }

        public void getMatrix(Matrix out) {
            out.set(mMatrix);
        }

        public void setTouchable(boolean touchable) {
            mTouchable = touchable;
            invalidateSelf();
        }

        /** Replaces the bitmap; the matrix is kept. */
        public void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
            invalidateSelf();
        }

        public void setUserData(Object data) {
            mUserData = data;
        }

        /** Axis-aligned bounds of the placed bitmap, in content space. */
        public void getBoundingRect(RectF out) {
            out.set(0, 0, bitmapWidth(), bitmapHeight());
            mMatrix.mapRect(out);
        }

        /** The same bounds, for hit tests in content space. */
        public void getBounds(RectF out) {
            getBoundingRect(out);
        }

        public void getCenter(Vector2D out) {
            float[] p = {bitmapWidth() / 2f, bitmapHeight() / 2f};
            mMatrix.mapPoints(p);
            out.set(p[0], p[1]);
        }

        /** Width of the placed bitmap in content pixels. */
        public float getWidth() {
            float[] v = {bitmapWidth(), 0};
            mMatrix.mapVectors(v);
            return (float) Math.hypot(v[0], v[1]);
        }

        /** Whether the content point lies on the placed bitmap (exact for rotated items). */
        boolean contains(float x, float y) {
            Matrix inverse = new Matrix();
            if (!mMatrix.invert(inverse)) {
                return false;
            }
            float[] p = {x, y};
            inverse.mapPoints(p);
            return p[0] >= 0 && p[1] >= 0 && p[0] <= bitmapWidth() && p[1] <= bitmapHeight();
        }

        int bitmapWidth() {
            return mBitmap == null ? 0 : mBitmap.getWidth();
        }

        int bitmapHeight() {
            return mBitmap == null ? 0 : mBitmap.getHeight();
        }
    }

    private static final int NONE = 0, MOVE = 1, ADJUST = 2, CLOSE = 3;

    private final ArrayList<Item> mItems = new ArrayList<>();
    private final Matrix mViewMatrix = new Matrix();
    private final Matrix mViewInverse = new Matrix();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final float mMinTouchSize;
    private int mContentW, mContentH;
    private boolean mAllowMovement = true;
    private Item mEditable;
    private Bitmap mAdjustBitmap, mCloseBitmap;

    // Gesture state: what the finger holds, and the item matrix and content point at its down.
    private int mMode = NONE;
    private Item mTouched;
    private final Matrix mStartMatrix = new Matrix();
    private float mStartX, mStartY;

    public ItemDisplay(Resources res) {
        mMinTouchSize = 32 * res.getDisplayMetrics().density;
    }

    /** Size of the host view; nothing depends on it, as handles are placed through the matrix. */
    public void setSuperDimensions(int viewWidth, int viewHeight) {
    }

    /** The host's content-to-view matrix, used to map touches and place the handles. */
    public void setMatrix(Matrix contentToView) {
        mViewMatrix.set(contentToView);
        mViewMatrix.invert(mViewInverse);
        invalidateSelf();
    }

    public void setContentSize(int width, int height) {
        mContentW = width;
        mContentH = height;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return mContentW;
    }

    @Override
    public int getIntrinsicHeight() {
        return mContentH;
    }

    public void setAllowMovement(boolean allow) {
        mAllowMovement = allow;
    }

    public void setAdjustBitmap(Bitmap bitmap) {
        mAdjustBitmap = bitmap;
        invalidateSelf();
    }

    public void setCloseBitmap(Bitmap bitmap) {
        mCloseBitmap = bitmap;
        invalidateSelf();
    }

    public void clear() {
        mItems.clear();
        mEditable = null;
        mMode = NONE;
        invalidateSelf();
    }

    /** Adds the bitmap at its own size at the content origin. */
    public Item addItem(Bitmap bitmap) {
        return add(bitmap, new Matrix());
    }

    /** Adds the bitmap fitted into the content rect, keeping its aspect ratio, centred. */
    public Item addItem(Bitmap bitmap, RectF where) {
        Matrix m = new Matrix();
        if (bitmap == null) {
            m.setTranslate(where.left, where.top);
        } else {
            m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), where, Matrix.ScaleToFit.CENTER);
        }
        return add(bitmap, m);
    }

    /** FIT_WHOLE fits the bitmap into the whole content, centred; others add it at the origin. */
    public Item addItem(Bitmap bitmap, int fitMethod) {
        if (fitMethod == BitmapView.FIT_WHOLE && mContentW > 0 && mContentH > 0) {
            return addItem(bitmap, new RectF(0, 0, mContentW, mContentH));
        }
        return addItem(bitmap);
    }

    /** Adds the bitmap at its own size, centred on the content point. */
    public Item addItem(Bitmap bitmap, Vector2D where) {
        Matrix m = new Matrix();
        m.setTranslate(where.x - (bitmap == null ? 0 : bitmap.getWidth()) / 2f,
                where.y - (bitmap == null ? 0 : bitmap.getHeight()) / 2f);
        return add(bitmap, m);
    }

    private Item add(Bitmap bitmap, Matrix matrix) {
        Item item = new Item(bitmap, matrix);
        mItems.add(item);
        invalidateSelf();
        return item;
    }

    public Item getItem(int index) {
        return mItems.get(index);
    }

    public int getItemCount() {
        return mItems.size();
    }

    public int getItemIndex(Item item) {
        return mItems.indexOf(item);
    }

    public Item getItemWithUserData(Object data) {
        for (Item item : mItems) {
            if (data == null ? item.mUserData == null : data.equals(item.mUserData)) {
                return item;
            }
        }
        return null;
    }

    /** Makes the item at index the edited one; an index out of range edits none. */
    public void setEditable(int index) {
        mEditable = index >= 0 && index < mItems.size() ? mItems.get(index) : null;
        invalidateSelf();
    }

    /** Draws the items in content coordinates, without handles (e.g. onto the full-size image). */
    public void drawFinal(Canvas canvas) {
        for (Item item : mItems) {
            if (item.mBitmap != null && !item.mBitmap.isRecycled()) {
                canvas.drawBitmap(item.mBitmap, item.mMatrix, mPaint);
            }
        }
    }

    /** The canvas maps content to view (the host applies its matrix); handles are drawn in view pixels. */
    @Override
    public void draw(Canvas canvas) {
        drawFinal(canvas);
        Item item = activeEditable();
        if (item == null) {
            return;
        }
        int save = canvas.save();
        canvas.concat(mViewInverse);
        if (canCloseItem) {
            drawHandle(canvas, mCloseBitmap, handlePoint(item, 0, 0));
        }
        drawHandle(canvas, mAdjustBitmap, handlePoint(item, item.bitmapWidth(), item.bitmapHeight()));
        canvas.restoreToCount(save);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float[] c = {event.getX(), event.getY()};
        mViewInverse.mapPoints(c);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return startGesture(event.getX(), event.getY(), c[0], c[1]);
            case MotionEvent.ACTION_MOVE:
                if (mMode == MOVE) {
                    Matrix m = new Matrix(mStartMatrix);
                    m.postTranslate(c[0] - mStartX, c[1] - mStartY);
                    mTouched.setMatrix(m);
                } else if (mMode == ADJUST) {
                    adjust(c[0], c[1]);
                }
                return mMode != NONE;
            case MotionEvent.ACTION_UP:
                boolean used = mMode != NONE;
                if (mMode == CLOSE && onHandle(mCloseBitmap, mTouched, handlePoint(mTouched, 0, 0), event.getX(), event.getY())) {
                    removeItem(mTouched);
                }
                endGesture();
                return used;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                // A second finger belongs to the host's pinch; a cancel ends the item gesture.
                endGesture();
                return false;
            default:
                return mMode != NONE;
        }
    }

    /** Picks the handle of the editable item, else the topmost touchable item, under the finger. */
    private boolean startGesture(float viewX, float viewY, float x, float y) {
        endGesture();
        Item editable = activeEditable();
        if (editable != null) {
            if (canCloseItem && onHandle(mCloseBitmap, editable, handlePoint(editable, 0, 0), viewX, viewY)) {
                mMode = CLOSE;
            } else if (onHandle(mAdjustBitmap, editable, handlePoint(editable, editable.bitmapWidth(), editable.bitmapHeight()), viewX, viewY)) {
                mMode = ADJUST;
            }
            mTouched = mMode == NONE ? null : editable;
        }
        if (mMode == NONE && mAllowMovement) {
            mTouched = itemAt(x, y);
            if (mTouched != null) {
                mMode = MOVE;
                mEditable = mTouched;
                invalidateSelf();
            }
        }
        if (mMode == NONE) {
            return false;
        }
        mTouched.getMatrix(mStartMatrix);
        mStartX = x;
        mStartY = y;
        return true;
    }

    /** Scales and rotates the touched item about its centre so its corner follows the finger. */
    private void adjust(float x, float y) {
        Item item = mTouched;
        float[] centre = {item.bitmapWidth() / 2f, item.bitmapHeight() / 2f};
        mStartMatrix.mapPoints(centre);
        float x0 = mStartX - centre[0], y0 = mStartY - centre[1];
        float x1 = x - centre[0], y1 = y - centre[1];
        float d0 = (float) Math.hypot(x0, y0), d1 = (float) Math.hypot(x1, y1);
        if (d0 == 0 || d1 == 0) {
            return;
        }
        float scale = d1 / d0;
        // Keep the item at least a finger wide on screen.
        float[] width = {item.bitmapWidth(), 0};
        mStartMatrix.mapVectors(width);
        float viewWidth = mViewMatrix.mapRadius((float) Math.hypot(width[0], width[1]));
        if (viewWidth > 0 && viewWidth * scale < mMinTouchSize) {
            scale = mMinTouchSize / viewWidth;
        }
        float degrees = (float) Math.toDegrees(Math.atan2(y1, x1) - Math.atan2(y0, x0));
        Matrix m = new Matrix(mStartMatrix);
        m.postScale(scale, scale, centre[0], centre[1]);
        m.postRotate(degrees, centre[0], centre[1]);
        item.setMatrix(m);
    }

    private void endGesture() {
        mMode = NONE;
        mTouched = null;
    }

    private void removeItem(Item item) {
        mItems.remove(item);
        if (mEditable == item) {
            mEditable = null;
        }
        invalidateSelf();
    }

    /** The topmost (last added) touchable item at the content point. */
    private Item itemAt(float x, float y) {
        for (int i = mItems.size() - 1; i >= 0; i--) {
            Item item = mItems.get(i);
            if (item.mTouchable && item.contains(x, y)) {
                return item;
            }
        }
        return null;
    }

    /** The editable item while it is shown and touchable, else null. */
    private Item activeEditable() {
        return mEditable != null && mEditable.mTouchable && mItems.contains(mEditable) ? mEditable : null;
    }

    /** View position of a point of the item's bitmap. */
    private float[] handlePoint(Item item, float bitmapX, float bitmapY) {
        float[] p = {bitmapX, bitmapY};
        item.mMatrix.mapPoints(p);
        mViewMatrix.mapPoints(p);
        return p;
    }

    /** Whether the touch is on the handle at `at` and nearer to it than to the item's centre. */
    private boolean onHandle(Bitmap handle, Item item, float[] at, float viewX, float viewY) {
        if (handle == null) {
            return false;
        }
        float r = Math.max(mMinTouchSize, Math.max(handle.getWidth(), handle.getHeight())) / 2f;
        float[] centre = handlePoint(item, item.bitmapWidth() / 2f, item.bitmapHeight() / 2f);
        return Math.abs(viewX - at[0]) <= r && Math.abs(viewY - at[1]) <= r
                && Math.hypot(viewX - at[0], viewY - at[1]) < Math.hypot(viewX - centre[0], viewY - centre[1]);
    }

    private void drawHandle(Canvas canvas, Bitmap handle, float[] at) {
        if (handle != null) {
            canvas.drawBitmap(handle, at[0] - handle.getWidth() / 2f, at[1] - handle.getHeight() / 2f, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
