/*
 * Checks the zoom and pan matrix of AddonView, a BitmapView: the fit at layout, pinch limits,
 * panning through a cancel, showRect, the animated zoomToItem, and a SynchMatrixListener that
 * keeps one matrix across several views. newView gives each test 200x200 content in a 400x400
 * view, so the starting scale is 2. values reads the inner transform, and fingers and pinch build
 * multi-pointer events, while layout, drag and bitmap come from AddonViewTest.
 */
package com.selverel.nailsalon.base.widgets;

import static android.os.Looper.getMainLooper;
import static com.selverel.nailsalon.base.widgets.AddonViewTest.bitmap;
import static com.selverel.nailsalon.base.widgets.AddonViewTest.drag;
import static com.selverel.nailsalon.base.widgets.AddonViewTest.layout;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.widget.FrameLayout;

import com.selverel.libs.helper.SynchMatrixListener;
import com.selverel.libs.widget.BitmapView;
import com.selverel.math.Vector2D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pan, zoom, showRect and synchronised matrices of AddonViews (400x400 view, 200x200 content). */
@RunWith(RobolectricTestRunner.class)
public class AddonViewMatrixTest {

    AddonView view;

    @Before
    public void setUp() {
        view = newView();
    }

    static AddonView newView() {
        AddonView v = new AddonView(RuntimeEnvironment.getApplication());
        // The content size is set before layout, so that layout can fit the content to the view.
        v.setContentSize(200, 200);
        layout(v, 400, 400);
        return v;
    }

    static float[] values(BitmapView v) {
        Matrix m = new Matrix();
        v.getInnerTransformMatrix(m);
        float[] values = new float[9];
        // Gives the matrix's nine values, indexed by Matrix.MSCALE_X, MTRANS_X and so on.
        m.getValues(values);
        return values;
    }

    static void fingers(BitmapView v, int action, float... xy) {
        int n = xy.length / 2;
        PointerProperties[] props = new PointerProperties[n];
        PointerCoords[] coords = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new PointerProperties();
            // Pointer ids equal their indices, so the second coordinate pair is pointer 1.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // One event carries every pointer; the pointer count n is the number of coordinate pairs.
        MotionEvent event = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers 200 px apart around (200, 200) spread to the given gap. */
    static void pinch(BitmapView v, float gap) {
        fingers(v, MotionEvent.ACTION_DOWN, 100, 200);
        // The pointer index is shifted into the action so that the second finger is the one going
        // down; the up at the pinch's end does the same.
        fingers(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 300, 200);
        // Both fingers sit symmetrically around 200, so the spread ratio is gap / 200.
        fingers(v, MotionEvent.ACTION_MOVE, 200 - gap / 2, 200, 200 + gap / 2, 200);
        fingers(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200 - gap / 2, 200, 200 + gap / 2, 200);
        fingers(v, MotionEvent.ACTION_UP, 200 - gap / 2, 200);
    }

    @Test
    public void contentIsFittedAtLayout() {
        // The fit is 400 / 200 = 2 on both axes, with no translation.
        assertArrayEquals(new float[] {2, 0, 0, 0, 2, 0, 0, 0, 1}, values(view), 0.001f);
        assertEquals(2, view.mMatrix.mapRadius(1), 0.001f);
    }

    @Test
    public void matrixHookWaitsForLayout() {
        final int[] calls = {0};
        AddonView v = new AddonView(RuntimeEnvironment.getApplication()) {
            @Override
            public void onMatrixChanged(Matrix matrix) {
                super.onMatrixChanged(matrix);
                calls[0]++;
            }
        };
        v.setContentSize(200, 200);
        v.showRect(new RectF(0, 0, 100, 100), true, 0);
        assertEquals(0, calls[0]);

        layout(v, 400, 400);

        // Two calls are counted once laid out, and the matrix shows the rect at 400 / 100 = 4 from
        // the origin, so the showRect requested before layout is applied once layout happens.
        assertEquals(2, calls[0]);
        assertArrayEquals(new float[] {4, 0, 0, 0, 4, 0, 0, 0, 1}, values(v), 0.001f);
    }

    @Test
    public void pinchZoomStaysWithinLimits() {
        view.setMinZoom(1);
        view.setMaxZoom(3);

        // From scale 2, spreading 200 px to 400 px doubles it to 4, which is clamped to 3.
        pinch(view, 400);
        assertEquals(3, values(view)[Matrix.MSCALE_X], 0.001f);

        // From 3, closing 200 px to 20 px is a factor of 0.1, giving 0.3, which is clamped to 1.
        pinch(view, 20);
        assertEquals(1, values(view)[Matrix.MSCALE_X], 0.001f);
    }

    @Test
    public void panFollowsFingerAndSurvivesCancel() {
        drag(view, 100, 100, 130, 140);
        // At scale 2 a drag of 30 by 40 view px moves the translation by the same view pixels.
        assertEquals(30, values(view)[Matrix.MTRANS_X], 0.001f);
        assertEquals(40, values(view)[Matrix.MTRANS_Y], 0.001f);

        // As AddonView and CreateNailView do: the down is turned into a cancel, moves follow.
        fingers(view, MotionEvent.ACTION_CANCEL, 100, 100);
        fingers(view, MotionEvent.ACTION_MOVE, 110, 100);
        fingers(view, MotionEvent.ACTION_MOVE, 120, 100);
        fingers(view, MotionEvent.ACTION_UP, 120, 100);
        // Only the 10 px between the two moves count: the first move after the cancel sets a new
        // start point, so 30 + 10 = 40.
        assertEquals(40, values(view)[Matrix.MTRANS_X], 0.001f);
    }

    @Test
    public void showRectKeepsZoomLimits() {
        view.setMaxZoom(5);

        // Asks for a 20x20 rect, which would need scale 400 / 20 = 20.
        view.showRect(new RectF(40, 40, 60, 60), true, 0);

        // Scale 20 would fill the view; 5 is allowed, centred on the rect's centre (50, 50).
        assertArrayEquals(new float[] {5, 0, -50, 0, 5, -50, 0, 0, 1}, values(view), 0.001f);
    }

    @Test
    public void zoomToItemAnimatesRectIntoView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        AddonView shown = new AddonView(activity);
        root.addView(shown, new FrameLayout.LayoutParams(400, 400));
        activity.setContentView(root);
        shadowOf(getMainLooper()).idle();
        assertEquals(400, shown.getWidth());
        shown.setContentSize(200, 200);
        // A 20x20 item centred at content (50, 50).
        shown.getItemDisplay().addItem(bitmap(20, 20), new Vector2D(50, 50));

        // Shows the item's 20x20 bounds enlarged twice: 40x40 content px fill 400 px.
        shown.zoomToItem(0, 0.5f);
        // Just after the call the scale has not yet reached its target, so the change is animated.
        assertNotEquals(10, values(shown)[Matrix.MSCALE_X], 0.001f);
        // Idling the paused looper runs the animation frames to the end.
        shadowOf(getMainLooper()).idle();

        // Scale 400 / 40 = 10 and translation 200 - 10 * 50 = -300, which puts the item's centre
        // at the view's centre, as the mapped point below confirms.
        assertArrayEquals(new float[] {10, 0, -300, 0, 10, -300, 0, 0, 1}, values(shown), 0.001f);
        float[] mapped = {50, 50};
        shown.mMatrix.mapPoints(mapped);
        assertArrayEquals(new float[] {200, 200}, mapped, 0.001f);
    }

    @Test
    public void synchronisedViewsKeepOneMatrix() {
        BitmapView hand = new BitmapView(RuntimeEnvironment.getApplication());
        hand.setBitmap(bitmap(200, 200));
        layout(hand, 400, 400);
        AddonView other = newView();
        SynchMatrixListener synch = new SynchMatrixListener();
        synch.add(hand);
        synch.add(view);
        synch.add(other);

        drag(view, 100, 100, 130, 140);
        // The drag on view reaches hand, which takes the same translation at scale 2.
        assertArrayEquals(new float[] {2, 0, 30, 0, 2, 40, 0, 0, 1}, values(hand), 0.001f);
        assertArrayEquals(values(view), values(other), 0.001f);

        // Pinching other from 200 px to 300 px multiplies scale 2 by 1.5, giving 3, and hand
        // follows.
        pinch(other, 300);
        assertEquals(3, values(hand)[Matrix.MSCALE_X], 0.001f);
        assertArrayEquals(values(other), values(view), 0.001f);

        // Without animation the rect fills the view at once: 400 / 100 = 4, with no translation.
        view.showRect(new RectF(0, 0, 100, 100), false, 0);
        float[] expected = {4, 0, 0, 0, 4, 0, 0, 0, 1};
        assertArrayEquals(expected, values(hand), 0.001f);
        assertArrayEquals(expected, values(other), 0.001f);
        // The receivers' onMatrixChanged ran too.
        float[] copied = new float[9];
        other.mMatrix.getValues(copied);
        assertArrayEquals(expected, copied, 0.001f);
    }
}
