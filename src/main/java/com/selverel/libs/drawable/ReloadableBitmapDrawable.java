package com.selverel.libs.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.selverel.libs.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A bitmap drawable that decodes its image (png, jpg or svg; see BitmapUtils for paths and the
 * pixel rule) on first draw, can release it and decodes it again when next drawn. With
 * setHasState(true) it draws with the press, select or disable paint in those states.
 */
public class ReloadableBitmapDrawable extends Drawable {

    static final String TAG = ReloadableBitmapDrawable.class.getSimpleName();

    /** Decode limit per the pixel rule; read when the image is (re)decoded. */
    public int maxPixelCount = -1;

    final String mPath;
    Bitmap mBitmap;
    BitmapFactory.Options mBounds;
    boolean mBoundsRead;
    boolean mFailed;

    boolean mHasState;
    boolean mStateKnown;
    final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    final Paint mPressPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    final Paint mSelectPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    final Paint mDisablePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    Paint mCurrentPaint = mPaint;

    public ReloadableBitmapDrawable(String path) {
        mPath = path;
    }

    public ReloadableBitmapDrawable(File file) {
        this(file.getAbsolutePath());
    }

    public Paint getPressPaint() {
        return mPressPaint;
    }

    public Paint getSelectPaint() {
        return mSelectPaint;
    }

    public Paint getDisablePaint() {
        return mDisablePaint;
    }

    public void setHasState(boolean hasState) {
        mHasState = hasState;
        updatePaint(getState());
        invalidateSelf();
    }

    /** Drops the decoded bitmap; it is decoded again on the next draw. */
    public void release() {
        mBitmap = null;
    }

    Bitmap getBitmap() {
        if (mBitmap == null && !mFailed) {
            try {
                mBitmap = BitmapUtils.decode(mPath, Bitmap.Config.ARGB_8888, false, maxPixelCount);
            } catch (IOException e) {
                Log.e(TAG, "cannot load " + mPath + ": " + e);
                mFailed = true;
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "out of memory loading " + mPath);
            }
        }
        return mBitmap;
    }

    int[] getSize() {
        if (mBitmap != null) {
            return new int[] {mBitmap.getWidth(), mBitmap.getHeight()};
        }
        if (!mBoundsRead) {
            mBounds = BitmapUtils.decodeBounds(mPath);
            mBoundsRead = true;
        }
        if (mBounds == null) {
            return new int[] {-1, -1};
        }
        int n = BitmapUtils.getSampleScale(mBounds.outWidth, mBounds.outHeight, maxPixelCount);
        return new int[] {Math.max(1, mBounds.outWidth / n), Math.max(1, mBounds.outHeight / n)};
    }

    @Override
    public int getIntrinsicWidth() {
        return getSize()[0];
    }

    @Override
    public int getIntrinsicHeight() {
        return getSize()[1];
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bmp = getBitmap();
        if (bmp != null) {
            canvas.drawBitmap(bmp, null, getBounds(), mCurrentPaint);
        }
    }

    @Override
    public boolean isStateful() {
        return mHasState;
    }

    @Override
    public boolean setState(int[] stateSet) {
        // an empty state set is a real state (e.g. a disabled view), so remember one was given
        mStateKnown = true;
        boolean changed = super.setState(stateSet);
        return updatePaint(stateSet) || changed;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        return updatePaint(state);
    }

    boolean updatePaint(int[] state) {
        Paint paint = mPaint;
        if (mHasState && mStateKnown) {
            boolean enabled = false;
            boolean pressed = false;
            boolean selected = false;
            for (int s : state) {
                if (s == android.R.attr.state_enabled) {
                    enabled = true;
                } else if (s == android.R.attr.state_pressed) {
                    pressed = true;
                } else if (s == android.R.attr.state_selected) {
                    selected = true;
                }
            }
            if (!enabled) {
                paint = mDisablePaint;
            } else if (pressed) {
                paint = mPressPaint;
            } else if (selected) {
                paint = mSelectPaint;
            }
        }
        boolean changed = paint != mCurrentPaint;
        mCurrentPaint = paint;
        return changed;
    }

    @Override
    public void setAlpha(int alpha) {
        for (Paint p : paints()) {
            p.setAlpha(alpha);
        }
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    /** Applies to the normal paint and to the press, select and disable paints. */
    @Override
    public void setColorFilter(ColorFilter cf) {
        for (Paint p : paints()) {
            p.setColorFilter(cf);
        }
        invalidateSelf();
    }

    @Override
    public ColorFilter getColorFilter() {
        return mPaint.getColorFilter();
    }

    Paint[] paints() {
        return new Paint[] {mPaint, mPressPaint, mSelectPaint, mDisablePaint};
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Releases the bitmaps of drawables in the container's views while they are scrolled out of
     * view of the container's scroll parent (the container itself if it is a ScrollView or
     * HorizontalScrollView, else its nearest such ancestor); they decode again when drawn after
     * scrolling back. With deep set, all descendants are searched, else only direct children.
     */
    public static void makeScrollReloadable(final ViewGroup container, final boolean deep) {
        final View scroller = findScrollParent(container);
        if (scroller == null) {
            Log.w(TAG, "makeScrollReloadable: no scroll parent");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // called from the scroller's own onScrollChanged
            scroller.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
                    releaseHidden(container, scroller, deep);
                }
            });
        } else {
            scroller.getViewTreeObserver().addOnScrollChangedListener(
                    new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            releaseHidden(container, scroller, deep);
                        }
                    });
        }
    }

    static View findScrollParent(View view) {
        View v = view;
        while (v != null) {
            if (v instanceof ScrollView || v instanceof HorizontalScrollView) {
                return v;
            }
            ViewParent p = v.getParent();
            v = (p instanceof View) ? (View) p : null;
        }
        return null;
    }

    static void releaseHidden(ViewGroup container, View scroller, boolean deep) {
        if (scroller.getWindowToken() == null || scroller.getWidth() == 0
                || scroller.getHeight() == 0) {
            return;
        }
        // visible area of the scroller in window coordinates, widened by one viewport each side
        // so icons about to scroll in stay loaded
        int[] loc = new int[2];
        scroller.getLocationInWindow(loc);
        int w = scroller.getWidth();
        int h = scroller.getHeight();
        Rect keep = new Rect(loc[0] - w, loc[1] - h, loc[0] + 2 * w, loc[1] + 2 * h);
        List<View> views = new ArrayList<View>();
        collect(container, deep, views);
        Rect r = new Rect();
        for (View v : views) {
            v.getLocationInWindow(loc);
            r.set(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
            if (!Rect.intersects(keep, r)) {
                List<ReloadableBitmapDrawable> drawables = new ArrayList<ReloadableBitmapDrawable>();
                find(v.getBackground(), drawables);
                if (v instanceof ImageView) {
                    find(((ImageView) v).getDrawable(), drawables);
                }
                for (ReloadableBitmapDrawable d : drawables) {
                    d.release();
                }
            }
        }
    }

    static void collect(ViewGroup group, boolean deep, List<View> out) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            out.add(child);
            if (deep && child instanceof ViewGroup) {
                collect((ViewGroup) child, true, out);
            }
        }
    }

    static void find(Drawable d, List<ReloadableBitmapDrawable> out) {
        if (d instanceof ReloadableBitmapDrawable) {
            out.add((ReloadableBitmapDrawable) d);
        } else if (d instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) d;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                find(layers.getDrawable(i), out);
            }
        }
    }
}
