/*
 * Robolectric tests of the shared bitmap, signal and gallery helpers. They cover decoding an asset
 * or a file under a pixel budget, rendering an SVG asset at its document size, a missing file
 * raising IOException, a gallery answer reaching a registered NewPhotoManager through
 * SignalActivity, and GalleryUtils turning a file Uri into a path. The small static helpers decode
 * with fixed options and compare sizes as text and pixels as arrays. writePng saves bitmaps into
 * the per-test temporary folder so that they can be decoded or handed back as picked files.
 */
package com.selverel.libs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.nailsalon.base.NewPhotoManager;
import com.selverel.utils.GalleryUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CoreLibsTest {

    /**
     * The pixel-rule test asserts this 187 x 311 size, so halving it by integer division gives 93
     * x 155.
     */
    static final String NAIL = "asset://libs/Nails/nail0.png"; // 187 x 311

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Always asks for ARGB_8888 and passes true as the third argument; the pixel-rule test checks
     * that a full-size decode made this way is mutable.
     */
    static Bitmap decode(String path, int maxPixels) throws IOException {
        return BitmapUtils.decode(path, Bitmap.Config.ARGB_8888, true, maxPixels);
    }

    /**
     * Compares "WxH" strings so that a failure shows both dimensions in one message.
     */
    static void assertSize(int w, int h, Bitmap bmp) {
        assertEquals(w + "x" + h, bmp.getWidth() + "x" + bmp.getHeight());
    }

    /**
     * A stride equal to the width packs the rows back to back, so two bitmaps of the same size
     * compare pixel by pixel with assertArrayEquals.
     */
    static int[] pixels(Bitmap bmp) {
        int[] p = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(p, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return p;
    }

    /**
     * PNG is lossless, so decoding the written file returns the same pixels. Asserting compress's
     * result stops a test before it goes on with an empty file.
     */
    File writePng(Bitmap bmp, String name) throws IOException {
        File file = new File(tmp.getRoot(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return file;
    }

    /** -1 full size, -n exactly (w / n) x (h / n), a budget the smallest n whose size fits it. */
    @Test
    public void decodeFollowsThePixelRule() throws Exception {
        Bitmap full = decode(NAIL, -1);
        assertSize(187, 311, full);
        assertTrue(full.isMutable());
        assertSize(93, 155, decode(NAIL, -2));
        // A budget of exactly 93 * 155 = 14415 pixels still admits n = 2.
        assertSize(93, 155, decode(NAIL, 93 * 155));
        // One pixel under that budget rules out n = 2, so n = 3: 187 / 3 = 62 and 311 / 3 = 103.
        assertSize(62, 103, decode(NAIL, 93 * 155 - 1));
        assertEquals(3, BitmapUtils.getSampleScale(NAIL, 93 * 155 - 1));
        // The file overload, with a null config and false, must give back exactly the pixels of
        // the asset decode it was written from.
        Bitmap fromFile = BitmapUtils.decode(writePng(full, "nail.png"), null, false, -1);
        assertArrayEquals(pixels(full), pixels(fromFile));
    }

    @Test
    public void svgRendersAtItsDocumentSizeUnderThePixelRule() throws Exception {
        String svg = "asset://libs/Style/round.svg"; // 60 x 90
        Bitmap full = decode(svg, -1);
        assertSize(60, 90, full);
        int drawn = 0;
        // Counts non-transparent pixels, so an SVG that rendered nothing fails even though its
        // size is right.
        for (int p : pixels(full)) if (Color.alpha(p) > 0) drawn++;
        assertTrue("drawn pixels " + drawn, drawn > 100);
        // A budget of 30 * 45 selects n = 2 for the 60 x 90 document.
        assertSize(30, 45, decode(svg, 30 * 45));
    }

    @Test
    public void decodingAMissingFileThrowsIOException() {
        File missing = new File(tmp.getRoot(), "missing.png");
        assertThrows(IOException.class, () -> BitmapUtils.decode(missing, null, false, -1));
    }

    /** A gallery pick answered to a SignalActivity reaches the registered NewPhotoManager as a bitmap. */
    @Test
    public void activityResultReachesARegisteredListener() throws Exception {
        // setup() takes the activity through create, start and resume before anything is
        // registered on it.
        SignalActivity activity = Robolectric.buildActivity(SignalActivity.class).setup().get();
        Bitmap photo = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.CYAN);
        // A one-element array lets the anonymous delegate hand the bitmap back, since a captured
        // local cannot be reassigned.
        Bitmap[] selected = new Bitmap[1];
        NewPhotoManager manager = new NewPhotoManager(activity, new NewPhotoManager.Delegate() {
            @Override
            public void onBitmapSelected(NewPhotoManager m, Bitmap bmp) {
                selected[0] = bmp;
            }

            @Override
            public void onBadPhotoSelected(NewPhotoManager m) {
            }
        });
        // The manager is registered with the activity's signals before the gallery starts, so the
        // result has a listener when it arrives.
        activity.getSignals().registerAll(manager);
        GalleryUtils.startGalleryIntent(activity, manager);
        // Takes the request the gallery helper started, so that the answer is matched to that same
        // intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent().setData(Uri.fromFile(writePng(photo, "picked.png")));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        // Runs the queued main-looper work so that any posted delivery of the bitmap happens
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(selected[0]);
        assertTrue(photo.sameAs(selected[0]));
    }

    @Test
    public void galleryTurnsAFileUriIntoItsPath() throws Exception {
        // A space and a '#' are both percent-encoded by Uri.fromFile, so the returned path must be
        // decoded back exactly.
        File file = tmp.newFile("my photo #1.png");
        String[] path = new String[1];
        // Calls start directly with request code 1, as an activity result, and a lambda that
        // stores the path it is given.
        new GalleryUtils(null, this).start(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)), p -> path[0] = p);
        assertEquals(file.getAbsolutePath(), path[0]);
    }
}
