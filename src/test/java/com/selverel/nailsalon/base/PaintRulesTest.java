/*
 * Checks, under Robolectric, the painting rules the app's jobs depend on: how a nail's layer
 * cursor advances and wraps, which nails each paint mode reaches, which add-on buttons the free
 * build puts behind the premium popup, and that pausing while thumbnails load does not duplicate
 * product buttons. The first two tests drive the Nail and Hand data objects directly. The others
 * start the free MainActivity through AppHost and inspect its views. tapShowsPoster is the shared
 * probe for the lock test: it taps a button, reads the popup's visibility and backs out so the
 * next probe starts with the popup closed.
 */
package com.selverel.nailsalon.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.nailsalon.base.data.Hand;
import com.selverel.nailsalon.base.data.Hand.PaintMode;
import com.selverel.nailsalon.base.data.Nail;
import com.selverel.nailsalon.base.data.NailProduct;
import com.selverel.nailsalon.base.data.NailTemplate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The rules the painting jobs rest on: the layer cursor, paint modes, the free app's locks. */
@RunWith(RobolectricTestRunner.class)
public class PaintRulesTest {

    @Test
    public void theLayerCursorWrapsAfterTheLastLayer() {
        // A three-layer template gives the nail three product slots, so the cursor has to wrap
        // after index 2.
        NailTemplate three = new NailTemplate();
        three.numberOfLayers = 3;
        Nail nail = new Nail();
        nail.setTemplate(three);
        NailProduct[] p = {new NailProduct(), new NailProduct(), new NailProduct(), new NailProduct()};
        nail.setProduct(p[0]);
        nail.setProduct(p[1]);
        // Two products fill slots 0 and 1, leaving the cursor on slot 2.
        assertEquals(2, nail.getCurrentNailProductIndex());
        nail.setProduct(p[2]);
        // Filling slot 2 wraps the cursor back to 0 rather than to 3.
        assertEquals(0, nail.getCurrentNailProductIndex());
        nail.setProduct(p[3]);
        // The fourth product overwrites slot 0, and slots 1 and 2 keep their products.
        assertArrayEquals(new NailProduct[] {p[3], p[1], p[2]}, nail.getNailProducts());
        assertEquals(1, nail.getCurrentNailProductIndex());
    }

    @Test
    public void eachFingerModePaintsItsOwnNailAndAllPaintsEvery() {
        Hand hand = new Hand();
        NailTemplate one = new NailTemplate();
        one.numberOfLayers = 1;
        hand.setNailTemplate(one);
        // Each single-finger mode's ordinal is taken as the index of its nail, thumb 0 through
        // little 4.
        for (PaintMode mode : new PaintMode[] {PaintMode.THUMB, PaintMode.INDEX, PaintMode.MIDDLE, PaintMode.RING, PaintMode.LITTLE}) {
            hand.setPaintMode(mode);
            assertSame(mode.name(), hand.getNailAt(mode.ordinal()), hand.getCurrentNail());
            NailProduct product = new NailProduct();
            hand.setNailProduct(product);
            for (int i = 0; i < 5; i++) {
                // With one layer, slot 0 holds each nail's only product.
                NailProduct painted = hand.getNailAt(i).getNailProducts()[0];
                // Nails painted in earlier passes hold other products, so exactly one nail per
                // mode compares equal.
                assertEquals(mode.name() + " nail " + i, i == mode.ordinal(), painted == product);
            }
        }
        hand.setPaintMode(PaintMode.ALL);
        // ALL keeps the last single-finger nail (the little finger, index 4) as the current nail.
        assertSame(hand.getNailAt(4), hand.getCurrentNail());
        assertEquals(PaintMode.LITTLE, hand.getLastSinglePaintMode());
        NailProduct all = new NailProduct();
        hand.setNailProduct(all);
        // In ALL mode one product goes onto every one of the five nails.
        for (int i = 0; i < 5; i++) assertSame(all, hand.getNailAt(i).getNailProducts()[0]);
    }

    @Test
    public void theFreeAppLocksEveryThirdProductTemplatesAfterTheThirdAndTwoOfEveryThreeGemsAndRings() {
        AppHost.skipTutorial();
        MainActivity a = AppHost.start().get();
        for (int i = 0; i < a.mNailProducts.size(); i++) {
            View button = a.mColorNailContent.findViewWithTag(a.mNailProducts.get(i));
            // Products are expected to be locked at indexes 2, 5, 8 and so on.
            assertEquals("product " + i, i % 3 == 2, tapShowsPoster(a, button));
        }
        AppHost.click(a.mTemplateButton);
        for (int i = 0; i < a.mTemplatePopupScrollContent.getChildCount(); i++) {
            // The first three templates (indexes 0 to 2) are expected to be free, and every later
            // one locked.
            assertEquals("template " + i, i >= 3, tapShowsPoster(a, a.mTemplatePopupScrollContent.getChildAt(i)));
        }
        AppHost.click(a.mMainMenu.getChildAt(3));
        for (int i = 0; i < a.mDecorateContent.getChildCount(); i++) {
            // Gems invert the product pattern: only indexes 2, 5, 8 and so on are free.
            assertEquals("gem " + i, i % 3 != 2, tapShowsPoster(a, a.mDecorateContent.getChildAt(i)));
        }
        AppHost.click(a.mMainMenu.getChildAt(4));
        for (int i = 0; i < a.mRingContent.getChildCount(); i++) {
            assertEquals("ring " + i, i % 3 != 2, tapShowsPoster(a, a.mRingContent.getChildAt(i)));
        }
    }

    @Test
    public void pausingWhileThumbnailsLoadAddsEachProductOnce() {
        List<Runnable> thumbnailWork = new ArrayList<>();
        // Queued AsyncTask work is collected instead of run, so the test decides when each
        // thumbnail batch runs.
        ShadowPausedAsyncTask.overrideExecutor(thumbnailWork::add);
        AppHost.skipTutorial();
        ActivityController<com.selverel.nailsalon.free.MainActivity> controller =
                Robolectric.buildActivity(com.selverel.nailsalon.free.MainActivity.class).setup();
        MainActivity a = controller.get();
        while (!a.mActivityReady) AppHost.idle(50);
        // Runs the first batch, then steps the main looper until its results put at least one
        // button in the row.
        thumbnailWork.remove(0).run();
        while (a.mColorNailContent.getChildCount() == 0) shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(a.didLoadFakeNailImages);

        // The test expects the resume to queue a second batch, which is run next.
        controller.pause().resume(); // the user leaves and comes back while the row is still filling
        thumbnailWork.remove(0).run();
        AppHost.waitUntilBuilt(a);
        // One button per product means the pause and resume added no duplicates.
        assertEquals(a.mNailProducts.size(), a.mColorNailContent.getChildCount());
    }

    static boolean tapShowsPoster(MainActivity a, View addonButton) {
        // Each add-on button's tappable view is its first child.
        AppHost.click(((ViewGroup) addonButton).getChildAt(0));
        boolean shown = a.mPremiumPopup.getVisibility() == View.VISIBLE;
        // Back closes the popup so the next probe does not see it still open.
        a.onBackPressed();
        return shown;
    }
}
