/*
 * Robolectric tests of the native helpers in JNIWrapper, each run on a small bitmap built in the
 * test: the average colour of a rectangle, a hue and brightness colour map, and the shading of a
 * nail silhouette. twoColours builds the shared two-colour fixture, and pixels takes a snapshot so
 * a test can compare a bitmap before and after a call.
 */
package com.selverel.nailsalon.base.nativelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JNIWrapperTest {

    static final int LEFT = Color.rgb(200, 40, 0);
    static final int RIGHT = Color.rgb(0, 40, 100);

    /** 10x4, the left five columns LEFT and the right five RIGHT. */
    static Bitmap twoColours() {
        // Fills the whole bitmap with RIGHT first, then overwrites columns 0 to 4 of every row
        // with LEFT, so columns 5 to 9 stay RIGHT.
        Bitmap bmp = Bitmap.createBitmap(10, 4, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawColor(RIGHT);
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 5; x++) {
                bmp.setPixel(x, y, LEFT);
            }
        }
        return bmp;
    }

    static int[] pixels(Bitmap bmp) {
        // Row-major copy with a stride equal to the width, so index y * width + x holds pixel (x,
        // y).
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        return px;
    }

    @Test
    public void averageColourOfARectangle() {
        Bitmap bmp = twoColours();
        int[] before = pixels(bmp);

        // Rectangles are {left, top, right, bottom}. Over the whole bitmap half the pixels are
        // each colour, so each channel is the plain mean: (200 + 0) / 2 = 100, 40, (0 + 100) / 2 =
        // 50.
        assertArrayEquals(new int[] {100, 40, 50}, JNIWrapper.jniGetAverageColor(bmp, new int[] {0, 0, 10, 4}));
        // right and bottom are exclusive: columns 3 to 6 are half LEFT, half RIGHT
        assertArrayEquals(new int[] {100, 40, 50}, JNIWrapper.jniGetAverageColor(bmp, new int[] {3, 1, 7, 2}));
        // Columns 5 to 9 are all RIGHT, so the average is RIGHT itself.
        assertArrayEquals(new int[] {0, 40, 100}, JNIWrapper.jniGetAverageColor(bmp, new int[] {5, 0, 10, 4}));
        // Averaging only reads, so the bitmap must be unchanged.
        assertArrayEquals(before, pixels(bmp));
    }

    @Test
    public void averageColourOfReversedOrOutsideRectangles() {
        Bitmap bmp = twoColours();

        // Corners given in reverse order still cover the whole bitmap, so the result equals the
        // full average.
        assertArrayEquals(new int[] {100, 40, 50}, JNIWrapper.jniGetAverageColor(bmp, new int[] {10, 4, 0, 0}));
        // Reordered, the span is x -20..5 and y -3..50; clipped to the bitmap it keeps only
        // columns 0 to 4, all LEFT, so the result is LEFT.
        assertArrayEquals(new int[] {200, 40, 0}, JNIWrapper.jniGetAverageColor(bmp, new int[] {5, 50, -20, -3}));
        // wholly outside: the nearest edge pixel
        assertArrayEquals(new int[] {0, 40, 100}, JNIWrapper.jniGetAverageColor(bmp, new int[] {30, 20, 40, 30}));
    }

    @Test
    public void colourMapFollowsSaturation() {
        // A fresh bitmap that the call fills completely; 7 columns means hue steps by 360 / 6 = 60
        // degrees per column.
        Bitmap bmp = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);

        JNIWrapper.jniGetColorMapWithSaturation(bmp, 1f);
        int[] saturated = pixels(bmp);
        assertEquals(Color.RED, bmp.getPixel(0, 0));       // hue across the top row
        // Column 3 of 0..6 is hue 3 * 60 = 180, which is cyan.
        assertEquals(Color.CYAN, bmp.getPixel(3, 0));
        assertEquals(Color.RED, bmp.getPixel(6, 0));
        assertEquals(Color.BLACK, bmp.getPixel(3, 4));     // brightness falls to black at the bottom

        JNIWrapper.jniGetColorMapWithSaturation(bmp, 0f);
        // At saturation 0 the map must differ from the saturated one, and every pixel must be an
        // opaque grey.
        assertFalse(java.util.Arrays.equals(saturated, pixels(bmp)));
        for (int px : pixels(bmp)) {
            assertEquals(0xff, Color.alpha(px));
            assertTrue(Color.red(px) == Color.green(px) && Color.green(px) == Color.blue(px));
        }
        // The top row is at full brightness, so with no saturation it is white.
        assertEquals(Color.WHITE, bmp.getPixel(3, 0));
    }

    @Test
    public void baseNailKeepsTheSilhouette() {
        Bitmap nail = Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        new Canvas(nail).drawOval(5, 5, 55, 95, paint);
        int[] plain = pixels(nail);

        // Shades the silhouette in place, in the same bitmap.
        JNIWrapper.jniGenerateBaseNail(nail, 90, 32);

        int[] base = pixels(nail);
        long sum = 0;
        int max = 0;
        int count = 0;
        for (int i = 0; i < base.length; i++) {
            // Transparent and antialiased edge pixels keep exactly their alpha, so the outline
            // does not change.
            assertEquals(Color.alpha(plain[i]), Color.alpha(base[i]));
            // Only fully opaque pixels are measured, which leaves the soft edge out.
            if (Color.alpha(base[i]) == 0xff) {
                sum += Color.red(base[i]);
                max = Math.max(max, Color.red(base[i]));
                count++;
            }
        }
        // a dark shading with a gloss, not a white blob
        assertTrue("mean " + sum / count, sum / count < 60);
        // Together with the mean check: mostly dark (mean red below 60), yet at least one pixel
        // goes above 120.
        assertTrue("max " + max, max > 120);
    }
}
