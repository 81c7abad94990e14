/*
 * Tests the side menu's products-used pages: one page per product on the nails, labelled with a
 * brand and a name split from the product name, and turned on a timer that stops while the pages
 * are held or the activity is paused. labels reads a page's two text views, pageAfter polls in
 * real time for a page turn, and shown lets the scroll settle and checks the page is fully in
 * view. The timing test runs these helpers in sequence against the free MainActivity; the name
 * test feeds a ProductsUsedDisplay directly.
 */
package com.selverel.nailsalon.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.nailsalon.base.data.NailProduct;
import com.selverel.nailsalon.base.utils.ProductsUsedDisplay;
import com.selverel.nailsalon.base.widgets.AutoScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The products-used pages in the side menu. */
@RunWith(RobolectricTestRunner.class)
public class ProductsUsedJobTest {

    /** The brand and name under a page's image. */
    static String labels(ViewGroup page) {
        // Child 0 of a page is its image frame, and children 1 and 2 are the brand and name texts,
        // joined with "|".
        return ((TextView) page.getChildAt(1)).getText() + "|" + ((TextView) page.getChildAt(2)).getText();
    }

    /** Waits (real time, the timer's) until the current page differs from the given one, or the time is up. */
    static int pageAfter(AutoScrollView pages, int page, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Sleeps in 20 ms steps and runs the looper for 10 ms each time, so the real-time timer
        // and posted scroll work both advance.
        while (pages.getCurrentPageIndex() == page && System.currentTimeMillis() < end) {
            AppHost.sleep(20);
            AppHost.idle(10);
        }
        // If time runs out, this is still the starting page, which is how callers check that no
        // turn happened.
        return pages.getCurrentPageIndex();
    }

    /** Lets the scroll settle and checks that the current page is the one in view. */
    static int shown(Activity a, AutoScrollView pages) {
        ShareSideMenuJobsTest.frames(a, 300);
        // A settled page sits at index times width; for example page 1 on a 400-pixel view should
        // scroll to x = 400.
        assertEquals(pages.getCurrentPageIndex() * pages.getWidth(), pages.getScrollX());
        return pages.getCurrentPageIndex();
    }

    @Test
    public void pagesShowTheProductsOnTheNailsAndScrollEveryTwoSecondsExceptWhileTouchedOrPaused() {
        AppHost.skipTutorial();
        ActivityController<com.selverel.nailsalon.free.MainActivity> app = AppHost.start();
        MainActivity a = app.get();
        AutoScrollView pages = (AutoScrollView) a.findViewById(R.id.products_used_scroll);
        // No pages exist until products are on the nails.
        assertEquals(0, pages.getNumberOfPages());
        ViewGroup templates = (ViewGroup) a.findViewById(R.id.template_popup_scroll_content);
        AppHost.click(((ViewGroup) templates.getChildAt(1)).getChildAt(0)); // two layers
        // Products 0 and 3 go onto the two layers, giving the two pages checked below.
        ShareSideMenuJobsTest.clickProduct(a, 0);
        ShareSideMenuJobsTest.clickProduct(a, 3);
        ShareSideMenuJobsTest.toggleSideMenu(a);

        assertEquals(2, pages.getNumberOfPages());
        ViewGroup inner = (ViewGroup) pages.getChildAt(0);
        assertEquals("Acme|Classic Red", labels((ViewGroup) inner.getChildAt(0)));
        assertEquals("Acme|Navy", labels((ViewGroup) inner.getChildAt(1)));
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) inner.getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        // The first wait only lines the clock up with a turn, so the next interval covers one
        // whole period.
        int page = pageAfter(pages, pages.getCurrentPageIndex(), 3000);
        long turned = System.currentTimeMillis();
        page = pageAfter(pages, page, 3000);
        long period = System.currentTimeMillis() - turned;
        // Bounds of 1.5 to 3 s allow for polling and looper slack around a two-second period.
        assertTrue("turned after " + period + " ms", period > 1500 && period < 3000);
        page = shown(a, pages);

        int[] at = new int[2];
        pages.getLocationInWindow(at);
        // The touch lands at the centre of the pages view in window coordinates.
        float x = at[0] + pages.getWidth() / 2f, y = at[1] + pages.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        ShareSideMenuJobsTest.touch(a, down, MotionEvent.ACTION_DOWN, x, y);
        // Holding for 2.3 s, longer than a period, must not turn the page.
        assertEquals(page, pageAfter(pages, page, 2300)); // held: no turn
        ShareSideMenuJobsTest.touch(a, down, MotionEvent.ACTION_UP, x, y);
        assertEquals(page, shown(a, pages));
        // After release the timer resumes, so a turn is expected within 4 s.
        assertTrue(page != pageAfter(pages, page, 4000)); // let go: turns again
        page = shown(a, pages);

        app.pause();
        // The paused activity keeps the page for longer than a period.
        assertEquals(page, pageAfter(pages, page, 2300)); // paused: no turn
        app.resume();
        // After resume a turn is expected within one second.
        assertTrue(page != pageAfter(pages, page, 1000));
    }

    @Test
    public void aProductNameSplitsAtHyphensIntoBrandAndName() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoScrollView view = new AutoScrollView(activity);
        // The display is built on a standalone AutoScrollView, so no painting flow is involved.
        ProductsUsedDisplay display = new ProductsUsedDisplay(view, 200, 300);
        String[][] cases = {
                {"Acme - Big Apple Red", "Acme", "Big Apple Red"},
                {"Acme-Navy", "Acme", "Navy"},
                {"Plain", "Plain", ""}};
        for (int i = 0; i < cases.length; i++) {
            NailProduct product = new NailProduct();
            product.index = i;
            product.name = cases[i][0];
            product.color = 0xFF336699;
            display.addProductPage(product);
            // Pages are appended in order inside the view's single inner container, so page i is
            // child i.
            ViewGroup page = (ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(i);
            assertEquals(cases[i][1] + "|" + cases[i][2], labels(page));
        }
    }
}
