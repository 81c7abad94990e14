/*
 * Robolectric tests for AutoScrollView: one checks that a touch release restarts the auto-scroll
 * timer only when auto-scrolling had been started, and the rest check the paging it inherits from
 * HorizontalSnapScrollView. setUp places a scroller 300 pixels wide holding three pages in a
 * started activity and records, in order, each page index given to the page-change listener. drag
 * spaces its events half a second apart on the main looper's clock, and settle advances that clock
 * and draws a frame so any snap has finished before positions are checked.
 */
package com.selverel.nailsalon.base.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.widget.HorizontalSnapScrollView;

/** AutoScrollView's paging and snapping, inherited from HorizontalSnapScrollView. */
@RunWith(RobolectricTestRunner.class)
public class AutoScrollViewTest {

    /**
     * Both the scroller's layout width and so the width of each page; page n starts at scrollX n *
     * WIDTH.
     */
    private static final int WIDTH = 300;

    private Activity activity;
    private AutoScrollView scroller;
    /**
     * Page indices in the order the listener received them; a snap that returns to the same page
     * adds nothing.
     */
    private final List<Integer> changes = new ArrayList<Integer>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Its constructor scrolls to the beginning, before layout and with no pages.
        scroller = new AutoScrollView(activity);
        // Checked before any page is added, to show that scrolling from the constructor works with
        // an empty scroller.
        assertEquals(0, scroller.getNumberOfPages());
        for (int i = 0; i < 3; i++) scroller.addPage(new View(activity));
        scroller.setOnPageChangeListener(new HorizontalSnapScrollView.OnPageChangeListener() {
            public void onPageChange(HorizontalSnapScrollView caller, int newPageIndex) {
                changes.add(newPageIndex);
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(scroller, new FrameLayout.LayoutParams(WIDTH, 200));
        activity.setContentView(root);
        // Runs the queued layout so the page widths and the scroller's size are known before any
        // test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags slowly (no fling) from x = 280 to x = 280 - distance and lets go. */
    private void drag(int distance) {
        long down = SystemClock.uptimeMillis();
        // A first small move to 270 precedes the big one, and the final position is sent twice so
        // the last movement before the up is zero.
        touch(down, MotionEvent.ACTION_DOWN, 280);
        touch(down, MotionEvent.ACTION_MOVE, 270);
        touch(down, MotionEvent.ACTION_MOVE, 280 - distance);
        touch(down, MotionEvent.ACTION_MOVE, 280 - distance);
        touch(down, MotionEvent.ACTION_UP, 280 - distance);
    }

    /** Sends a touch event half a second after the previous one. */
    private void touch(long downTime, int action, float x) {
        // Advancing the paused main looper by 500 ms also advances SystemClock, so every event
        // gets a later time than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 100, 0);
        scroller.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets the snap animation end and draws a frame, which moves the scroll to its end. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The frame matches the scroller's 300x200 size; drawing the whole decor view is what the
        // doc comment relies on to apply the scroll's end.
        Bitmap frame = Bitmap.createBitmap(WIDTH, 200, Bitmap.Config.ARGB_8888);
        activity.getWindow().getDecorView().draw(new Canvas(frame));
    }

    @Test
    public void aReleaseRestartsOnlyScrollingThatWasOn() {
        // setSignalActivity needs a SignalActivity host rather than the plain Activity from setUp.
        SignalActivity host = Robolectric.buildActivity(SignalActivity.class).setup().get();
        AutoScrollView view = new AutoScrollView(host);
        view.setSignalActivity(host);
        host.setContentView(view);
        // With auto-scrolling never started, a tap must not create a timer.
        release(view); // never started
        assertNull(view.mScrollTimer);
        view.startAutoScrolling();
        // Once started, the release must leave a timer in place.
        release(view);
        assertNotNull(view.mScrollTimer);
        view.stopAutoScrolling();
        // After an explicit stop, a release must not bring the timer back.
        release(view);
        assertNull(view.mScrollTimer);
    }

    static void release(View view) {
        long t = SystemClock.uptimeMillis();
        // Down then up with the same time at (10, 10) acts as a quick tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(t, t, action, 10, 10, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void pagesAreOneViewWide() {
        assertEquals(3, scroller.getNumberOfPages());
        // All three pages sit in the first child, so it is 3 * 300 = 900 wide.
        assertEquals(WIDTH * 3, scroller.getChildAt(0).getWidth());
    }

    @Test
    public void releaseSnapsToTheNearerPageAndTellsTheListener() {
        // Dragging 100 of 300 pixels is under half a page, so the snap returns to page 0; scrollX
        // above 50 before settle shows the drag scrolled and the snap had not yet finished.
        drag(100); // a third of a page: back to page 0
        assertTrue(scroller.getScrollX() > 50);
        settle();
        assertEquals(0, scroller.getScrollX());
        assertEquals(0, scroller.getCurrentPageIndex());
        assertEquals(0, changes.size());

        // 200 of 300 pixels is past half a page, so the snap lands on page 1 at scrollX 300 and
        // the listener gets 1.
        drag(200); // two thirds of a page: on to page 1
        settle();
        assertEquals(WIDTH, scroller.getScrollX());
        assertEquals(1, scroller.getCurrentPageIndex());
        assertEquals(List.of(1), changes);

        // From page 1, NEXT goes to page 2 at 600, and going back to the start yields 0, so the
        // listener list ends 1, 2, 0.
        scroller.snapScrollTo(HorizontalSnapScrollView.Page.NEXT);
        settle();
        assertEquals(2 * WIDTH, scroller.getScrollX());
        scroller.smoothScrollToBeginning();
        settle();
        assertEquals(0, scroller.getScrollX());
        assertEquals(List.of(1, 2, 0), changes);
    }
}
