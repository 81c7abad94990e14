/*
 * Provides a view for painting nail art inside a nail-shaped mask with three tools: a colored
 * brush, repeated tinted stamps, and an eraser. Each touch is mapped through the inverse of the
 * view matrix into working-bitmap coordinates and recorded in the current Stroke. On finger up the
 * stroke is drawn into the working bitmap and appended to the undo list, and a fresh stroke takes
 * a copy of its parameters. When the list grows past its limit, the oldest stroke is baked into a
 * separate undo bitmap. onDraw layers the background, the working bitmap and the live stroke, then
 * multiplies the result by the nail mask. getNail renders background and drawing onto white at a
 * size near a fixed pixel budget.
 */
package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.widget.BitmapView;
import com.selverel.math.Vector2D;
import com.selverel.nailsalon.base.R;
import com.selverel.nailsalon.base.utils.MemoryManager;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The bitmap given to setBitmap in init is the one mWorkingCanvas draws into, and super.onDraw is
 * what shows it, so strokes live in the nail mask's pixel space, not in view space.
 */
public class CreateNailView extends BitmapView {
    public static final String TAG = CreateNailView.class.getSimpleName();

    /**
     * brush strokes a colored path, stamp repeats a tinted bitmap at recorded points, and erase
     * strokes a path that removes pixels with DST_OUT.
     */
    public enum DrawMode {
        brush,
        stamp,
        erase,
    }

    /**
     * The Stamp enum provides a name and icon filename for each nail art
     * stamp in the set.
     */
    public enum Stamp {
        /**
         * Each icon file name is appended to nailStampFilePath when init decodes the stamp
         * bitmaps.
         */
        star("Star", "starstamp.png"),
        heart("Heart", "heartstamp.png"),
        butterfly("Butterfly", "butterflystamp.png"),
        paw("Paw", "pawstamp.png"),
        cheetah("Cheetah", "cheetahstamp.png"),
        flower("Flower", "flowerstamp.png");

        public final String name;
        public final String iconFileName;
        /**
         * Enum constants are shared by every instance of the view, so this bitmap is replaced each
         * time a view runs init; it stays null until a decode succeeds.
         */
        private Bitmap mask = null;

        private Stamp(String name, String iconFileName) {
            this.name = name;
            this.iconFileName = iconFileName;
        }

        public void setMaskBitmap(Bitmap bmp) {
            mask = bmp;
        }

        public Bitmap getStampBitmap() {
            return mask;
        }
    }

    /**
     * The DrawingParams class maintains the parameters needed for drawing
     * a stroke on the canvas.
     */
    public class DrawingParams {
        /**
         * Which fields matter depends on drawMode: stamp is used only in stamp mode, strokeWidth
         * only in brush and erase, and color by brush and stamp.
         */
        DrawMode drawMode = null;   // no default
        Stamp stamp = null;
        float strokeWidth = 0; // no default
        int color = Color.TRANSPARENT;     // no default

        // TODO maybe compose paints into here?

        public DrawingParams(DrawMode mode, float strokeWidth) {
            // Each constructor accepts only its own mode; a mismatched mode just logs and leaves
            // every field at its default, including a null drawMode, which the switch statements
            // in Stroke cannot take.
            if (mode == DrawMode.erase) {
                this.drawMode = mode;
                this.strokeWidth = strokeWidth;
            } else {
                Log.e(TAG, "Wrong parameters set for erase draw mode");
            }
        }

        /**
         * Brush parameters need a width and a color; the color's alpha is applied too, because
         * setPaint passes it through setColor.
         */
        public DrawingParams(DrawMode mode, float strokeWidth, int color) {
            if (mode == DrawMode.brush) {
                this.drawMode = mode;
                this.strokeWidth = strokeWidth;
                this.color = color;
            } else {
                Log.e(TAG, "Wrong parameters set for brush draw mode");
            }
        }

        /**
         * Stamp parameters carry no stroke width, since drawStamp sizes stamps from mStampHeight.
         */
        public DrawingParams(DrawMode mode, Stamp stamp, int color) {
            if (mode == DrawMode.stamp) {
                this.drawMode = mode;
                this.stamp = stamp;
                this.color = color;
            } else {
                Log.e(TAG, "Wrong parameters set for stamp draw mode");
            }
        }

        /**
         * Copy Constructor
         *
         * @param src - copies src to a newly generated DrawingParams object
         */
        public DrawingParams(DrawingParams src) {
            // Copies are what keep stored strokes and saved mode parameters apart from later edits
            // to the live parameters.
            this.set(src);
        }

        /**
         * A field-by-field copy; the stamp is an enum constant, so sharing its reference is
         * intended.
         */
        public void set(DrawingParams src) {
            drawMode = src.drawMode;
            stamp = src.stamp;
            strokeWidth = src.strokeWidth;
            color = src.color;
        }
    }

    /**
     * The Stroke class represents a stroke that's being drawn on the canvas
     * by the user.
     */
    public class Stroke {
        /**
         * Held by reference, so setStrokeColor and the width setters change this object directly;
         * saveCurrentStrokeForUndo gives each new stroke its own copy for that reason.
         */
        DrawingParams params;
        Path path = null;
        ArrayList<Vector2D> stampPoints = null;

        /**
         * Allocates a fresh geometry container, so any path or stamp points already recorded in
         * this stroke are discarded.
         */
        public void setDrawingParams(DrawingParams params) {
            this.params = params;

            // Exactly one of path and stampPoints is non-null afterwards, matching the mode.
            switch (params.drawMode) {
                case brush:
                case erase:
                    path = new Path();
                    stampPoints = null;
                    break;
                case stamp:
                    path = null;
                    stampPoints = new ArrayList<Vector2D>();
                    break;
                default:
                    Log.e(TAG, "Draw mode not handled");
                    break;
            }
        }

        /**
         * Used both for the live preview in onDraw and for baking into mWorkingCanvas or
         * mUndoCanvas; the shared mDrawPaint is reconfigured on every call, so its state always
         * belongs to the last stroke drawn.
         */
        public void drawToCanvas(Canvas canvas) {
            setPaint(mDrawPaint); // all cases use mDrawPaint

            switch (params.drawMode) {
                case brush:
                    canvas.drawPath(path, mDrawPaint);
                    break;

                case erase:
                    canvas.drawPath(path, mDrawPaint);
                    break;

                case stamp:
                    // Points are drawn in recording order, so later stamps cover earlier ones
                    // where they overlap.
                    for (Vector2D stampPoint : stampPoints) {
                        drawStamp(stampPoint, params.stamp, canvas);
                    }
                    break;

                default:
                    Log.e(TAG, "draw mode not handled");
                    break;
            }
        }

        /**
         * paint.set copies every setting of the template first, which clears any xfermode or color
         * filter left over from another mode, before the per-stroke values are applied.
         */
        public void setPaint(Paint paint) {
            switch (params.drawMode) {
                case brush:
                    paint.set(mBrushPaint);
                    paint.setStrokeWidth(params.strokeWidth);
                    // setColor replaces both the template's color and its alpha, so the stroke's
                    // color decides the final opacity.
                    paint.setColor(params.color);
                    break;

                case erase:
                    // The erase template carries the DST_OUT xfermode; the stroke's color is not
                    // applied in this mode.
                    paint.set(mErasePaint);
                    paint.setStrokeWidth(params.strokeWidth);
                    break;

                case stamp:
                    paint.set(mStampPaint);
                    // SRC_IN paints params.color wherever the stamp bitmap has alpha, so the
                    // bitmap acts only as a shape and any of its own colors are replaced by the
                    // tint.
                    paint.setColorFilter(new PorterDuffColorFilter(params.color, PorterDuff.Mode.SRC_IN));
                    break;

                default:
                    Log.e(TAG, "draw mode not handled");
                    break;
            }
        }
    }

    /**
     * Draws into the bitmap handed to setBitmap; it stays null when the nail mask fails to decode.
     */
    Canvas mWorkingCanvas;
    /**
     * A single paint shared by all strokes; Stroke.setPaint rewrites it before each use.
     */
    Paint mDrawPaint;
    /**
     * The last parameters used in each mode, restored when that mode is chosen again; erase and
     * stamp start as null and then use built-in defaults.
     */
    DrawingParams mSavedBrushParams;
    DrawingParams mSavedEraseParams;
    DrawingParams mSavedStampParams;

    /**
     * Two corners of the mask in bitmap space, (0, 0) and (width, height), stored as x,y pairs for
     * Matrix.mapPoints.
     */
    float[] mNailMaskCoords;
    /**
     * The mask corners mapped into view space by onMatrixChanged; onDraw uses it to bound and clip
     * its save layers.
     */
    RectF mNailMaskRect;

    Stroke mCurrentStroke;
    /**
     * Completed strokes, oldest first; saveCurrentStrokeForUndo keeps it at no more than
     * MAX_NUM_UNDOS entries.
     */
    ArrayList<Stroke> mStrokeArray;

    /**
     * mMatrix maps bitmap coordinates to view coordinates, and mInverse maps touch points back
     * from the view into bitmap coordinates.
     */
    private Matrix mMatrix = new Matrix();
    private Matrix mInverse = new Matrix();

    boolean mDoRedrawBackground;

    /**
     * Both points are in bitmap coordinates; mPrevTouch is where stamp interpolation resumes on
     * the next move.
     */
    Vector2D mCurrTouch;
    Vector2D mPrevTouch;

    boolean mIsDrawing;
    boolean mIsReady;
    Paint mMaskPaint;
    Bitmap mNailMask;

    // Stamp mode
    Paint mBrushPaint;
    Paint mStampPaint;
    Paint mErasePaint;
    /**
     * The spacing, in bitmap pixels, used to decide how many stamps fit between two touch points.
     */
    int mStampInterval = 10;
    /**
     * Scratch vectors reused on every move; stampPoints receives copies, so the reuse never
     * aliases stored points.
     */
    Vector2D stampDelta = new Vector2D();
    Vector2D newStampPoint = new Vector2D();
    RectF mStampMaskRect;
    /**
     * Stamp height in bitmap pixels: half of DeviceInfo.ppc(), truncated to an int.
     */
    int mStampHeight;
    ArrayList<Vector2D> mStampPoints;

    // Background Image
    Bitmap mBackgroundBitmap;

    // Undo-related
    boolean mUndoEnabled;
    /**
     * Holds strokes that have dropped off the undo list, so they can no longer be undone; created
     * lazily the first time the list overflows.
     */
    Bitmap mUndoBase;
    Canvas mUndoCanvas;
    public static final int MAX_NUM_UNDOS = 10;
    /**
     * Tells the next onDraw to rebuild the working bitmap from mUndoBase and the remaining
     * strokes.
     */
    boolean isDrawAfterUndo;

    // Persisting touch points
    boolean isRecentTouchDown;
    long mRecentTouchDownTime;
    /**
     * A finger up within this many milliseconds of its down counts as a tap and gets a dot or a
     * single stamp.
     */
    public static final long quickTapThresholdMs = 150;
    String mCannotUndoString;

    // Image-scaling
    int mOutBitmapMaxSize;

    // Constants
    public static final String backgroundImagePath = "asset://libs/CustomNailCreate/nailCreateOverlay.png";
    /**
     * Folder prefix; each Stamp's iconFileName is appended to form the asset path.
     */
    public static final String nailStampFilePath = "asset://libs/NailStamps/";

    public CreateNailView(Context context) {
        super(context);
        init(context);
    }

    public CreateNailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Order matters here: the nail mask must be decoded before the working bitmap, which takes its
     * size, and mIsReady is decided last, once both the background and the mask have been
     * attempted.
     */
    private void init(Context context) {
        mIsReady = false;
        mStrokeArray = new ArrayList<Stroke>();

        // Matrices
        mMatrix.invert(mInverse);

        // Touch Points
        mDoRedrawBackground = true;
        mIsDrawing = false;
        mCurrTouch = new Vector2D();
        mPrevTouch = new Vector2D();

        // Set up drawing params and paint
        mRecentTouchDownTime = 0;
        mCurrentStroke = new Stroke();
        // The initial tool is a black brush 50 pixels wide.
        mCurrentStroke.setDrawingParams(new DrawingParams(DrawMode.brush, 50, Color.BLACK));

        // The same object as the current stroke's params, not a copy; the first mode switch
        // replaces it with a copy through saveCurrentStrokeParamters.
        mSavedBrushParams = mCurrentStroke.params;
        mSavedEraseParams = null;
        mSavedStampParams = null;

        // Paint used to draw strokes and stamps into the working canvas
        mDrawPaint = new Paint();

        //  Background Image
        setDefaultBackground();

        // Matrices
        setMinTouches(4);
        autoFitMethod = FIT_WHOLE;

        // Brush paint
        mBrushPaint = new Paint();
        mBrushPaint.setStyle(Paint.Style.STROKE);
        mBrushPaint.setAntiAlias(true);
        mBrushPaint.setColor(Color.RED);
        mBrushPaint.setStrokeWidth(50);
        mBrushPaint.setAlpha(50);
        mBrushPaint.setStrokeCap(Paint.Cap.ROUND);
        mBrushPaint.setStrokeJoin(Paint.Join.ROUND);

        // Nail mask
        try {
            // Decoding is capped by MemoryManager.getPixelCountForPhoto; on IOException the mask
            // stays null and the view never becomes ready.
            mNailMask = BitmapUtils.decode("asset://libs/CustomNailCreate/nailCreateMask.png", Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForPhoto());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mNailMask != null) {
            // The working bitmap matches the mask's size exactly, so one pixel of drawing lines up
            // with one pixel of mask.
            Bitmap bmp = BitmapUtils.createBitmap(mNailMask.getWidth(), mNailMask.getHeight(), Bitmap.Config.ARGB_8888);
            this.mWorkingCanvas = new Canvas(bmp);
            this.setBitmap(bmp);
            float[] coords = {0.0f, 0.0f, mNailMask.getWidth(), mNailMask.getHeight()};
            mNailMaskCoords = coords;
            mNailMaskRect = new RectF();
        } else {
            Log.e(TAG, "nail mask wasn't decoded");
        }

        // Mask Paint & clear portions of the nail not within the mask
        mMaskPaint = new Paint();
        mMaskPaint.setAntiAlias(true);
        // MULTIPLY gives an output alpha equal to mask alpha times layer alpha and multiplies the
        // colors, so wherever the mask is transparent the painted pixels vanish.
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        // Stamp paint
        mStampPaint = new Paint();
        mStampPaint.setAntiAlias(true);
        mStampPaint.setFilterBitmap(true);
        mStampMaskRect = new RectF();

        // Stamps
        for (Stamp stamp : Stamp.values()) {
            try {
                Bitmap bmp = BitmapUtils.decode(nailStampFilePath + stamp.iconFileName, Bitmap.Config.ARGB_8888, false, MemoryManager.getDefaultPixelCount());
                stamp.setMaskBitmap(bmp);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                MemoryManager.onOutOfMemoryDetected(true);
            }
        }

        mStampHeight = (int) (DeviceInfo.ppc() * 0.5);

        // Paint for erase option
        mErasePaint = new Paint();
        mErasePaint.setAntiAlias(true);
        mErasePaint.setFilterBitmap(true);
        mErasePaint.setStrokeWidth(50);
        mErasePaint.setStyle(Paint.Style.STROKE);
        mErasePaint.setStrokeCap(Paint.Cap.ROUND);
        // DST_OUT scales the existing pixels by one minus the stroke's alpha, so an opaque erase
        // stroke clears to transparent.
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mErasePaint.setStrokeJoin(Paint.Join.ROUND);

        // For undo
        mUndoEnabled = true;
        mUndoBase = null;
        isDrawAfterUndo = false;
        mCannotUndoString = context.getResources().getString(R.string.toast_cannot_undo);

        // For scaled output nail bitmap
        mOutBitmapMaxSize = 90000; // 300 x 300

        // Both bitmaps are needed: getNail, setBackgroundBitmap and onMatrixChanged read them
        // without a null check, so callers should consult isReady first.
        if (this.mBackgroundBitmap != null && this.mNailMask != null) {
            mIsReady = true;
        } else {
            mIsReady = false;
        }
    }

    public boolean isReady() {
        return mIsReady;
    }

    public Bitmap getNail() {
        // Scale result to about mOutBitmapMaxSize pixels, but never below the size of the nail mask.
        float nailAspectRatio = ((float) mNailMask.getWidth()) / mNailMask.getHeight();
        // Example: a 200x300 mask has ratio 0.667; outHeight = (int) sqrt(90000 / 0.667) = 367 and
        // outWidth = (int) (367 * 0.667) = 244, about 89,500 pixels; a 400x600 mask is taller than
        // 367, so it is kept at 400x600.
        int outHeight = (int) Math.sqrt(mOutBitmapMaxSize / nailAspectRatio);
        int outWidth = (int) (outHeight * nailAspectRatio);
        if (outHeight < mNailMask.getHeight()) {
            outHeight = mNailMask.getHeight();
            outWidth = mNailMask.getWidth();
        }
        // The scale comes from the width alone and is applied to both axes, so the height is
        // scaled by the same factor (1.22 in the 200x300 example).
        float outScale = ((float) outWidth) / mNailMask.getWidth();

        Matrix outScaleMatrix = new Matrix();
        outScaleMatrix.postScale(outScale, outScale);

        Bitmap bitmap = null;
        Paint outPaint = new Paint();
        outPaint.setAntiAlias(true);
        outPaint.setFilterBitmap(true);

        try {
            bitmap = BitmapUtils.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888); //result nail
            Canvas resultCanvas = new Canvas(bitmap);
            // White fills any area both layers leave transparent; the nail mask is not drawn here,
            // so the result is the full rectangle of background plus drawing.
            resultCanvas.drawColor(Color.WHITE);
            resultCanvas.drawBitmap(mBackgroundBitmap, outScaleMatrix, outPaint);
            resultCanvas.drawBitmap(getBitmap(), outScaleMatrix, outPaint);
        } catch (OutOfMemoryError e) {
            // TODO: maybe trying another lower resolution?
            MemoryManager.onOutOfMemoryDetected(true);
            // Callers get null when memory runs out and must handle it.
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Scales bmp to cover the whole current background and centers it, cropping the overflow.
     * Example: background 200x300 (ratio 0.667) and bmp 400x400 (ratio 1.0): bmp is relatively
     * wider, so its height becomes 300 and its width 300, then it is shifted by (-50, 0), cropping
     * 50 pixels from each side. It draws into the existing mBackgroundBitmap, which therefore has
     * to be mutable for the Canvas constructor.
     */
    public void setBackgroundBitmap(Bitmap bmp) {
        int bgW = mBackgroundBitmap.getWidth();
        int bgH = mBackgroundBitmap.getHeight();
        int bmpW = bmp.getWidth();
        int bmpH = bmp.getHeight();

        int scaledBmpW;
        int scaledBmpH;
        if (bgW / (float) bgH < (float) bmpW / bmpH) {
            scaledBmpH = bgH;
            scaledBmpW = (int) ((float) scaledBmpH * bmpW / bmpH);
        } else {
            scaledBmpW = bgW;
            scaledBmpH = (int) ((float) scaledBmpW * bmpH / bmpW);
        }

        Canvas backCanvas = new Canvas(mBackgroundBitmap);
        // SRC with a transparent color wipes the old image, so transparent areas of bmp don't show
        // what was there before.
        backCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC); // clear view

        Matrix matrix = new Matrix();
        matrix.postScale(scaledBmpW / (float) bmpW, scaledBmpH / (float) bmpH);
        matrix.postTranslate((bgW - scaledBmpW) * 0.5f, (bgH - scaledBmpH) * 0.5f);
        Paint maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setFilterBitmap(true);
        backCanvas.drawBitmap(bmp, matrix, maskPaint);
        invalidate();
    }

    /**
     * The saved erase parameters are read before saveCurrentStrokeParamters runs, because when
     * erase is already the current mode that call overwrites mSavedEraseParams.
     */
    public void setEraseMode() {
        int currentColor = mCurrentStroke.params.color;
        DrawingParams tempEraseParams = mSavedEraseParams; // temporarily hold onto saved erase parameters
        saveCurrentStrokeParamters(); // save off the current params as one of the erase, brush, or stamp parameters
        if (tempEraseParams != null) {
            // A copy, so the saved params are never shared with a stroke already drawn, even when
            // the same mode is set again.
            mCurrentStroke.setDrawingParams(new DrawingParams(tempEraseParams)); // assume they want exactly what they had before in erase mode
        } else {
            mCurrentStroke.setDrawingParams(new DrawingParams(DrawMode.erase, 50));
        }
        // The color carries over from the previous tool, so switching tools keeps the chosen color
        // even though erase itself doesn't draw with it.
        mCurrentStroke.params.color = currentColor;
    }

    /**
     * Clears the drawing, the baked undo strokes and the undo list, then reloads the default
     * background; the current tool and its parameters are kept.
     */
    public void reset() {
        mWorkingCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);

        if (mUndoBase != null) {
            mUndoCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        }
        this.mStrokeArray.clear(); // TODO maybe we should add paths to the Undo bitmap if reset?
        setDefaultBackground();
        invalidate();
    }

    /**
     * The field is nulled first, so a failed decode leaves no background rather than the previous
     * image, and isReady is not updated here.
     */
    public void setDefaultBackground() {
        mBackgroundBitmap = null;
        try {
            mBackgroundBitmap = BitmapUtils.decode(backgroundImagePath, Bitmap.Config.ARGB_8888, true, -1);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            MemoryManager.onOutOfMemoryDetected(false);
        }
    }

    /**
     * Same steps as setEraseMode: read the saved brush params, save the current mode's params,
     * install a copy or the default, then keep the current color.
     */
    public void setBrushMode() {
        int currentColor = mCurrentStroke.params.color;
        DrawingParams tempBrushParams = mSavedBrushParams;
        saveCurrentStrokeParamters();
        if (tempBrushParams != null) {
            mCurrentStroke.setDrawingParams(new DrawingParams(tempBrushParams));
        } else {
            mCurrentStroke.setDrawingParams(new DrawingParams(DrawMode.brush, 50, Color.BLACK));
        }
        mCurrentStroke.params.color = currentColor;
    }

    /**
     * The default stamp is a butterfly; its black color never survives, because the next line
     * restores the current color.
     */
    public void setStampMode() {
        int currentColor = mCurrentStroke.params.color;
        DrawingParams tempStampParams = mSavedStampParams;
        saveCurrentStrokeParamters();
        if (tempStampParams != null) {
            mCurrentStroke.setDrawingParams(new DrawingParams(tempStampParams));
        } else {
            mCurrentStroke.setDrawingParams(new DrawingParams(DrawMode.stamp, Stamp.butterfly, Color.BLACK));
        }
        mCurrentStroke.params.color = currentColor;
    }

    /**
     * Saves the current stroke's params in the correct place for
     * remembering stroke width in one mode if the mode has been changed,
     * and later changing back to that same mode. This function needs to be
     * called before any actual changes to the stroke parameters are made,
     * otherwise the saved parameters (associated with the mode being changed
     * *away from*) will be incorrect.
     */
    protected void saveCurrentStrokeParamters() {
        // Each saved entry is a new copy, so later edits to the live params never reach it.
        switch (mCurrentStroke.params.drawMode) {
            case brush:
                mSavedBrushParams = new DrawingParams(mCurrentStroke.params);
                break;
            case erase:
                mSavedEraseParams = new DrawingParams(mCurrentStroke.params);
                break;
            case stamp:
                mSavedStampParams = new DrawingParams(mCurrentStroke.params);
                break;
            default:
                Log.e(TAG, "draw mode not handled");
                break;
        }
    }

    /**
     * Affects only the current and future strokes; completed strokes keep their own params
     * objects.
     */
    public void setStrokeColor(int strokeColor) {
        mCurrentStroke.params.color = strokeColor;
    }

    /* Sets stroke width for brush tool */
    public void setBrushStrokeWidth(int strokeWidthInPix) {
        // Neither width setter checks the mode; both change whichever mode is current, and stamp
        // mode ignores the width.
        setCurrentStrokeWidth(strokeWidthInPix);
    }

    /* Sets stroke width for eraser tool */
    public void setEraseStrokeWidth(int strokeWidthInPix) {
        setCurrentStrokeWidth(strokeWidthInPix);
    }

    /*
     * Sets width of current brush.
     * @param strokeWidthInPix Width of stroke in pixels.
     */
    protected void setCurrentStrokeWidth(int strokeWidthInPix) {
        // Zero is accepted; only negative widths are refused.
        if (strokeWidthInPix >= 0) {
            mCurrentStroke.params.strokeWidth = strokeWidthInPix;
        } else {
            Log.e(TAG, "Failed to set stroke width - less than zero");
        }
    }

    public void setStamp(Stamp stamp) {
        // A stamp whose bitmap failed to decode is refused, and the previous stamp remains
        // selected.
        if (stamp.getStampBitmap() != null) {
            mCurrentStroke.params.stamp = stamp;
        } else {
            Log.e(TAG, "Failed to decode stamp bitmap");
        }
    }

    /*
     * Undoes the previous stroke.
     */
    public void undoPreviousStroke() {
        // Nothing happens when undo has been disabled after the undo bitmap could not be
        // allocated.
        if (mUndoEnabled) {
            if (mStrokeArray.size() >= 1) {
                // Only the list changes here; the working bitmap is rebuilt later in onDraw.
                // Strokes already merged into mUndoBase can't be undone, so at most MAX_NUM_UNDOS
                // undos run in a row before the toast.
                mStrokeArray.remove(mStrokeArray.size() - 1);
                isDrawAfterUndo = true;
                invalidate(); // onDraw should call drawAfterUndo, just in case user draws
            } else {
                // undo limit reached, toast to user
                DialogUtils.makeToast(mCannotUndoString);
            }
        }
    }

    @Override
    public void onMatrixChanged(Matrix matrix) {
        mDoRedrawBackground = true;
        super.onMatrixChanged(matrix);
        mMatrix.set(matrix);
        matrix.invert(mInverse);

        // maintain the NailMask bound rect
        float[] temp = mNailMaskCoords.clone();
        mMatrix.mapPoints(temp, mNailMaskCoords);
        mNailMaskRect.left = temp[0];
        mNailMaskRect.top = temp[1];
        mNailMaskRect.right = temp[2];
        mNailMaskRect.bottom = temp[3];
        Log.d(TAG, "Mask Nail Rect " + mNailMaskRect.left + " " + mNailMaskRect.top + " " + mNailMaskRect.right + " " + mNailMaskRect.bottom);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Two nested layers: the outer one gets the background and, after the inner one is
        // composited, the mask multiply, so the mask cuts background and drawing together; the
        // inner one holds the working bitmap and the live stroke.
        int sc1 = canvas.saveLayer(mNailMaskRect, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        {
            // draw the background image
            if (mBackgroundBitmap != null) {
                canvas.drawBitmap(mBackgroundBitmap, mMatrix, null);
            }

            int sc2 = canvas.saveLayer(mNailMaskRect, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG); // start clip
            {
                // draw the bitmap in a masked save layer. This is all clipped to the NailMask rect
                if (isDrawAfterUndo) {
                    // After an undo, the working bitmap is rebuilt before super.onDraw shows it;
                    // the live stroke is not previewed on this pass.
                    drawAfterUndo(canvas);
                    super.onDraw(canvas);
                } else {
                    super.onDraw(canvas);

                    // draw the current stroke if it exists.
                    int sc3 = canvas.save();
                    // The live stroke is in bitmap coordinates, so it needs mMatrix to line up
                    // with the displayed working bitmap; restoring to sc3 removes that concat
                    // again.
                    canvas.concat(mMatrix);
                    mCurrentStroke.drawToCanvas(canvas);
                    canvas.restoreToCount(sc3);
                }
            }
            // Restoring sc2 composites the drawing onto the background inside the outer layer.
            canvas.restoreToCount(sc2); // mask to nail and mWorkingCanvas drawn

            // mask to nail
            if (mNailMask != null) {
                // This concat is undone by the final restore to sc1.
                canvas.concat(mMatrix);
                canvas.drawBitmap(mNailMask, 0, 0, mMaskPaint);
            }
        }
        canvas.restoreToCount(sc1);
    }

    /**
     * SRC copying overwrites every pixel of the working bitmap, transparent ones included, with
     * the baked undo base; the remaining strokes are then replayed oldest first, so each erase
     * stroke removes only what came before it.
     */
    protected void drawAfterUndo(Canvas canvas) {
        Paint srcPaint = new Paint();
        srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        if (mUndoBase != null) {
            mWorkingCanvas.drawBitmap(mUndoBase, 0, 0, srcPaint);
        } else {
            mWorkingCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        }

        for (Stroke stroke : mStrokeArray) {
            stroke.drawToCanvas(mWorkingCanvas);
        }

        // Cleared so the rebuild runs only once per undo.
        isDrawAfterUndo = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Get current touch coordinates mapped to canvas coordinates
        float[] eventCoords = {event.getX(), event.getY()};
        // Maps the view-space touch into bitmap space, so recorded strokes stay fixed to the nail
        // when the matrix changes.
        mInverse.mapPoints(eventCoords);
        mCurrTouch.set(eventCoords[0], eventCoords[1]);

        // Get the current draw mode
        switch (mCurrentStroke.params.drawMode) {
            case brush:
                handleOnTouchWithPath(event);
                break;
            case erase:
                handleOnTouchWithPath(event);
                break;
            case stamp:
                handleOnTouchWithStamp(event);
                break;
            default:
                Log.e(TAG, "Draw mode note handled");
                mIsDrawing = false;
                break;
        }

        if (mIsDrawing) {
            event.setAction(MotionEvent.ACTION_CANCEL);
        }

        super.onTouchEvent(event);

        return true;
    }

    /* Handles touch events by drawing path on canvas
     * @param MotionEvent The motion event passed in after a touch
     */
    protected void handleOnTouchWithPath(MotionEvent event) {
        // Cancel and second-finger events stop the path from growing, but the path is kept, and
        // the final ACTION_UP still bakes and saves it.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mCurrentStroke.path.moveTo(mCurrTouch.x, mCurrTouch.y);
                mIsDrawing = true;
                mRecentTouchDownTime = System.currentTimeMillis();
                Log.d(TAG, "down");
                invalidate();
                break;

            case MotionEvent.ACTION_MOVE:
                if (mIsDrawing) {
                    mCurrentStroke.path.lineTo(mCurrTouch.x, mCurrTouch.y);
                    invalidate();
                    Log.d(TAG, "move");
                }
                break;

            case MotionEvent.ACTION_UP:
                // A finger up within quickTapThresholdMs counts as a tap; keeping mIsDrawing true
                // means the superclass gets this up as a cancel.
                if ((System.currentTimeMillis() - mRecentTouchDownTime) < quickTapThresholdMs) {
                    mCurrentStroke.path.lineTo(mCurrTouch.x + 1, mCurrTouch.y); // asymmetry needed for drawing tap to path.
                    mIsDrawing = true;
                } else {
                    mIsDrawing = false;
                }

                // The stroke is baked before being stored, because saveCurrentStrokeForUndo
                // replaces mCurrentStroke.
                drawStrokeToWorkingBitmap();
                saveCurrentStrokeForUndo();
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                mIsDrawing = false;
                Log.d(TAG, "cancel");
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                mIsDrawing = false;
                Log.d(TAG, "pointer down");
                break;

            default:
                Log.d(TAG, "default");
                break;
        }
    }

    /*  Handles touch events by drawing stamp on canvas
     *  @param MotionEvent The motion event passed in after a touch
     */
    protected void handleOnTouchWithStamp(MotionEvent event) {
        // Down records only the starting point; stamps appear on move, or as a single stamp on a
        // quick tap.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // clear the old prev point to move to the new stroke with
                mPrevTouch.set(mCurrTouch);
                mRecentTouchDownTime = System.currentTimeMillis();
                mIsDrawing = true;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mIsDrawing) {
                    addInterpolatedStampPoints(mPrevTouch, mCurrTouch);
                    mPrevTouch.set(mCurrTouch);
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                if ((System.currentTimeMillis() - mRecentTouchDownTime) < quickTapThresholdMs) {
                    // A quick tap places exactly one stamp at the touch point; a slow press with
                    // no movement saves a stroke with no points.
                    mCurrentStroke.stampPoints.add(new Vector2D(mCurrTouch));
                    mIsDrawing = true;
                } else {
                    mIsDrawing = false;
                }

                drawStrokeToWorkingBitmap();
                saveCurrentStrokeForUndo();
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                mIsDrawing = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                mIsDrawing = false;
                break;
            default:
                break;
        }
    }
    /* Draws current stroke into the working bitmap
     */
    protected void drawStrokeToWorkingBitmap() {
        // Renders the finished stroke into the working bitmap shown by super.onDraw.
        mCurrentStroke.drawToCanvas(mWorkingCanvas);
    }

    /**
     * Once the list exceeds MAX_NUM_UNDOS, the oldest stroke is drawn into mUndoBase and removed.
     * Example: saving the 11th stroke bakes stroke 1 and leaves 10 in the list. If the undo bitmap
     * can't be created, the oldest stroke is simply dropped.
     */
    protected void saveCurrentStrokeForUndo() {
        mStrokeArray.add(mCurrentStroke);

        if (mStrokeArray.size() > MAX_NUM_UNDOS) {
            if (mUndoBase == null) {
                createUndoBitmap();
            }
            if (mUndoBase != null) {
                mStrokeArray.get(0).drawToCanvas(mUndoCanvas);
            }
            mStrokeArray.remove(0);
        }

        DrawingParams oldParams = mCurrentStroke.params;
        mCurrentStroke = new Stroke();
        // The new stroke gets a copy, so later width or color changes don't alter the stroke just
        // stored.
        mCurrentStroke.setDrawingParams(new DrawingParams(oldParams));
    }

    protected void createUndoBitmap() {
        try {
            // Sized from the background bitmap, and drawAfterUndo copies it at (0, 0) into the
            // working bitmap.
            mUndoBase = BitmapUtils.createBitmap(mBackgroundBitmap.getWidth(), mBackgroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            mUndoCanvas = new Canvas(mUndoBase);
        } catch (OutOfMemoryError e) {
            MemoryManager.onOutOfMemoryDetected(true);
        }

        if (mUndoBase == null) {
            // Undo is then turned off for the life of this view.
            mUndoEnabled = false;
        }
    }

    /*
     * @param prevTouch - the previous position to draw from
     * @param currTouch - this point must be added to the mCurrentStroke.stampPoints
     */
    protected void addInterpolatedStampPoints(Vector2D prevTouch, Vector2D currTouch) {
        // number of stamps that fit between the two points
        int numStamp = (int) Math.floor(currTouch.dis(prevTouch) / mStampInterval);

        // Example: prev (0, 0) and curr (25, 0) give floor(25 / 10) = 2 stamps and a delta of
        // 12.5, adding (12.5, 0) and (25, 0); the last point always lands on currTouch, with
        // spacing from 10 up to, but not including, 20. When numStamp is 0, the float division
        // doesn't throw, and the loop below doesn't run.
        stampDelta.x = (currTouch.x - prevTouch.x) / numStamp;
        stampDelta.y = (currTouch.y - prevTouch.y) / numStamp;

        newStampPoint.set(prevTouch);

        for (int i = 0; i < numStamp; i++) {
            newStampPoint.add(stampDelta);
            mCurrentStroke.stampPoints.add(new Vector2D(newStampPoint));
        }

        // handle the case when the points are too close, but we still want a stamp at the current touch
        if (numStamp < 1) {
            // Each move shorter than mStampInterval adds one stamp at the new point, so slow drags
            // lay stamps closer together.
            mCurrentStroke.stampPoints.add(new Vector2D(currTouch));
        }
    }

    protected void drawStamp(Vector2D newStampPoint, Stamp stamp, Canvas canvas) {
        Bitmap bmp = stamp.getStampBitmap();
        if (bmp != null) {
            // Scale the stamp to mStampHeight, keeping its aspect ratio, centered on the point.
            float stampWidth = ((float) mStampHeight) / bmp.getHeight() * bmp.getWidth();
            this.mStampMaskRect.top = newStampPoint.y - mStampHeight * .5f;
            this.mStampMaskRect.bottom = newStampPoint.y + mStampHeight * .5f;
            this.mStampMaskRect.left = newStampPoint.x - stampWidth * .5f;
            this.mStampMaskRect.right = newStampPoint.x + stampWidth * .5f;
            // mDrawPaint already holds the tint filter set by drawToCanvas; a null source rect
            // draws the whole bitmap, scaled into the rect.
            canvas.drawBitmap(bmp, null, mStampMaskRect, mDrawPaint);
        }
    }
}
