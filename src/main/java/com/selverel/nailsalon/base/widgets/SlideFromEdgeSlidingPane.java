package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.libs.widget.FloatingLayout;
import com.selverel.math.Polygon;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A SlidingPaneLayout that opens only by drags starting near the main pane's left edge. It closes
 * on a quick tap on the exposed main pane, and it can be locked. It expects exactly two children:
 * the menu at index 0 and the main pane at index 1.
 */
public class SlideFromEdgeSlidingPane extends SlidingPaneLayout
{

    /**
     * This is in pixels, measured from the main pane's left edge.
     */
    public static final int DEFAULT_DRAGGING_START_X = 70;
    public static final String TAG = SlideFromEdgeSlidingPane.class.getSimpleName();
    // the duration of the tap in milliseconds
    public static final int TAP_DURATION_MS = 250;

    // Views whose touches should not be intercepted by the sliding pane
    ArrayList<View> noInterceptWhenClosed;
    ArrayList<View> noInterceptWhenOpened;

    private boolean isLocked = false;

    private int startDraggingX = DEFAULT_DRAGGING_START_X;

    private long touchDownOnMainPaneTime = 0;

    public SlideFromEdgeSlidingPane(Context context)
    {
        super(context);
        init();
    }

    public SlideFromEdgeSlidingPane(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        noInterceptWhenOpened = new ArrayList<View>();
        noInterceptWhenClosed = new ArrayList<View>();
    }

    /**
     * The live list is returned; callers add views to it directly.
     */
    public ArrayList<View> getNoInterceptWhenClosed()
    {
        return noInterceptWhenClosed;
    }

    public ArrayList<View> getNoInterceptWhenOpened()
    {
        return noInterceptWhenOpened;
    }

    public boolean isPaneLocked()
    {
        return isLocked;
    }

    public void setLockPane(boolean lock)
    {
        isLocked = lock;
    }

    public int getStartDraggingX()
    {
        return startDraggingX;
    }

    public void setStartDraggingX(int startX)
    {
        // Zero and negative values are rejected, and the previous value is kept.
        if (startX > 0)
        {
            startDraggingX = startX;
        } else
        {
            Log.e(TAG, "Start dragging x did not set, " + startX + " is less than zero!");
        }

    }

    @Override
    public boolean openPane()
    {
        // While locked, programmatic open and close are refused and return false.
        return (isLocked) ? false : super.openPane();
    }

    @Override
    public boolean closePane()
    {
        return (isLocked) ? false : super.closePane();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean touchHandled = false;
        boolean passTouchToSuper = false;
        if (isLocked)
        {
            // dont pass anything along to the super
        } else
        {
            // get the touch relative to the pane
            float touchX = ev.getX();
            int touchXRelativeToPane = getTouchRelativeToMainPane(touchX);

            if (isOpen())
            {
                if (isTouchOnMainPane(touchXRelativeToPane))
                {
                    if (isTouchOnDragStrip(touchXRelativeToPane))
                    {
                        // Touches on the strip go to super so the pane can be dragged closed.
                        passTouchToSuper = true;
                    } else
                    {
                        switch (ev.getActionMasked())
                        {
                        case MotionEvent.ACTION_DOWN:
                            // The down time starts the tap window. A tap means ACTION_UP within
                            // 250 ms of down, however far the finger moved.
                            touchDownOnMainPaneTime = System.currentTimeMillis();
                            touchHandled = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Moves are swallowed during the first 250 ms and passed to super
                            // afterwards so a drag can follow.
                            if (isTap())
                            {
                                touchHandled = true;
                            } else
                            {
                                passTouchToSuper = true;
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            if (isTap())
                            {
                                closePane();
                                touchHandled = true;
                            } else
                            {
                                passTouchToSuper = true;
                            }
                            break;
                        default:
                            passTouchToSuper = true;
                            break;

                        }
                    }
                } else
                {
                    // ignore touches outside the main pane
                }
            } else
            {
                // Should let the super call when the view is closed only if the
                // touch is on the dragging strip
                if (isTouchOnDragStrip(touchXRelativeToPane))
                {
                    passTouchToSuper = true;
                }
            }
        }

        // This rewrites the caller's event. A rejected touch still reaches super as CANCEL so it
        // can drop any drag in progress.
        if (!passTouchToSuper)
        {
            // disable action, but don't return until below layout
            // has had a chance to respond to the touch event
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        // A NullPointerException or ArrayIndexOutOfBoundsException from super is printed, and
        // super then counts as unhandled.
        boolean superHandled = false;
        try
        {
            superHandled = super.onTouchEvent(ev);
        } catch (NullPointerException e)
        {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }

        return touchHandled || superHandled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        boolean shouldInterceptSuper = false;
        if (shouldIntercept(ev))
        {
            shouldInterceptSuper = true;
            Log.d(TAG, "Main pane touch intercepted!");
        }

        return shouldInterceptSuper;
    }

    private boolean shouldIntercept(MotionEvent ev)
    {
        boolean interceptSuper = false;
        if (isLocked)
        {
            // nothing should be passed along when locked
        } else
        {
            // get the touch relative to the pane
            float touchX = ev.getX();
            int touchXRelativeToPane = getTouchRelativeToMainPane(touchX);

            if (isOpen())
            {
                if (isTouchOnMainPane(touchXRelativeToPane))
                {
                    // intercept unless touched on a exception view
                    interceptSuper = !isInViews(ev.getX(), ev.getY(), noInterceptWhenOpened);
                }
            } else
            {
                // When closed, only ACTION_DOWN is ever intercepted. Once it is, the rest of that
                // gesture is delivered to onTouchEvent.
                switch (ev.getActionMasked())
                {
                case MotionEvent.ACTION_DOWN:
                    if (isTouchOnDragStrip(touchXRelativeToPane))
                    {
                        // intercept the touch if not touched on exception view
                        interceptSuper = !isInViews(ev.getX(), ev.getY(), noInterceptWhenClosed);
                    }
                }
            }
        }

        return interceptSuper;
    }

    /**
     * Checks if the touch is reletive to the main pane layout in the
     * SlideFromEdgeSlidingPane.
     * 
     * @param touchX
     *            - the x coordinate of the touch
     * @return - returns a positive value if there is a touch on the main pane
     *         layout, negetive otherwise.
     */
    private int getTouchRelativeToMainPane(float touchX)
    {
        
        // With a child count other than two this stays 0. Both the main-pane and drag-strip checks
        // reject 0, so no touch is taken.
        int touchXRelativeToPane = 0;
        // Make sure it only has two children, the nav menu and the
        // main content view
        if (this.getChildCount() == 2)
        {
            // get the main pane layout, should always be the index 1 view element.
            View mainPane = this.getChildAt(1);
            // The value is negative when the touch lies left of the main pane, over the menu.
            // Example: main pane left at 300 and touch at 350 gives 50, inside the default strip
            // of 70.
            touchXRelativeToPane = (int) (touchX - mainPane.getLeft());

        } else
        {
            Log.e(TAG, "The sliding pane doesn't have two children!");
        }
        
        return touchXRelativeToPane;
    }

    /**
     * Checks if the touch is on the main pane layout on the
     * SlideFromEdgeSlidingPane
     * 
     * @param touchXRelativeToPane
     *            - the x coordinate of the touch
     * @return
     */
    private boolean isTouchOnMainPane(int touchXRelativeToPane)
    {
        // the touch is only valid if it occurs on the right side of the pane
        return touchXRelativeToPane > 0;
    }

    /**
     * Checks if the touch is on the small dragging strip, this indicates that
     * the touch can drag the sliding pane to open.
     * 
     * @param touchXRelativeToPane
     * @return
     */
    private boolean isTouchOnDragStrip(int touchXRelativeToPane)
    {
        // The strip is the range (0, startDraggingX], with both bounds relative to the main pane's
        // left edge.
        return touchXRelativeToPane > 0 && touchXRelativeToPane <= startDraggingX;
    }

    /**
     * Determines if a touch event was a tap.
     * 
     * @return
     */
    private boolean isTap()
    {
        // This measures from the last ACTION_DOWN on the main pane. With no recorded down, the
        // start time of 0 makes this false.
        return (System.currentTimeMillis() - touchDownOnMainPaneTime) < TAP_DURATION_MS;
    }

    protected boolean isInViews(float touchX, float touchY, ArrayList<View> views)
    {
        boolean result = false;
        for (Iterator<View> iter = views.iterator(); iter.hasNext();)
        {
            View view = iter.next();
            // Views whose bounds cannot be computed are skipped.
            RectF bounds = getViewBounds(view);
            if (bounds != null)
            {
                if (bounds.contains(touchX, touchY))
                {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    protected RectF getViewBounds(View view)
    {
        RectF r = null;
        try
        {
            // The polygon is mapped into this layout's coordinates. Vertices 0 and 2 are taken as
            // the top-left and bottom-right corners.
            Polygon viewPoly = FloatingLayout.viewPolygon(view);
            FloatingLayout.polygonInView(view, this, viewPoly);

            r = new RectF();
            r.left = (float) viewPoly.getX(0);
            r.top = (float) viewPoly.getY(0);
            r.right = (float) viewPoly.getX(2);
            r.bottom = (float) viewPoly.getY(2);
        } catch (Exception e)
        {
            Log.e(TAG, "failed to find view bounds");
            r = null;
        }
        return r;
    }

}
