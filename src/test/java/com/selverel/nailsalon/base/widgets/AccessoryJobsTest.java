/*
 * Drives the launched app through AppHost under Robolectric to check gem and ring accessories:
 * picking them from the Decorate and Rings menus, placing them with taps, moving, scaling, turning
 * and removing them, the limit of 25, and the final image. The helpers chain together: menu clicks
 * a bottom-menu child, row opens it and returns the accessory row, and pick clicks an entry. view
 * and onItem turn content or item coordinates into HandView coordinates through the accessory
 * layer's matrix, and touch, tap and drag send events at those points. Tests call start or launch
 * first, because these set activity, hand, handW and handH.
 */
package com.selverel.nailsalon.base.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.selverel.libs.data.PListParser;
import com.selverel.math.Vector2D;
import com.selverel.nailsalon.base.AppHost;
import com.selverel.nailsalon.base.R;
import com.selverel.nailsalon.base.data.Hand.PaintMode;
import com.selverel.nailsalon.base.widgets.HandView.AccessoryType;
import com.selverel.nailsalon.base.widgets.ItemDisplay.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;

/** Gems and rings on the hand of the launched free app: pick, place, adjust, remove, limit, final image. */
@RunWith(RobolectricTestRunner.class)
public class AccessoryJobsTest {

    /**
     * COLOR, DECORATE and RINGS are child indices in the bottom menu, and FREE is the index of the
     * unlocked entry in an accessory row. RINGS equals DECORATE + 1, which pickGemOrRing relies on
     * when it opens DECORATE + r.
     */
    static final int COLOR = 0, DECORATE = 3, RINGS = 4, FREE = 2;

    com.selverel.nailsalon.base.MainActivity activity;
    HandView hand;
    /**
     * Content coordinates are hand bitmap pixels, so positions given as fractions of handW and
     * handH follow the size of that bitmap.
     */
    int handW, handH; // size of the hand bitmap, the content of the hand's layers

    void start() {
        // Skipping the tutorial before launching keeps its overlay from catching the test's taps.
        AppHost.skipTutorial();
        launch();
    }

    void launch() {
        activity = AppHost.start().get();
        hand = (HandView) activity.findViewById(R.id.hand_model_view);
        handW = hand.getHand().getOriginalBitmap().getWidth();
        handH = hand.getHand().getOriginalBitmap().getHeight();
    }

    void menu(int button) {
        AppHost.click(((ViewGroup) activity.findViewById(R.id.main_bottom_menu_container)).getChildAt(button));
    }

    /** The row of accessory buttons the Decorate or Rings menu shows. */
    ViewGroup row(int button) {
        menu(button);
        ViewGroup secondary = (ViewGroup) activity.findViewById(R.id.secondary_bottom_menu_container);
        // The buttons sit two levels below the secondary menu container, in the first child of its
        // first child.
        return (ViewGroup) ((ViewGroup) secondary.getChildAt(0)).getChildAt(0);
    }

    AddonImageButton pick(int button, int entry) {
        AddonImageButton addon = (AddonImageButton) row(button).getChildAt(entry);
        // The click goes to the entry's first child, not to the AddonImageButton itself.
        AppHost.click(addon.getChildAt(0));
        return addon;
    }

    ItemDisplay items() {
        return hand.mAccessories.getItemDisplay();
    }

    /** Hand view point of a content (hand bitmap) point. */
    float[] view(float x, float y) {
        float[] p = {x, y};
        // mMatrix maps content points to view points. It is read on every call, so the result
        // follows any zoom or pan done since the last call.
        hand.mAccessories.mMatrix.mapPoints(p);
        return p;
    }

    /** Hand view point of a point of an item's bitmap, given as fractions of its size. */
    float[] onItem(Item item, float fx, float fy) {
        // Fractions scale by the bitmap size: (0, 0) is the item's top-left corner, (1, 1) its
        // bottom-right, and values past 1 land outside the item.
        float[] p = {fx * item.bitmapWidth(), fy * item.bitmapHeight()};
        Matrix m = new Matrix();
        // The item's own matrix takes the bitmap point into content coordinates first, and only
        // then does the layer's matrix take it into view coordinates, since each matrix expects
        // the other's output.
        item.getMatrix(m);
        m.mapPoints(p);
        hand.mAccessories.mMatrix.mapPoints(p);
        return p;
    }

    static Vector2D centre(Item item) {
        Vector2D c = new Vector2D();
        item.getCenter(c);
        return c;
    }

    /** Touches the view at its own point p; touches on the hand go through the activity's window. */
    static void touch(View v, int action, float[] p) {
        long now = SystemClock.uptimeMillis();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Adds the view's window offset to turn the point into window coordinates. A HandView
        // event is dispatched from the root view, so it is routed through the activity's window
        // like a real touch.
        MotionEvent event = MotionEvent.obtain(now, now, action, p[0] + at[0], p[1] + at[1], 0);
        (v instanceof HandView ? v.getRootView() : v).dispatchTouchEvent(event);
        event.recycle();
    }

    static void tap(View v, float[] p) {
        touch(v, MotionEvent.ACTION_DOWN, p);
        touch(v, MotionEvent.ACTION_UP, p);
        AppHost.idle(400); // lets a zoom animation finish
    }

    static void drag(View v, float[] from, float[] to) {
        touch(v, MotionEvent.ACTION_DOWN, from);
        // Puts a move at the midpoint before the final one, so the gesture travels in two steps.
        touch(v, MotionEvent.ACTION_MOVE, new float[] {(from[0] + to[0]) / 2, (from[1] + to[1]) / 2});
        touch(v, MotionEvent.ACTION_MOVE, to);
        touch(v, MotionEvent.ACTION_UP, to);
        // A short idle lets posted work run before the test reads state.
        AppHost.idle(10);
    }

    static View find(View v, Class<?> type) {
        // Depth-first search that returns the first shown view of the type, checking a ViewGroup
        // before its children; it returns null when there is none.
        if (type.isInstance(v) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static Bitmap asset(String path) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("libs/" + path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void pickGemOrRing() throws Exception {
        start();
        int selected = activity.getResources().getColor(R.color.selected_button_background);
        // Each row pairs the plist that lists a menu's entries with the image of its FREE entry.
        String[][] lists = {{"Gems/gems.plist", "Gems/gem3.png"}, {"Rings/addon_rings.plist", "Rings/ring3.png"}};
        AddonImageButton before = null;
        for (int r = 0; r < 2; r++) {
            ViewGroup row = row(DECORATE + r);
            // One button for each entry in the plist.
            assertEquals(PListParser.parseToArray("asset://libs/" + lists[r][0]).size(), row.getChildCount());
            for (int i = 0; i < row.getChildCount(); i++) {
                // Entries 2, 5, 8 and so on are unlocked, and all the others are locked; FREE = 2
                // is the first unlocked entry.
                assertEquals("entry " + i, i % 3 != 2, ((AddonImageButton) row.getChildAt(i)).mLocked);
            }
            AddonImageButton free = pick(DECORATE + r, FREE);

            assertEquals(selected, ((ColorDrawable) free.getBackground()).getColor());
            // Picking in the Rings row clears the highlight of the gem picked in the Decorate row
            // on the previous pass.
            if (before != null) assertNotEquals(selected, ((ColorDrawable) before.getBackground()).getColor());
            assertFalse(hand.isNailMode);
            // The layer's item bitmap must be exactly the entry's image.
            assertTrue(asset(lists[r][1]).sameAs(hand.mAccessories.itemBitmap));
            before = free;
        }
    }

    @Test
    public void tapPlacesGemAndRing() {
        AppHost.skipTutorial();
        // Marks the load-photo popup and the side-menu hint as not yet seen, so a tutorial step
        // can appear during the test.
        RuntimeEnvironment.getApplication().getSharedPreferences("tutorial", Context.MODE_PRIVATE).edit()
                .putBoolean("shown_load_photo_popup", false).putBoolean("side_menu_found", false).commit();
        launch();
        View tutorial = activity.findViewById(R.id.tutorial_view);
        assertNotEquals(View.VISIBLE, tutorial.getVisibility());
        for (AccessoryType type : AccessoryType.values()) {
            // The tutorial is expected only after the first accessory has been placed, that is,
            // just before the ring.
            if (type == AccessoryType.RING) {
                // The delegate offered the load-photo popup after the first accessory; the user closes it.
                assertEquals(View.VISIBLE, tutorial.getVisibility());
                // The first shown Button inside the popup closes it.
                AppHost.click(find(tutorial, Button.class));
            }
            pick(type == AccessoryType.GEM ? DECORATE : RINGS, FREE);
            // A copy of the zoom, so the ring case can check that placing left it alone.
            Matrix zoomBefore = new Matrix(hand.mAccessories.mMatrix);
            // The gem goes at 40% across and the ring at 60%, both 70% down, so the two items are
            // kept apart.
            float x = handW * (type == AccessoryType.GEM ? 0.4f : 0.6f), y = handH * 0.7f;
            tap(hand, view(x, y));

            // Each pass adds one item, so the count and the new item's index follow the type's
            // ordinal.
            assertEquals(type.ordinal() + 1, items().getItemCount());
            Item item = items().getItem(type.ordinal());
            // The centre, in content coordinates, lands on the tapped point within one pixel.
            assertEquals(x, centre(item).x, 1);
            assertEquals(y, centre(item).y, 1);
            Bitmap image = hand.mAccessories.itemBitmap;
            // The image is scaled by the smaller of the two ratios of the target box (a truncated
            // fraction of the hand bitmap) to the image size, so it fits both ways and keeps its
            // aspect. For example, a 100x60 box and a 200x100 image give min(0.5, 0.6) = 0.5, so
            // the item is 100x50.
            float fit = Math.min((int) (handW * type.initWidthRatio) / (float) image.getWidth(),
                    (int) (handH * type.initHeightRatio) / (float) image.getHeight());
            RectF r = new RectF();
            item.getBoundingRect(r);
            assertEquals(image.getWidth() * fit, r.width(), 0.5f);
            assertEquals(image.getHeight() * fit, r.height(), 0.5f);
            // Handles of the editable item, beside its top-left (close) and bottom-right (adjust) corners.
            Bitmap layer = Bitmap.createBitmap(hand.getWidth(), hand.getHeight(), Bitmap.Config.ARGB_8888);
            // Draws only the accessory layer, into a bitmap of the view's size, so the handles
            // show up as opaque pixels.
            hand.mAccessories.draw(new Canvas(layer));
            // Probes 0.3 of the close bitmap's width past each corner, diagonally outward, where a
            // handle should be and the item is not.
            float d = 0.3f * hand.mCloseBmpWidth;
            float[] close = onItem(item, 0, 0), adjust = onItem(item, 1, 1);
            assertEquals(255, Color.alpha(layer.getPixel((int) (close[0] - d), (int) (close[1] - d))));
            assertEquals(255, Color.alpha(layer.getPixel((int) (adjust[0] + d), (int) (adjust[1] + d))));
            // From here on, r is in view pixels.
            hand.mAccessories.mMatrix.mapRect(r);
            if (type == AccessoryType.GEM) {
                // Placing a gem zooms so that its larger side, relative to the view, fills a tenth
                // of the view.
                assertEquals(0.1f, Math.max(r.width() / hand.getWidth(), r.height() / hand.getHeight()), 0.002f);
            } else {
                assertEquals(zoomBefore, hand.mAccessories.mMatrix);
            }
        }
    }

    @Test
    public void adjustMoveAndRemove() {
        start();
        // Centre of nail 2, in content coordinates.
        float[] nail = AppHost.nailCentre(hand.getHand(), 2);
        // Rings first, then gems. The loop ends with the gem entry still picked, which the later
        // taps rely on.
        for (int button : new int[] {RINGS, DECORATE}) {
            // Just placed, at the size and zoom the app gives it, smaller on screen than a handle's touch square.
            pick(button, FREE);
            tap(hand, view(nail[0], nail[1] + 150));
            Item item = items().getItem(0);
            // scale is the number of view pixels per content pixel; it turns finger moves into
            // content distances.
            float width = item.getWidth(), scale = hand.mAccessories.mMatrix.mapRadius(1);

            // Move: drag it by its middle; a tap on its middle keeps it.
            Vector2D before = centre(item);
            float[] from = onItem(item, 0.5f, 0.5f);
            drag(hand, from, new float[] {from[0] + 40, from[1] - 9});
            // A move of 40 view px becomes 40 / scale content px; at scale 2, for example, the
            // centre moves 20.
            assertEquals(before.x + 40 / scale, centre(item).x, 0.5f);
            assertEquals(before.y - 9 / scale, centre(item).y, 0.5f);
            // A tap on the item's middle neither removes it nor adds another item.
            tap(hand, onItem(item, 0.5f, 0.5f));
            assertEquals(1, items().getItemCount());

            // Adjust: grab the handle on its outer side, turn it a quarter round the centre, three times as far out.
            float[] c = onItem(item, 0.5f, 0.5f), grab = onItem(item, 1.3f, 1.3f);
            // Turns the handle's offset (dx, dy) from the centre a quarter turn to (-dy, dx) and
            // triples it. A grab at c + (10, 10), for example, is dropped at c + (-30, 30), so the
            // width triples and the item's right side turns to point down.
            drag(hand, grab, new float[] {c[0] - 3 * (grab[1] - c[1]), c[1] + 3 * (grab[0] - c[0])});
            assertEquals(3 * width, item.getWidth(), 0.5f);
            float[] side = onItem(item, 1, 0.5f);
            // View y grows downward, so 90 degrees means the middle of the right edge lies
            // straight below the centre.
            assertEquals(90, Math.toDegrees(Math.atan2(side[1] - c[1], side[0] - c[0])), 0.5);

            // Its close handle removes it.
            tap(hand, onItem(item, 0, 0));
            assertEquals(0, items().getItemCount());
        }

        // Two gems; the second's close handle removes it alone. The first stays through the Colour menu.
        tap(hand, view(nail[0], nail[1] + 150));
        Item item = items().getItem(0);
        tap(hand, view(nail[0] - 100, nail[1] + 300));
        assertEquals(2, items().getItemCount());
        tap(hand, onItem(items().getItem(1), 0, 0));
        assertEquals(1, items().getItemCount());
        // The same Item instance remains, so removing the second gem did not rebuild the first.
        assertSame(item, items().getItem(0));
        // Colour menu: the gem stays, a drag no longer moves it, a tap on a nail picks that nail.
        menu(COLOR);
        Matrix m = new Matrix(), after = new Matrix();
        item.getMatrix(m);
        float[] from = onItem(item, 0.5f, 0.5f);
        drag(hand, from, new float[] {from[0] + 30, from[1] + 20});
        item.getMatrix(after);
        // Under the Colour menu the drag leaves the item's matrix exactly as it was.
        assertEquals(m, after);
        hand.setPaintMode(PaintMode.INDEX); // one nail at a time, as the switch sets it
        tap(hand, view(nail[0], nail[1]));
        // A tap on nail 2 switches the one-nail mode to that nail, MIDDLE.
        assertEquals(PaintMode.MIDDLE, hand.getPaintMode());
        assertEquals(1, items().getItemCount());
    }

    @Test
    public void limitOf25() {
        start();
        pick(RINGS, FREE);
        // The grid starts at 10% of the hand in both directions, in view coordinates.
        float[] first = view(handW * 0.1f, handH * 0.1f);
        for (int i = 0; i < 25; i++) {
            // A 5 by 5 grid, 36 view px apart across and 45 px down; i % 5 gives the column and i
            // / 5 the row.
            tap(hand, new float[] {first[0] + 36 * (i % 5), first[1] + 45 * (i / 5)});
        }
        assertEquals(25, items().getItemCount());
        // No warning is shown at exactly 25 items.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A 26th tap, far from the grid.
        tap(hand, view(handW * 0.9f, handH * 0.95f));

        assertEquals(25, items().getItemCount());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The warning's message names the limit.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("25"));
    }

    @Test
    public void finalBitmapHoldsHandNailsAndAccessories() throws Exception {
        start();
        // Taken before any accessory is placed, as the reference for pixels the accessories must
        // not touch.
        Bitmap plain = hand.getFinalBitmap();
        pick(DECORATE, FREE);
        tap(hand, view(handW * 0.4f, handH * 0.7f));
        pick(RINGS, FREE);
        tap(hand, view(handW * 0.6f, handH * 0.8f));

        Bitmap shown = hand.getFinalBitmap();

        Bitmap gem = asset("Gems/gem3.png"), ring = asset("Rings/ring3.png");
        // The pixel under the gem's tapped centre comes from the gem image at (80, 80).
        assertEquals(gem.getPixel(80, 80), shown.getPixel((int) (handW * 0.4f), (int) (handH * 0.7f)));
        assertEquals(ring.getPixel(150, 55), shown.getPixel((int) (handW * 0.6f), (int) (handH * 0.8f)));
        float[] nail = AppHost.nailCentre(hand.getHand(), 1);
        int nx = (int) nail[0], ny = (int) nail[1];
        // Nail 1 is not covered, so it matches the plain image. It still differs from the original
        // bitmap, so the final image carries the nail painting.
        assertEquals(plain.getPixel(nx, ny), shown.getPixel(nx, ny));
        assertNotEquals(hand.getHand().getOriginalBitmap().getPixel(nx, ny), shown.getPixel(nx, ny));
        // The corner pixel (5, 5) is still the original hand bitmap.
        assertEquals(hand.getHand().getOriginalBitmap().getPixel(5, 5), shown.getPixel(5, 5));
        // The ring is the editable item with handles on screen, but none lie at its corners in the image.
        RectF r = new RectF();
        // Item 1 is the ring, the last one placed. Its bounds are in content coordinates, which
        // the test reads directly in the final bitmap.
        items().getItem(1).getBoundingRect(r);
        assertEquals(plain.getPixel((int) r.left, (int) r.top), shown.getPixel((int) r.left, (int) r.top));
        assertEquals(plain.getPixel((int) r.right - 1, (int) r.bottom - 1), shown.getPixel((int) r.right - 1, (int) r.bottom - 1));
    }

    /** A release within the tap window adds; a slow release adds nothing, and a late move pans instead. */
    @Test
    public void tapWindowSeparatesTapsFromDrags() {
        start();
        pick(RINGS, FREE);
        float[] p = view(handW * 0.5f, handH * 0.5f);
        // A copy of the zoom and pan taken before any touch.
        Matrix m = new Matrix(hand.mAccessories.mMatrix);

        touch(hand, MotionEvent.ACTION_DOWN, p);
        AppHost.sleep(250);
        touch(hand, MotionEvent.ACTION_UP, p);
        // A release 250 ms after the press is too slow to count as a tap, so nothing is added.
        assertEquals(0, items().getItemCount());

        touch(hand, MotionEvent.ACTION_DOWN, p);
        // A 2 px move inside the tap window neither pans nor cancels the tap.
        touch(hand, MotionEvent.ACTION_MOVE, new float[] {p[0] + 2, p[1]});
        touch(hand, MotionEvent.ACTION_UP, p);
        assertEquals(1, items().getItemCount());
        // The quick tap adds an item without panning.
        assertEquals(m, hand.mAccessories.mMatrix);

        float[] q = {p[0] + 60, p[1] + 40};
        touch(hand, MotionEvent.ACTION_DOWN, q);
        AppHost.sleep(250);
        touch(hand, MotionEvent.ACTION_MOVE, new float[] {q[0] + 10, q[1]});
        touch(hand, MotionEvent.ACTION_MOVE, new float[] {q[0] + 40, q[1]});
        touch(hand, MotionEvent.ACTION_UP, new float[] {q[0] + 40, q[1]});
        assertEquals(1, items().getItemCount());
        float[] origin = {0, 0};
        m.mapPoints(origin);
        // The origin shifts 30 view px, not 40: the first late move, to +10, starts the pan, and
        // only the 30 px from there to +40 count.
        assertEquals(origin[0] + 30, view(0, 0)[0], 0.5f);
    }

    /** Where items overlap, the one whose centre lies nearest the tap gets the click. */
    @Test
    public void overlappingItemsResolveToNearestCentre() {
        AddonView v = new AddonView(RuntimeEnvironment.getApplication());
        // Content and view are both 200x200, so the test uses view points as content points.
        v.setContentSize(200, 200);
        v.layout(0, 0, 200, 200);
        // The item centres are (70, 70), (110, 110) and (140, 140).
        v.addItem(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), new RectF(20, 20, 120, 120));
        v.addItem(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), new RectF(60, 60, 160, 160));
        v.addItem(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), new RectF(130, 130, 150, 150));
        final int[] clicked = {-1};
        v.setOnItemClickListener((item, index) -> clicked[0] = index);

        // Each row holds x, y and the expected index. (80, 80) is inside items 0 and 1, about 14
        // px from 0's centre and 42 px from 1's, so 0 wins, and (100, 100) reverses those
        // distances, so 1 wins. (140, 140) is inside items 1 and 2 and is exactly item 2's centre.
        // (170, 40) hits nothing, so the -1 stays.
        for (float[] t : new float[][] {{80, 80, 0}, {100, 100, 1}, {140, 140, 2}, {170, 40, -1}}) {
            clicked[0] = -1;
            tap(v, new float[] {t[0], t[1]});
            assertEquals("tap at " + t[0] + "," + t[1], (int) t[2], clicked[0]);
        }
    }
}
