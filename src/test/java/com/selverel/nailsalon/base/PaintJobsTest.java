/*
 * Runs the free app's painting features end to end under Robolectric. The tests cover product taps
 * in the colour row, template layers, the one-or-all switch, nail length and shape, undo and
 * clear, the locked-product poster and the interstitial count. Each test launches a fresh
 * MainActivity into a. Results are read back from the rendered hand bitmap, the swatch strip and
 * the pages of used products. Helpers find buttons by tag or child position, send synthetic
 * touches, and sample pixels so that colour checks allow for the nail's shading.
 */
package com.selverel.nailsalon.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.nailsalon.base.data.Hand.NailLength;
import com.selverel.nailsalon.base.data.Hand.NailShape;
import com.selverel.nailsalon.base.widgets.AddonView;
import com.selverel.nailsalon.base.widgets.AutoScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The painting jobs of the launched free app, driven through its buttons, switch, nails and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PaintJobsTest {

    // Products.plist: 0 Classic Red, 3 Navy, 4 Mint, 6 Leopard (pattern), 7 Coral; 2 Gold Glitter is locked.
    static final int RED = 0, NAVY = 3, MINT = 4, LEOPARD = 6, CORAL = 7, GLITTER = 2;

    /**
     * The activity launched before each test; a new one is started for every test.
     */
    MainActivity a;

    @Before
    public void start() {
        AppHost.skipTutorial();
        a = AppHost.start().get();
    }

    @Test
    public void tappingAProductPaintsAllNailsNamesItAndListsItOnce() {
        tapProduct(RED);

        Bitmap shown = a.mHandView.getFinalBitmap();
        // Each of the five nails shows red (200, 30, 40) at its centre, lifted by shading.
        for (int i = 0; i < 5; i++) assertTinted("nail " + i, 200, 30, 40, nailPixel(shown, i));
        View name = a.findViewById(R.id.product_name_text);
        assertEquals("Acme - Classic Red", ((TextView) name).getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        // One swatch appears, drawn in the plain product colour.
        assertEquals(1, swatches().getChildCount());
        assertEquals(Color.rgb(200, 30, 40), swatchPixel(0));
        assertEquals(1, productsUsedPages());

        // Tapping the same product again adds no page.
        tapProduct(RED);
        assertEquals(1, productsUsedPages());
        // After 2.5 seconds of idle the product name is hidden again.
        AppHost.idle(2500);
        assertEquals(View.INVISIBLE, name.getVisibility());
    }

    @Test
    public void aPatternProductPaintsItsTiledPatternAndItsSwatchShowsIt() throws Exception {
        tapProduct(RED);
        Bitmap red = nailBitmap(1);
        tapProduct(LEOPARD);
        Bitmap leopard = nailBitmap(1);

        Bitmap pattern = BitmapUtils.decode("asset://libs/Products/ProductPatterns/leopard.png", Bitmap.Config.ARGB_8888, true, -1);
        // The nail is the pattern repeated from its corner plus the same shading a plain colour gets.
        int w = red.getWidth(), h = red.getHeight(), checked = 0;
        // Samples every seventh pixel across the middle third of the height and the middle half of
        // the width.
        for (int y = h / 3; y < h * 2 / 3; y += 7) {
            for (int x = w / 4; x < w * 3 / 4; x += 7) {
                // The pattern tiles from the corner: nail pixel (x, y) takes pattern pixel (x mod
                // width, y mod height).
                int p = pattern.getPixel(x % pattern.getWidth(), y % pattern.getHeight());
                // The shading is the red nail's red channel minus 200, the product's red, and is
                // added to the pattern's red.
                int shade = Color.red(red.getPixel(x, y)) - 200;
                // Points where the sum would pass 250 are skipped, because the channel clamps near
                // 255.
                if (Color.red(p) + shade > 250) continue;
                // Each checked point must match within 3.
                assertEquals("(" + x + "," + y + ")", Color.red(p) + shade, Color.red(leopard.getPixel(x, y)), 3);
                checked++;
            }
        }
        // More than 50 points must be checked, so the skipping cannot leave the test empty.
        assertTrue(checked > 50);
        // The swatch shows the pattern itself; the thumbnail colour is the average of the pattern's centre.
        Bitmap pattern565 = BitmapUtils.decode("asset://libs/Products/ProductPatterns/leopard.png", Bitmap.Config.RGB_565, false, -1);
        // The swatch is compared with the pattern decoded as RGB_565, at the point swatchPixel
        // samples.
        assertEquals(pattern565.getPixel(6, 20), swatchPixel(0));
        Drawable swatch = ((ImageView) swatches().getChildAt(0)).getDrawable();
        swatch.setState(new int[0]); // not selected, so no border: the corner outside the rounded square is clear
        Bitmap drawn = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        swatch.draw(new Canvas(drawn));
        // With no selected state, the top-left corner must be fully transparent.
        assertEquals(0, drawn.getPixel(0, 0));
        // avgColor must equal averageOfCentre of the pattern decoded as ARGB.
        assertEquals(averageOfCentre(pattern), a.mNailProducts.get(LEOPARD).avgColor);
    }

    @Test
    public void aFreeTemplateSeedsItsLayersAndTheNextTapsFillThemInTurn() {
        AppHost.click(a.mTemplateButton);
        assertEquals(View.VISIBLE, a.mTemplatePopupContainer.getVisibility());
        tapTemplate(2); // Stripes: three layers
        assertSwatches(Color.WHITE, Color.GRAY, Color.BLACK);

        Bitmap before = a.mHandView.getFinalBitmap();
        // The first product fills only the first layer; the gray and black layers stay as seeded.
        tapProduct(RED);
        assertSwatches(Color.rgb(200, 30, 40), Color.GRAY, Color.BLACK);
        Bitmap afterRed = a.mHandView.getFinalBitmap();
        // Filling a layer changes the rendered hand.
        assertFalse(before.sameAs(afterRed));
        tapProduct(NAVY);
        tapProduct(MINT);
        assertSwatches(Color.rgb(200, 30, 40), Color.rgb(20, 30, 90), Color.rgb(150, 220, 190));
        assertEquals(3, productsUsedPages());
        // After the third layer the next tap wraps to the first, and the pages stay at 3 because
        // coral replaces red.
        tapProduct(CORAL); // back to the first layer
        assertSwatches(Color.rgb(250, 120, 90), Color.rgb(20, 30, 90), Color.rgb(150, 220, 190));
        assertEquals(3, productsUsedPages());

        // A locked template opens the premium popup and leaves the three swatches alone.
        tapTemplate(3); // locked
        assertEquals(View.VISIBLE, a.mPremiumPopup.getVisibility());
        assertEquals(3, swatches().getChildCount());
        // Back closes the popup before the next template is chosen.
        a.onBackPressed();
        tapTemplate(1); // French tip: two layers
        assertSwatches(Color.WHITE, Color.BLACK);
        // A new template also empties the used-product pages.
        assertEquals(0, productsUsedPages());
    }

    @Test
    public void theSwitchAndATapOnANailChooseTheOneNailPainted() {
        tapProduct(RED);
        int[] red = nailPixels();

        tapSwitch(true); // ONE
        tapProduct(CORAL);
        int[] coral = nailPixels();
        for (int i = 0; i < 5; i++) {
            // In ONE mode the coral tap reaches only nail 1; every other nail keeps its red pixel.
            if (i == 1) assertTinted("index nail", 250, 120, 90, coral[i]);
            else assertEquals("nail " + i, red[i], coral[i]);
        }

        // Nail 3's centre in hand coordinates is mapped through the nail layer's inner matrix to
        // view coordinates, so the tap lands on that nail.
        float[] ring = AppHost.nailCentre(a.mHandView.getHand(), 3);
        Matrix toView = new Matrix();
        ((AddonView) a.mHandView.getChildAt(1)).getInnerTransformMatrix(toView);
        toView.mapPoints(ring);
        touch(a.mHandView, ring[0], ring[1]);
        tapProduct(NAVY);
        int[] navy = nailPixels();
        assertTinted("ring nail", 20, 30, 90, navy[3]);
        assertEquals(coral[1], navy[1]);
        assertEquals(red[4], navy[4]);
        // The pages count the distinct products on the hand.
        assertEquals(3, productsUsedPages()); // red, coral and navy are on the hand

        tapSwitch(false); // ALL
        tapProduct(MINT);
        // After the switch returns to ALL, one tap paints every nail mint.
        for (int p : nailPixels()) assertTinted("all", 150, 220, 190, p);
    }

    @Test
    public void eachLengthAndShapeRedrawsTheNailsAndShowsSelected() {
        // Child 2 of the main menu opens the style submenu.
        AppHost.click(a.mMainMenu.getChildAt(2)); // Style
        assertEquals(a.mSecondaryMenuStyle, a.mSecondaryMenu.getChildAt(0));
        // The length buttons stand centred in their half of the menu, clear of the side pane's edge strip.
        ViewGroup lengths = a.mLengthButtonContainer;
        // These are the first button's left edge and the third button's right edge in the parent's
        // coordinates. Equal margins within one pixel mean the row is centred.
        int left = lengths.getLeft() + lengths.getChildAt(0).getLeft();
        int right = lengths.getLeft() + lengths.getChildAt(2).getRight();
        assertEquals(left, ((View) lengths.getParent()).getWidth() - right, 1);
        // nailArea counts the pixels that differ from the bare hand, so longer nails give a larger
        // count.
        int medium = nailArea();
        tapStyle(a.mLengthButtonContainer, NailLength.LONG);
        int longer = nailArea();
        tapStyle(a.mLengthButtonContainer, NailLength.SHORT);
        int shorter = nailArea();
        assertTrue(medium + " " + longer + " " + shorter, shorter < medium && medium < longer);
        tapStyle(a.mLengthButtonContainer, NailLength.MEDIUM);
        // Going back to MEDIUM restores exactly the first count.
        assertEquals(medium, nailArea());

        Bitmap last = a.mHandView.getFinalBitmap();
        // Each shape must render differently from the one drawn before it.
        for (NailShape shape : new NailShape[] {NailShape.TRIANGLE, NailShape.ROUNDED_SQUARE, NailShape.SQUARE, NailShape.CIRCLE}) {
            tapStyle(a.mShapeButtonContainer, shape);
            Bitmap now = a.mHandView.getFinalBitmap();
            assertFalse(shape.name(), now.sameAs(last));
            last = now;
        }
    }

    @Test
    public void undoStepsBackAndClearResetsEverything() {
        Bitmap plain = a.mHandView.getFinalBitmap();
        int plainArea = nailArea();
        tapProduct(RED);
        int[] red = nailPixels();
        tapProduct(NAVY);
        // Child 1 of the side submenu is Undo; one undo restores the red pixels and the red
        // swatch.
        sideMenu(1); // Undo
        assertTrue(Arrays.equals(red, nailPixels()));
        assertEquals(Color.rgb(200, 30, 40), swatchPixel(0));
        sideMenu(1);
        // A second undo returns the plain hand and empties the used-product pages.
        assertTrue(plain.sameAs(a.mHandView.getFinalBitmap()));
        assertEquals(0, productsUsedPages());
        sideMenu(1);
        // A third undo, with nothing left to undo, shows the no-more-undo toast.
        assertEquals(a.getString(R.string.hand_no_more_undo), ShadowToast.getTextOfLatestToast());
        AppHost.click(a.mTemplateButton);
        tapTemplate(1);
        // Undo after a template leaves a single swatch and a plain hand.
        sideMenu(1);
        assertEquals(1, swatches().getChildCount());
        assertTrue(plain.sameAs(a.mHandView.getFinalBitmap()));

        tapTemplate(2);
        tapProduct(RED);
        tapSwitch(true);
        AppHost.click(a.mMainMenu.getChildAt(2));
        tapStyle(a.mLengthButtonContainer, NailLength.LONG);
        tapStyle(a.mShapeButtonContainer, NailShape.SQUARE);
        Bitmap styled = a.mHandView.getFinalBitmap();
        // Clear asks for confirmation, and No leaves the styled hand exactly as it was.
        sideMenu(2); // Clear, then No
        AppHost.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(styled.sameAs(a.mHandView.getFinalBitmap()));
        sideMenu(2); // Clear, then Yes
        AppHost.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));

        // Yes resets everything: the plain bitmap, the original nail area, the switch off, one
        // swatch, no pages, and MEDIUM and CIRCLE selected.
        assertTrue(plain.sameAs(a.mHandView.getFinalBitmap()));
        assertEquals(plainArea, nailArea());
        assertFalse(a.mSwitchButton.isOn());
        assertEquals(1, swatches().getChildCount());
        assertEquals(0, productsUsedPages());
        assertTrue(a.mLengthButtonContainer.findViewWithTag(NailLength.MEDIUM).isSelected());
        assertTrue(a.mShapeButtonContainer.findViewWithTag(NailShape.CIRCLE).isSelected());
    }

    @Test
    public void aLockedProductAndUpgradeShowThePosterWhichOnlyOpensTheStorePage() {
        Bitmap before = a.mHandView.getFinalBitmap();
        // The locked product opens the poster and leaves the hand unchanged.
        tapProduct(GLITTER);
        assertEquals(View.VISIBLE, a.mPremiumPopup.getVisibility());
        assertTrue(before.sameAs(a.mHandView.getFinalBitmap()));
        ViewGroup content = (ViewGroup) a.mPremiumPopup.getChildAt(0);
        // In the popup's content, child 1 closes it and child 0 is the poster.
        AppHost.click(content.getChildAt(1)); // close
        assertEquals(View.GONE, a.mPremiumPopup.getVisibility());

        sideMenu(3); // Upgrade
        assertEquals(View.VISIBLE, a.mPremiumPopup.getVisibility());
        a.onBackPressed();
        assertEquals(View.GONE, a.mPremiumPopup.getVisibility());
        sideMenu(3);
        AppHost.click(content.getChildAt(0)); // the poster
        // A poster tap starts a VIEW intent for the pro app's store page and hides the popup.
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.selverel.nailsalon.pro", store.getDataString());
        assertEquals(View.GONE, a.mPremiumPopup.getVisibility());

        // Opening the store does not unlock anything, so the locked product still shows the
        // poster.
        assertFalse(a.isPremium());
        tapProduct(GLITTER);
        assertEquals(View.VISIBLE, a.mPremiumPopup.getVisibility());
        assertTrue(before.sameAs(a.mHandView.getFinalBitmap()));
    }

    @Test
    public void every31stUnlockedProductTapShowsTheInterstitial() {
        tapSwitch(true); // one nail to redraw per tap
        // Alternating RED and NAVY means each of the thirty taps changes the painted nail.
        for (int i = 0; i < 30; i++) tapProduct(i % 2 == 0 ? RED : NAVY);
        tapProduct(GLITTER); // locked taps don't count
        a.onBackPressed();
        // Thirty unlocked taps plus one locked tap show nothing; the 31st unlocked tap shows the
        // first interstitial.
        assertEquals(0, a.mAdmobInterstitial.shownCount);
        tapProduct(MINT);
        assertEquals(1, a.mAdmobInterstitial.shownCount);
        // The count restarts after a showing: thirty more taps, even of the same product, show
        // nothing, and the 31st shows the second.
        for (int i = 0; i < 30; i++) tapProduct(RED);
        assertEquals(1, a.mAdmobInterstitial.shownCount);
        tapProduct(RED);
        assertEquals(2, a.mAdmobInterstitial.shownCount);
    }

    // ---- helpers ----

    void tapProduct(int index) {
        ViewGroup button = (ViewGroup) a.mColorNailContent.findViewWithTag(a.mNailProducts.get(index));
        // The row button is found by its NailProduct tag, and its first child is clicked.
        AppHost.click(button.getChildAt(0));
    }

    void tapTemplate(int index) {
        // Template k is child k of the popup's scroll content, and its first child is clicked.
        AppHost.click(((ViewGroup) a.mTemplatePopupScrollContent.getChildAt(index)).getChildAt(0));
    }

    void tapStyle(ViewGroup row, Object tag) {
        View button = row.findViewWithTag(tag);
        AppHost.click(button);
        // Besides clicking, this checks that exactly the tapped button in the row is selected.
        assertTrue(button.isSelected());
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) != button) assertFalse(row.getChildAt(i).isSelected());
        }
    }

    void sideMenu(int index) {
        AppHost.click(((ViewGroup) a.findViewById(R.id.side_function_submenu)).getChildAt(index));
    }

    /** A tap at the left (ONE) or right (ALL) end of the switch. */
    void tapSwitch(boolean one) {
        View s = a.mSwitchButton;
        assertTrue(s.getWidth() > 0);
        // Taps at 10 or 90 percent of the width, at the vertical centre, then checks that the
        // switch took that state.
        touch(s, one ? s.getWidth() * 0.1f : s.getWidth() * 0.9f, s.getHeight() / 2f);
        assertEquals(one, a.mSwitchButton.isOn());
    }

    static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, are sent straight to the view, then
        // recycled.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        AppHost.idle(10);
    }

    ViewGroup swatches() {
        return (ViewGroup) a.findViewById(R.id.selected_color_container);
    }

    /** A pixel left of the letter of swatch k drawn at 40 x 40. */
    int swatchPixel(int k) {
        Drawable d = ((ImageView) swatches().getChildAt(k)).getDrawable();
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The swatch is drawn at 40 x 40, and pixel (6, 20) is sampled.
        d.setBounds(0, 0, 40, 40);
        d.draw(new Canvas(b));
        return b.getPixel(6, 20);
    }

    void assertSwatches(int... colors) {
        assertEquals(colors.length, swatches().getChildCount());
        for (int k = 0; k < colors.length; k++) assertEquals("swatch " + k, colors[k], swatchPixel(k));
    }

    int productsUsedPages() {
        return ((AutoScrollView) a.findViewById(R.id.products_used_scroll)).getNumberOfPages();
    }

    int nailPixel(Bitmap shown, int i) {
        float[] c = AppHost.nailCentre(a.mHandView.getHand(), i);
        // The nail centre is truncated to whole pixels before sampling.
        return shown.getPixel((int) c[0], (int) c[1]);
    }

    int[] nailPixels() {
        Bitmap shown = a.mHandView.getFinalBitmap();
        int[] p = new int[5];
        for (int i = 0; i < 5; i++) p[i] = nailPixel(shown, i);
        return p;
    }

    /** Nail i as drawn on the hand, brought back to its own bitmap's pixels. */
    Bitmap nailBitmap(int i) {
        AddonView nails = (AddonView) a.mHandView.getChildAt(1);
        Matrix m = new Matrix(), inverse = new Matrix();
        // Nail i's drawing matrix is inverted and applied to a canvas the size of that nail's
        // bitmap. The whole nail layer's final draw then lands in nail i's own pixels, and
        // anything outside that bitmap is clipped.
        nails.getItemDisplay().getItem(i).getMatrix(m);
        m.invert(inverse);
        int[] size = i == 0 ? a.mHandView.getHand().getThumbBitmapSize() : a.mHandView.getHand().getNailBitmapSize();
        Bitmap b = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.concat(inverse);
        nails.getItemDisplay().drawFinal(c);
        return b;
    }

    /** How many pixels of the hand the nails cover. */
    int nailArea() {
        // Model pixels are read with the shown bitmap's width and height, so the two bitmaps must
        // be the same size.
        Bitmap shown = a.mHandView.getFinalBitmap(), model = a.mHandView.getHand().getOriginalBitmap();
        int w = shown.getWidth(), h = shown.getHeight(), n = 0;
        int[] s = new int[w * h], m = new int[w * h];
        shown.getPixels(s, 0, w, 0, 0, w, h);
        model.getPixels(m, 0, w, 0, 0, w, h);
        for (int i = 0; i < s.length; i++) if (s[i] != m[i]) n++;
        return n;
    }

    /** A painted nail shows the product's colour lifted by the nail's shading. */
    static void assertTinted(String what, int r, int g, int b, int pixel) {
        int[] want = {r, g, b}, got = {Color.red(pixel), Color.green(pixel), Color.blue(pixel)};
        for (int k = 0; k < 3; k++) {
            // Each channel may be up to 45 above the wanted value and never below it: wanted red
            // 200 passes at 230 and fails at 190.
            int lift = got[k] - want[k];
            assertTrue(what + ": " + Integer.toHexString(pixel), lift >= 0 && lift <= 45);
        }
    }

    static int averageOfCentre(Bitmap b) {
        long r = 0, g = 0, bl = 0, n = 0;
        // Averages the central block from 40 to 60 percent of the height and of the width.
        for (int y = b.getHeight() * 4 / 10; y < b.getHeight() * 6 / 10; y++) {
            for (int x = b.getWidth() * 4 / 10; x < b.getWidth() * 6 / 10; x++) {
                int p = b.getPixel(x, y);
                r += Color.red(p);
                g += Color.green(p);
                bl += Color.blue(p);
                n++;
            }
        }
        // Rounds each mean by adding n / 2 before dividing: a sum of 5 over n = 2 gives (5 + 1) /
        // 2 = 3.
        return Color.rgb((int) ((r + n / 2) / n), (int) ((g + n / 2) / n), (int) ((bl + n / 2) / n));
    }
}
