/*
 * Robolectric tests that drive an AddonView with synthetic touches and check how the items of its
 * ItemDisplay are added, moved, scaled, rotated or removed. setUp lays out a 400x400 view over
 * 200x200 content, so each test touches at view coordinates and asserts content coordinates half
 * as large. The helpers build bitmaps, send single events or a four-event drag, and append a
 * touchable, editable item. Each test sets up items with these helpers, dispatches touches to the
 * view, then reads the display's state back.
 */
package com.selverel.nailsalon.base.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.selverel.math.Vector2D;
import com.selverel.nailsalon.base.widgets.ItemDisplay.Item;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Item gestures in an AddonView of 400x400 showing 200x200 content, so the fitted matrix maps a
 * content point (x, y) to the view point (2x, 2y).
 */
@RunWith(RobolectricTestRunner.class)
public class AddonViewTest {

    AddonView view;
    ItemDisplay display;

    @Before
    public void setUp() {
        view = new AddonView(RuntimeEnvironment.getApplication());
        // 400 / 200 gives the factor of 2 between view and content coordinates that every expected
        // value below is built on.
        view.setContentSize(200, 200);
        layout(view, 400, 400);
        display = view.getItemDisplay();
    }

    static void layout(View v, int w, int h) {
        // EXACTLY specs force the measured size to w x h, and laying out at the origin makes the
        // view's local coordinates equal the ones passed to touch.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    static Bitmap bitmap(int w, int h) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time and meta state is 0; the event is recycled only after
        // dispatch has finished with it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    static void drag(View v, float x0, float y0, float x1, float y1) {
        // Down, a move to the midpoint, a move to the end, then up: drag(100, 100, 140, 120)
        // passes through (120, 110).
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
    }

    /** A touchable, editable 20x20 item centred on content (50, 50), i.e. view (80..120). */
    Item editableItem() {
        display.addItem(bitmap(20, 20), new Vector2D(50, 50));
        // addItem appends, so the new item is the last index, and setEditable is given that same
        // index.
        Item item = display.getItem(display.getItemCount() - 1);
        item.setTouchable(true);
        display.setEditable(display.getItemCount() - 1);
        return item;
    }

    static Vector2D center(Item item) {
        Vector2D c = new Vector2D();
        item.getCenter(c);
        return c;
    }

    static void assertPoint(float x, float y, Vector2D p) {
        assertEquals(x, p.x, 0.01f);
        assertEquals(y, p.y, 0.01f);
    }

    @Test
    public void tapAddsEditableItemAtTouchPoint() {
        view.setAddItemBitmap(bitmap(10, 10));
        view.setEnableAddItemOnTouch(true);

        // View (100, 60) halves to content (50, 30), where the new item is expected to be centred.
        touch(view, MotionEvent.ACTION_DOWN, 100, 60);
        touch(view, MotionEvent.ACTION_UP, 100, 60);

        assertEquals(1, display.getItemCount());
        assertPoint(50, 30, center(display.getItem(0)));
    }

    @Test
    public void dragOnEditableItemMovesIt() {
        Item item = editableItem();

        // A view offset of (40, 20) is a content offset of (20, 10), so the centre moves from (50,
        // 50) to (70, 60).
        drag(view, 100, 100, 140, 120);

        assertPoint(70, 60, center(item));
    }

    @Test
    public void dragMovesTopmostItemUnderTouch() {
        Item below = editableItem();
        Item above = editableItem();

        // Both items cover view (110, 110); only the one added second moves, by 40 view = 20
        // content along x.
        drag(view, 110, 110, 150, 110);

        assertPoint(50, 50, center(below));
        assertPoint(70, 50, center(above));
    }

    @Test
    public void dragOnAdjustHandleScalesItem() {
        display.setAdjustBitmap(bitmap(16, 16));
        Item item = editableItem();

        // The handle sits on the bottom-right corner, content (60, 60) = view (120, 120).
        drag(view, 120, 120, 140, 140);

        // The corner goes from content (60, 60) to (70, 70), doubling its distance from the centre
        // (10√2 to 20√2), so the width doubles from 20 to 40 and the centre holds.
        assertEquals(40, item.getWidth(), 0.01f);
        assertPoint(50, 50, center(item));
    }

    @Test
    public void dragOnAdjustHandleRotatesItem() {
        display.setAdjustBitmap(bitmap(16, 16));
        Item item = editableItem();

        // The corner goes from 45 degrees below-right of the centre to below-left: +90 degrees.
        drag(view, 120, 120, 80, 120);

        // Relative to the centre the corner goes from (10, 10) to (-10, 10): same length, so the
        // width stays 20, and a +90 degree turn puts cos 0 in MSCALE_X and sin 1 in MSKEW_Y.
        Matrix m = new Matrix();
        item.getMatrix(m);
        float[] v = new float[9];
        m.getValues(v);
        assertEquals(0, v[Matrix.MSCALE_X], 0.001f);
        assertEquals(1, v[Matrix.MSKEW_Y], 0.001f);
        assertEquals(20, item.getWidth(), 0.01f);
        assertPoint(50, 50, center(item));
    }

    @Test
    public void closeHandleRemovesItem() {
        display.setCloseBitmap(bitmap(16, 16));
        // Set directly on the field; the close bitmap alone is not what the test relies on to
        // enable closing.
        display.canCloseItem = true;
        Item kept = editableItem();
        // The second item sits exactly on top of the first, so the tap on the shared corner should
        // close only the topmost one.
        editableItem();

        // The close handle sits on the top-left corner, content (40, 40) = view (80, 80).
        touch(view, MotionEvent.ACTION_DOWN, 80, 80);
        touch(view, MotionEvent.ACTION_UP, 80, 80);

        assertEquals(1, display.getItemCount());
        assertSame(kept, display.getItem(0));
    }

    @Test
    public void itemThatIsNotTouchableIgnoresTouches() {
        display.setAdjustBitmap(bitmap(16, 16));
        Item item = editableItem();
        // Cleared after setEditable, so the item stays editable but should not take touches.
        item.setTouchable(false);

        drag(view, 100, 100, 140, 120);
        // The first drag starts on the item's body and the second well past its corner; neither
        // should move or resize it.
        drag(view, 140, 140, 180, 180);

        assertPoint(50, 50, center(item));
        assertEquals(20, item.getWidth(), 0.01f);
        // The touches reached the view itself, which panned instead.
        Matrix m = new Matrix();
        view.getInnerTransformMatrix(m);
        float[] v = new float[9];
        m.getValues(v);
        // Both drags go rightwards, so a pan shows up as a positive x translation in the view's
        // inner matrix.
        assertTrue(v[Matrix.MTRANS_X] > 0);
    }
}
