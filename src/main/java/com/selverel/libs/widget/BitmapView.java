package com.selverel.libs.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

/**
 * Shows a Bitmap or a Drawable (the content) through a content-to-view matrix that holds only a
 * uniform scale and a translation. The content is fitted into the view at layout and whenever it
 * changes; fingers then pan and pinch-zoom it. Every change of the matrix reaches
 * {@link #onMatrixChanged(Matrix)} and the registered {@link OnMatrixChangeListener}s.
 */
public class BitmapView extends View {

    /** The only fit method callers use: the whole content fitted into the view, centred. */
    public static final int FIT_WHOLE = 3;

    /**
     * How the content is fitted into the view at layout and when the content changes: FIT_WHOLE
     * fits the whole content, centred; any other value shows it unscaled at the top-left corner.
     */
    public int autoFitMethod = FIT_WHOLE;

    /** Told of every change of a view's matrix (used by the matrix synchroniser). */
    public interface OnMatrixChangeListener {
        void onMatrixChange(BitmapView view, Matrix matrix);
    }

    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ArrayList<OnMatrixChangeListener> mListeners = new ArrayList<>();
    private Bitmap mBitmap;
    private Drawable mDrawable;
    private int mContentW, mContentH;
    private float mMinZoom = 0f, mMaxZoom = Float.MAX_VALUE;
    private int mMinTouches = 1;
    private boolean mNeedsFit = true;
    private RectF mPendingRect;
    private int mPendingPadding;
    private ValueAnimator mAnimator;

    // Gesture state: the pointers counted at the last event, their centroid and mean spread.
    private boolean mGesture;
    private int mPointers;
    private float mFocusX, mFocusY, mSpan;

    public BitmapView(Context context) {
        super(context);
    }

    public BitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows a bitmap as the content; null shows nothing and drops the reference. */
    public void setBitmap(Bitmap bitmap) {
        releaseDrawable();
        mBitmap = bitmap;
        setContent(bitmap == null ? 0 : bitmap.getWidth(), bitmap == null ? 0 : bitmap.getHeight());
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** Shows a drawable as the content, sized by its intrinsic size (or later setContentSize). */
    public void setDrawable(Drawable drawable) {
        releaseDrawable();
        mBitmap = null;
        mDrawable = drawable;
        if (drawable == null) {
            setContent(0, 0);
            return;
        }
        drawable.setCallback(this);
        setContent(Math.max(0, drawable.getIntrinsicWidth()), Math.max(0, drawable.getIntrinsicHeight()));
    }

    /** Sets the content size in pixels, e.g. for a drawable without an intrinsic size. */
    public void setContentSize(int width, int height) {
        setContent(width, height);
    }

    /** Zoom limits, as content-to-screen scale factors, for gestures and showRect. */
    public void setMinZoom(float minZoom) {
        mMinZoom = minZoom;
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    /** Pan and zoom only follow the fingers while at least this many are down (default 1). */
    public void setMinTouches(int minTouches) {
        mMinTouches = Math.max(1, minTouches);
    }

    /** Copies the content-to-view matrix into out. */
    public void getInnerTransformMatrix(Matrix out) {
        out.set(mMatrix);
    }

    /** Replaces the content-to-view matrix, as if the user had moved the content. */
    public void setInnerTransformMatrix(Matrix matrix) {
        cancelAnimation();
        applyMatrix(matrix);
    }

    public void addOnMatrixChangeListener(OnMatrixChangeListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /** Called after every change of the matrix; the argument is a copy. */
    protected void onMatrixChanged(Matrix matrix) {
    }

    /**
     * Zooms and pans so the content rect fills the view, centred, less padding view pixels on
     * each side; the zoom stays within the limits. Before layout the rect is kept and shown once
     * the view has a size. The animation only runs while the view is shown.
     */
    public void showRect(RectF rect, boolean animate, int padding) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) {
            mPendingRect = new RectF(rect);
            mPendingPadding = padding;
            return;
        }
        float sx = rect.width() > 0 ? Math.max(1, w - 2 * padding) / rect.width() : Float.MAX_VALUE;
        float sy = rect.height() > 0 ? Math.max(1, h - 2 * padding) / rect.height() : Float.MAX_VALUE;
        float fill = Math.min(sx, sy);
        float s = clampZoom(fill == Float.MAX_VALUE ? getScale() : fill);
        final Matrix target = new Matrix();
        target.setScale(s, s);
        target.postTranslate(w / 2f - s * rect.centerX(), h / 2f - s * rect.centerY());
        cancelAnimation();
        if (!animate || !isShown()) {
            applyMatrix(target);
            return;
        }
        final float[] from = new float[9], to = new float[9], now = new float[9];
        mMatrix.getValues(from);
        target.getValues(to);
        final Matrix step = new Matrix();
        mAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(250);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(animator -> {
            float f = (Float) animator.getAnimatedValue();
            if (f >= 1f) {
                applyMatrix(target);
                return;
            }
            for (int i = 0; i < 9; i++) {
                now[i] = from[i] + (to[i] - from[i]) * f;
            }
            step.setValues(now);
            applyMatrix(step);
        });
        mAnimator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldw > 0 && oldh > 0) {
            mNeedsFit = true;
        }
        if (mNeedsFit) {
            fit();
        }
        if (mPendingRect != null && w > 0 && h > 0) {
            RectF rect = mPendingRect;
            mPendingRect = null;
            showRect(rect, false, mPendingPadding);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap != null && !mBitmap.isRecycled()) {
            canvas.drawBitmap(mBitmap, mMatrix, mPaint);
        } else if (mDrawable != null) {
            int save = canvas.save();
            canvas.concat(mMatrix);
            mDrawable.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == mDrawable || super.verifyDrawable(who);
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        // The drawable's bounds are in content pixels, not view pixels, so redraw everything.
        if (drawable == mDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    /**
     * One finger pans, more pan by their centroid and zoom by their spread. A gesture (re)starts
     * whenever the number of fingers changes, so events may arrive without their ACTION_DOWN and
     * an ACTION_CANCEL simply ends the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL) {
            mGesture = false;
            return true;
        }
        int lifted = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                ? event.getActionIndex() : -1;
        int count = 0;
        float fx = 0, fy = 0, span = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != lifted) {
                fx += event.getX(i);
                fy += event.getY(i);
                count++;
            }
        }
        if (count < mMinTouches) {
            mGesture = false;
            return true;
        }
        fx /= count;
        fy /= count;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != lifted) {
                span += (float) Math.hypot(event.getX(i) - fx, event.getY(i) - fy);
            }
        }
        span /= count;
        if (!mGesture) {
            cancelAnimation();
        } else if (action == MotionEvent.ACTION_MOVE && count == mPointers) {
            float f = 1f;
            if (count > 1 && mSpan > 0 && span > 0) {
                float s = getScale();
                f = clampZoom(s * span / mSpan) / s;
            }
            if (f != 1f || fx != mFocusX || fy != mFocusY) {
                Matrix m = new Matrix(mMatrix);
                m.postScale(f, f, mFocusX, mFocusY);
                m.postTranslate(fx - mFocusX, fy - mFocusY);
                applyMatrix(m);
            }
        }
        mGesture = true;
        mPointers = count;
        mFocusX = fx;
        mFocusY = fy;
        mSpan = span;
        return true;
    }

    private void setContent(int width, int height) {
        mContentW = width;
        mContentH = height;
        if (mDrawable != null) {
            mDrawable.setBounds(0, 0, width, height);
        }
        mNeedsFit = true;
        mPendingRect = null;
        cancelAnimation();
        fit();
        invalidate();
    }

    /** Fits the content when both it and the view have a size; otherwise waits for them. */
    private void fit() {
        int w = getWidth(), h = getHeight();
        if (mContentW <= 0 || mContentH <= 0 || w <= 0 || h <= 0) {
            return;
        }
        Matrix m = new Matrix();
        if (autoFitMethod == FIT_WHOLE) {
            float s = Math.min((float) w / mContentW, (float) h / mContentH);
            m.setScale(s, s);
            m.postTranslate((w - s * mContentW) / 2f, (h - s * mContentH) / 2f);
        }
        applyMatrix(m);
    }

    private void applyMatrix(Matrix matrix) {
        mMatrix.set(matrix);
        mNeedsFit = false;
        onMatrixChanged(new Matrix(mMatrix));
        invalidate();
        for (OnMatrixChangeListener listener : mListeners) {
            listener.onMatrixChange(this, new Matrix(mMatrix));
        }
    }

    private float getScale() {
        float[] v = new float[9];
        mMatrix.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    private float clampZoom(float scale) {
        return Math.min(Math.max(scale, mMinZoom), mMaxZoom);
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
    }

    private void releaseDrawable() {
        if (mDrawable != null && mDrawable.getCallback() == this) {
            mDrawable.setCallback(null);
        }
        mDrawable = null;
    }
}
