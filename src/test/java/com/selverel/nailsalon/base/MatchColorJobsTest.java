/*
 * Drives the app's colour match through its views. On a device with a back camera, the match
 * button opens a camera view whose capture samples the picture; without one, it opens a colour
 * picker. The tests fake the camera through CameraDevice's static scene and read back the JPEG it
 * answered, and each test seeds one custom nail file before launch. Every test then checks the
 * product row's order against a nearest-colour order built here from squared RGB distance. Helpers
 * let scrolling settle, send touches through the window, and read on-screen boxes.
 */
package com.selverel.nailsalon.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selverel.nailsalon.base.data.NailProduct;
import com.selverel.nailsalon.base.utils.ViewUtility;
import com.selverel.utils.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Match a colour with the camera or the picker, and clear the match. */
@RunWith(RobolectricTestRunner.class)
public class MatchColorJobsTest {

    static final int NAVY = Color.rgb(20, 30, 90); // the "Navy" preset of Products.plist
    static final int SKIN = Color.rgb(230, 190, 160);

    /** A SKIN scene with a NAVY patch at its centre, whose edges fall on the JPEG's 16-pixel blocks. */
    static final CameraDevice.Scene NAVY_PATCH = (x, y, w, h) ->
            Math.abs(2 * x + 1 - w) < 80 && Math.abs(2 * y + 1 - h) < 96 ? NAVY : SKIN;

    @Before
    public void setUp() {
        // The scene and the answered JPEG are static on CameraDevice, so each test starts from
        // reset before setting its own scene.
        CameraDevice.reset();
    }

    /** A returning user with one NAVY custom nail, on a device with or without a back camera. */
    static MainActivity start(boolean camera) throws Exception {
        // Registering a back-facing camera with orientation 90 gives the app a camera.
        // start(false) registers none, and the match button then opens the picker, as the picker
        // tests expect.
        if (camera) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(0, info);
        }
        Application app = RuntimeEnvironment.getApplication();
        // Falls back to the internal files directory when external storage returns null. The
        // custom-nail folder under it is named by MainActivity's keyword, so the app finds the PNG
        // when it starts.
        File dir = app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir();
        File custom = new File(dir, MainActivity.CUSTOM_NAIL_FILENAME_KEYWORD);
        custom.mkdirs();
        // A 60 x 60 solid NAVY PNG becomes the single custom nail. Its colour equals the Navy
        // preset's, so the two are always at the same distance from any colour.
        Bitmap pattern = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        pattern.eraseColor(NAVY);
        try (FileOutputStream out = new FileOutputStream(new File(custom, "custom_nails_0.png"))) {
            pattern.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppHost.skipTutorial();
        return AppHost.start().get();
    }

    static List<NailProduct> row(MainActivity app) {
        List<NailProduct> row = new ArrayList<>();
        // Each child of the colour row carries its NailProduct as its tag, so the row's order is
        // read straight from the views.
        for (int i = 0; i < app.mColorNailContent.getChildCount(); i++) {
            row.add((NailProduct) app.mColorNailContent.getChildAt(i).getTag());
        }
        return row;
    }

    /** The default order: custom nails first, then presets in plist order. */
    static List<NailProduct> defaultOrder(MainActivity app) {
        List<NailProduct> order = new ArrayList<>();
        // Two passes over the same row keep custom nails in their row order and sort only the
        // presets, by index.
        for (NailProduct p : row(app)) if (p.isCustomProduct) order.add(p);
        List<NailProduct> presets = new ArrayList<>();
        for (NailProduct p : row(app)) if (!p.isCustomProduct) presets.add(p);
        presets.sort(Comparator.comparingInt(p -> p.index));
        order.addAll(presets);
        return order;
    }

    static long distance(int a, int b) {
        // Squared distance over red, green and blue, ignoring alpha. White against black gives 3 *
        // 255 * 255 = 195075.
        long r = Color.red(a) - Color.red(b), g = Color.green(a) - Color.green(b), bl = Color.blue(a) - Color.blue(b);
        return r * r + g * g + bl * bl;
    }

    /** Nearest colour first; ties keep the default order (custom nails before presets). */
    static List<NailProduct> nearestFirst(MainActivity app, int colour) {
        List<NailProduct> order = defaultOrder(app);
        // List.sort is stable, so products at equal distance keep the default order. The NAVY
        // custom nail and the Navy preset always tie, which puts the custom nail first.
        order.sort(Comparator.comparingLong(p -> distance(colour, p.avgColor)));
        return order;
    }

    /** Idles and draws the colour row until its scroll, which advances on draw, comes to rest. */
    static void settle(MainActivity app) {
        // Drawing the menu that holds the scroller runs the draw pass, and that pass advances the
        // scroll.
        View menu = (View) app.mColorNailScroller.getParent();
        Canvas canvas = new Canvas(Bitmap.createBitmap(menu.getWidth(), menu.getHeight(), Bitmap.Config.ARGB_8888));
        // Stops when scrollX holds still across one 50 ms idle and draw, or after 100 rounds, so a
        // scroll that never rests still ends.
        for (int i = 0, last = -1; i < 100 && app.mColorNailScroller.getScrollX() != last; i++) {
            last = app.mColorNailScroller.getScrollX();
            AppHost.idle(50);
            menu.draw(canvas);
        }
    }

    /** A tap (or, with a second point, a drag) at screen coordinates, through the window. */
    static void touch(MainActivity app, float... xy) {
        View decor = app.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            // The first point goes down and any later points move, all with the same event time.
            // The last point then lifts, so one pair of coordinates makes a tap and two pairs make
            // a drag.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t, action, xy[i], xy[i + 1], 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        AppHost.idle(50);
    }

    static int[] screenBox(View v) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // The box is left, top, right, bottom in screen pixels.
        return new int[]{at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight()};
    }

    @Test
    public void captureWithTheCameraOrdersTheRowNearestFirstAndScrollsToTheStart() throws Exception {
        MainActivity app = start(true);
        // Scrolling far right first gives a nonzero start, so the later check for zero shows that
        // the capture scrolled the row back.
        app.mColorNailScroller.scrollTo(10000, 0);
        assertTrue(app.mColorNailScroller.getScrollX() > 0);

        AppHost.click(app.mMatchButton);
        AppHost.idle(100);
        assertEquals(View.VISIBLE, app.mMatchColorView.getVisibility());
        int[] square = screenBox(app.mMatchColorView.findViewById(R.id.match_camera_overlay));
        // The overlay square must be centred on the screen within one pixel on each axis.
        assertEquals(DeviceInfo.getScreenWidth() / 2f, (square[0] + square[2]) / 2f, 1);
        assertEquals(DeviceInfo.getScreenHeight() / 2f, (square[1] + square[3]) / 2f, 1);

        CameraDevice.scene = NAVY_PATCH;
        AppHost.click(app.mMatchColorView.findViewById(R.id.match_capture_button));
        settle(app);

        assertEquals(View.GONE, app.mMatchColorView.getVisibility());
        assertTrue(app.mMatchButton.isSelected());
        // answered holds the JPEG bytes the fake camera returned for this capture.
        byte[] jpeg = CameraDevice.answered;
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The centre pixel falls inside the NAVY patch but may drift slightly after JPEG coding,
        // so the expected order is built from this pixel rather than from the constant.
        int seen = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        List<NailProduct> row = row(app);
        assertEquals(nearestFirst(app, seen), row);
        assertTrue(row.get(0).isCustomProduct);
        // The custom nail ties with the Navy preset and sorts first, which leaves the preset
        // second.
        assertEquals("Acme - Navy", row.get(1).name);
        assertEquals(0, app.mColorNailScroller.getScrollX());
    }

    @Test
    public void aCameraThatFailsShowsTheToastAndMatchesNothing() throws Exception {
        MainActivity app = start(true);
        List<NailProduct> before = row(app);

        AppHost.click(app.mMatchButton);
        AppHost.idle(100);
        // Here the capture is expected to fail: the camera-failed toast appears, the button stays
        // unselected and the row keeps its order.
        AppHost.click(app.mMatchColorView.findViewById(R.id.match_capture_button));

        assertEquals(app.getString(R.string.toast_camera_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(app.mMatchButton.isSelected());
        assertEquals(before, row(app));
    }

    @Test
    public void pickerTakesThePickedColourAndATouchOutsideClosesIt() throws Exception {
        MainActivity app = start(false);
        List<NailProduct> before = row(app);
        View picker = app.mMatchColorPickerView;

        AppHost.click(app.mMatchButton);
        AppHost.idle(100);
        assertEquals(View.VISIBLE, picker.getVisibility());
        int[] content = screenBox(picker.findViewById(R.id.match_color_picker_content_container));
        // The touch goes halfway between the content's right edge and the screen's right edge, and
        // at half the content's top, which lands on the dimmed area outside the content.
        touch(app, (content[2] + DeviceInfo.getScreenWidth()) / 2f, content[1] / 2f); // dimmed corner
        assertEquals(View.GONE, picker.getVisibility());
        assertFalse(app.mMatchButton.isSelected());
        assertEquals(before, row(app));

        AppHost.click(app.mMatchButton);
        AppHost.idle(100);
        View map = picker.findViewById(R.id.match_color_picker_image);
        int[] box = screenBox(map);
        // The point lies 30 percent across and 25 percent down the colour map.
        float x = box[0] + (box[2] - box[0]) * 0.3f, y = box[1] + (box[3] - box[1]) * 0.25f;
        touch(app, x, y);
        int[] bar = screenBox(picker.findViewById(R.id.match_color_picker_seekbar));
        float barX = (bar[0] + bar[2]) / 2f;
        // Drags from two pixels above the seekbar's bottom to its top.
        touch(app, barX, bar[3] - 2, barX, bar[1]); // saturation to full

        TextView select = (TextView) picker.findViewById(R.id.match_color_picker_select);
        // The select button's background carries the picked colour.
        int picked = ((ColorDrawable) select.getBackground()).getColor();
        Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
        map.draw(new Canvas(drawn));
        int under = drawn.getPixel((int) x - box[0], (int) y - box[1]);
        // The picked colour must lie within squared distance 192 (3 * 8 * 8) of the map pixel
        // under the touch, about 8 per channel.
        assertTrue(Integer.toHexString(picked) + " vs map " + Integer.toHexString(under), distance(picked, under) < 3 * 8 * 8);
        // The point mirrored across the map's width must show a different colour, so a map of one
        // flat colour fails.
        assertNotEquals(under, drawn.getPixel(drawn.getWidth() - (int) x + box[0], (int) y - box[1]));
        // At full saturation the smallest channel is 0.
        assertEquals(0, Math.min(Color.red(picked), Math.min(Color.green(picked), Color.blue(picked))));
        // The select button's text colour is the inverse of the picked colour, 255 minus each
        // channel; picked (255, 40, 0) gives text (0, 215, 255).
        assertEquals(Color.rgb(255 - Color.red(picked), 255 - Color.green(picked), 255 - Color.blue(picked)), select.getCurrentTextColor());

        AppHost.click(select);
        assertEquals(View.GONE, picker.getVisibility());
        assertTrue(app.mMatchButton.isSelected());
        // Confirming orders the row nearest-first to the picked colour, and that order differs
        // from the starting one.
        assertEquals(nearestFirst(app, picked), row(app));
        assertNotEquals(before, row(app));
    }

    @Test
    public void tappingTheSelectedMatchButtonRestoresTheDefaultOrder() throws Exception {
        MainActivity app = start(false);
        List<NailProduct> before = row(app);
        assertEquals(defaultOrder(app), before);
        assertTrue(before.get(0).isCustomProduct);

        AppHost.click(app.mMatchButton);
        AppHost.idle(100);
        // Select is tapped without picking anything, so it confirms the picker's starting colour,
        // and the row still reorders.
        AppHost.click(app.mMatchColorPickerView.findViewById(R.id.match_color_picker_select));
        assertTrue(app.mMatchButton.isSelected());
        assertNotEquals(before, row(app));

        // A second tap on the selected button clears the match without opening the picker and
        // restores the default order.
        AppHost.click(app.mMatchButton);
        assertFalse(app.mMatchButton.isSelected());
        assertEquals(View.GONE, app.mMatchColorPickerView.getVisibility());
        assertEquals(before, row(app));
    }

    @Test
    public void theMatchedColourIsThePictureAveragedOverTheSquareScaledFromPreviewToPicture() throws Exception {
        // Red and green averages tell where the sampled box lies, blue (distance squared) its size.
        CameraDevice.scene = (x, y, w, h) -> Color.rgb(128 + 2 * (x - w / 2), 128 + 2 * (y - h / 2),
                Math.min(255, ((x - w / 2) * (x - w / 2) + (y - h / 2) * (y - h / 2)) / 8));
        // Here the scene encodes position. At an offset of (10, -5) from the centre it gives red
        // 148, green 118 and blue (100 + 25) / 8 = 15.
        MainActivity app = start(true);
        AppHost.click(app.mMatchButton);
        AppHost.idle(100);
        int[] seen = {0};
        // The delegate records the colour the match view reports, so it can be compared with the
        // sum computed below.
        app.mMatchColorView.setDelegate(c -> seen[0] = c);
        int[] square = screenBox(app.mMatchColorView.findViewById(R.id.match_camera_overlay));
        View preview = ((ViewGroup) app.mMatchColorView.findViewById(R.id.match_camera_view)).getChildAt(0);
        AppHost.click(app.mMatchColorView.findViewById(R.id.match_capture_button));

        Bitmap picture = BitmapFactory.decodeByteArray(CameraDevice.answered, 0, CameraDevice.answered.length);
        // Width and height are swapped to get the upright size, in line with the 90-degree
        // orientation registered in start.
        int w = picture.getHeight(), h = picture.getWidth(); // upright
        // These factors scale preview pixels to upright picture pixels.
        float sx = (float) w / preview.getWidth(), sy = (float) h / preview.getHeight();
        int cx = DeviceInfo.getScreenWidth() / 2, cy = DeviceInfo.getScreenHeight() / 2;
        // Each square edge is taken relative to the screen centre, scaled and re-centred on the
        // picture. With sx = 2, an edge 100 pixels left of centre lands at w / 2 - 200.
        int left = (int) ((square[0] - cx) * sx + w / 2), right = (int) ((square[2] - cx) * sx + w / 2);
        int top = (int) ((square[1] - cy) * sy + h / 2), bottom = (int) ((square[3] - cy) * sy + h / 2);
        long[] sum = new long[3];
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // The expected colours come from the scene function at upright coordinates, not
                // from the JPEG, so each channel is allowed to differ by 2.
                int c = CameraDevice.scene.colourAt(x, y, w, h);
                sum[0] += Color.red(c);
                sum[1] += Color.green(c);
                sum[2] += Color.blue(c);
            }
        }
        int n = (right - left) * (bottom - top);
        assertEquals(sum[0] / (double) n, Color.red(seen[0]), 2);
        assertEquals(sum[1] / (double) n, Color.green(seen[0]), 2);
        assertEquals(sum[2] / (double) n, Color.blue(seen[0]), 2);
    }

    @Test
    public void colourDistanceIsTheSquaredRgbDistanceWithoutAlpha() {
        // Alpha 0 in the second colour does not count: channel differences of 3, 4 and 12 give 9 +
        // 16 + 144 = 169.
        assertEquals(3 * 3 + 4 * 4 + 12 * 12, ViewUtility.getColorDistance2(Color.rgb(10, 20, 30), Color.argb(0, 13, 24, 42)));
        // The distance is symmetric, so swapping the two colours gives the same value.
        assertEquals(ViewUtility.getColorDistance2(Color.rgb(13, 24, 42), Color.rgb(10, 20, 30)),
                ViewUtility.getColorDistance2(Color.rgb(10, 20, 30), Color.rgb(13, 24, 42)));
        // White against black is the largest distance, 195075, and is compared as a long.
        assertEquals(3L * 255 * 255, ViewUtility.getColorDistance2(Color.WHITE, Color.BLACK));
        // Equal differences weigh the same on any channel: 9 on red and 9 on blue both give 81.
        assertEquals(ViewUtility.getColorDistance2(Color.rgb(9, 0, 0), 0), ViewUtility.getColorDistance2(Color.rgb(0, 0, 9), 0));
    }
}
