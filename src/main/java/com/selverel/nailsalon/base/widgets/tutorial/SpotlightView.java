/*
 * Tutorial overlay that darkens the whole view with a translucent color and cuts transparent
 * rectangular or oval holes, one per registered spotlight. Spotlights are kept in insertion order.
 * Adding one does not redraw, so callers follow with drawSpotlights(). Drawing fills an offscreen
 * layer with the background color, then each spotlight paints over it with a CLEAR transfer mode.
 * Touch handling walks the same list and checks each spotlight's bounds.
 */
package com.selverel.nailsalon.base.widgets.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * View for tutorials containing "spotlights", which pass touch events to the
 * views underneath. If a touch does not hit a spotlight, the touch is consumed.
 */
public class SpotlightView extends FrameLayout {

    public static final String TAG = SpotlightView.class.getSimpleName();

    /**
     * Shared by onDraw and onTouchEvent; both iterate it in insertion order.
     */
    ArrayList<Spotlight> mSpotlights;
    Paint mSrcOverPaint;
    int mBackgroundColor;

    public SpotlightView(Context context) {
        super(context);
        init();
    }

    public SpotlightView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpotlightView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // A FrameLayout skips onDraw by default, so without this the overlay and holes would never
        // be painted.
        this.setWillNotDraw(false);
        mSpotlights = new ArrayList<Spotlight>();
        mSrcOverPaint = new Paint();
        // ARGB black with alpha 0x88, so the content below stays partly visible.
        mBackgroundColor = 0x88000000;
    }

    /**
     * A null argument is ignored and returned as is; otherwise the same object comes back so the
     * caller can keep a reference.
     */
    public Spotlight addSpotlight(Spotlight spotlight) {
        if (spotlight != null) mSpotlights.add(spotlight);
        return spotlight;
    }

    /**
     * A null shape adds nothing. The bounds are copied by the Spotlight constructor, so later
     * edits to the caller's rect have no effect.
     */
    public void addSpotlight(DefaultSpotlightShape shape, RectF bounds) {
        if(shape != null) {
            switch (shape) {
                case RECTANGLE: {
                    mSpotlights.add(new RectangleSpot(bounds));
                    break;
                }
                case OVAL: {
                    mSpotlights.add(new OvalSpot(bounds));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Needed after adding spotlights, since the add methods do not invalidate.
     */
    public void drawSpotlights() {
        invalidate();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touchConsumed = true;
        // Coordinates are relative to this view, the same space the spotlight bounds are compared
        // in.
        float[] touchXY = { event.getX(), event.getY() };

        Iterator<Spotlight> iter = mSpotlights.iterator();
        // Scans every spotlight even after a hit; a single hit is enough to leave the touch
        // unconsumed.
        while(iter.hasNext()) {
            Spotlight spotlight = iter.next();
            if(spotlight.isWithinSpotlight(touchXY)) touchConsumed = false;
        }
        // The base handler runs for every event, but its return value is discarded.
        super.onTouchEvent(event);
        return touchConsumed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // saveLayer with null bounds covers the whole canvas; restoring to this count composites
        // the layer, holes included, onto the view.
        int saveCount;

        // draw into an offscreen layer so the spotlights can clear holes in it
        saveCount = canvas.saveLayer(null, mSrcOverPaint, Canvas.ALL_SAVE_FLAG);

        // we're just gonna fill the canvas with the semi-transparent color
        canvas.drawColor(mBackgroundColor);

        // now we'll hollow out a spotlight (set alpha = transparent)
        Iterator<Spotlight> iter = mSpotlights.iterator();
        while(iter.hasNext()) {
            iter.next().drawSpotlight(canvas);
        }

        // restore canvas and call super
        canvas.restoreToCount(saveCount);
        // Called after the overlay is restored, so any base drawing lands on top of the dimmed
        // layer.
        super.onDraw(canvas);
    }





    /**
     * Base for a hole in the overlay: subclasses supply the hit test and the shape drawn with
     * spotPaint.
     */
    public abstract static class Spotlight {

        // rect environment that contains the spotlight
        RectF bounds;
        Paint spotPaint;

        public Spotlight() {
            // An empty rect contains no point, so this spotlight passes no touches until its
            // bounds are changed.
            bounds = new RectF(0,0,0,0);
            initPaint();
        }

        public Spotlight(RectF rect) {
            bounds = new RectF(rect);
            initPaint();
        }

        protected void initPaint() {
            spotPaint = new Paint();
            // CLEAR sets the covered pixels of the offscreen layer to fully transparent, which is
            // what cuts the hole.
            spotPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        public Paint getPaint() {
            return spotPaint;
        }

        /**
         * Returns the internal rect, so changes made through it move the spotlight on the next
         * draw and hit test.
         */
        public RectF getBounds() { return bounds; }

        // return true if x,y are within the bounds of the spotlight
        abstract boolean isWithinSpotlight(float[] xy);

        // draw the spotlight with canvas and the spotPaint
        abstract void drawSpotlight(Canvas canvas);
    }

    public static class RectangleSpot extends Spotlight {

        public RectangleSpot(RectF rect) {
            super(rect);
        }

        @Override
        boolean isWithinSpotlight(float[] xy) {
            return bounds.contains( xy[0], xy[1] );
        }

        @Override
        void drawSpotlight(Canvas canvas) {
            // Drawn with the CLEAR paint, so the rectangle becomes transparent rather than
            // colored.
            if(canvas != null && bounds != null) canvas.drawRect(bounds, spotPaint);
        }
    }

    public static class OvalSpot extends Spotlight {

        public OvalSpot(RectF rect) {
            super(rect);
        }

        @Override
        boolean isWithinSpotlight(float[] xy) {
            // Uses the full bounding rectangle, so a touch in a corner outside the drawn oval
            // still counts as inside.
            return bounds.contains( xy[0], xy[1] );
        }

        @Override
        void drawSpotlight(Canvas canvas) {
            if(canvas != null && bounds != null) canvas.drawOval(bounds, spotPaint);
        }
    }


    /**
     * Shapes accepted by the addSpotlight(shape, bounds) overload.
     */
    public enum DefaultSpotlightShape {
        RECTANGLE, OVAL
    }
}
