/*
 * Checks, under Robolectric, three rules the hand code depends on. Nail and outline transforms
 * read from plists must map a nail's corners the way the iOS affine matrices do. A nail's adjusted
 * transform must read back through its setter. AdjustView's step to the next or previous finger
 * must stop at both ends. The static helpers parse iOS transform strings, build a sized nail, and
 * compare matrices either by the points they map or by their nine values, each within a small
 * tolerance.
 */
package com.selverel.nailsalon.base;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Matrix;

import com.selverel.libs.data.PListParser;
import com.selverel.nailsalon.base.data.Hand;
import com.selverel.nailsalon.base.data.Hand.PaintMode;
import com.selverel.nailsalon.base.data.Nail;
import com.selverel.nailsalon.base.widgets.AdjustView;
import com.selverel.nailsalon.base.widgets.HandCamera;
import com.selverel.nailsalon.base.widgets.HandPositionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;

/** The rules the hand jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HandPhotoRulesTest {

    /** iOS keeps [a, b, c, d, tx, ty] for x' = a x + c y + tx, y' = b x + d y + ty, turning a nail about its centre. */
    @Test
    public void plistTransformsTurnFromIosToAndroidOrder() {
        // Each model entry is itself a list, and nail i's transform string sits at index 5 + 2 *
        // i, so nails 0 to 4 are read from indices 5, 7, 9, 11 and 13.
        ArrayList<Object> models = PListParser.parseToArray("asset://libs/Models/Models.plist");
        for (int model = 1; model <= 5; model++) {
            Hand hand = new Hand();
            hand.loadModel(model);
            // k rescales iOS coordinates to the loaded bitmap: a bitmap 1865 wide gives k = 1, and
            // one half as wide gives k = 0.5.
            float k = hand.getOriginalBitmap().getWidth() / 1865f;
            for (int i = 0; i < 5; i++) {
                String transform = (String) ((ArrayList<Object>) models.get(model - 1)).get(5 + 2 * i);
                // Nail 0 is the thumb and is checked against the thumb's standard size; the other
                // four use the nail size.
                assertMaps("model " + model + " nail " + i, ios(transform), i == 0 ? Hand.STANDARD_SIZE_THUMB : Hand.STANDARD_SIZE_NAIL,
                        k, hand.getNailAt(i).getTransform());
            }
        }
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        new HandCamera(context);
        new HandPositionView(context);
        Hand hand = new Hand();
        ArrayList<Object> outlines = PListParser.parseToArray("asset://libs/HandCamera/HandOutline/outlineTransforms.plist");
        for (int o = 0; o < 4; o++) {
            for (int i = 0; i < 5; i++) {
                // Outline o's transform list sits at entry 2 * o + 1 and nail i's string at 2 * i
                // + 1 within it, so outline 0, nail 0 is entry 1 of entry 1.
                float[] m = ios((String) ((ArrayList<Object>) outlines.get(2 * o + 1)).get(2 * i + 1));
                int[] size = i == 0 ? hand.getThumbBitmapSize() : hand.getNailBitmapSize();
                // The same iOS matrix is checked with k = 1 against both the camera table and the
                // album table, so the two enums must hold matching transforms at matching indices.
                assertMaps("camera outline " + o + " nail " + i, m, size, 1, HandCamera.HandOutline.values()[o].outlineToNailPos[i]);
                assertMaps("album outline " + o + " nail " + i, m, size, 1, HandPositionView.HandOutline.values()[o].outlineToNailPos[i]);
            }
        }
    }

    @Test
    public void nailAdjustedTransformReadsBack() {
        // Nail 0 (the thumb) and nail 3 together cover both bitmap sizes.
        for (int i : new int[] {0, 3}) {
            int[] size = i == 0 ? Hand.STANDARD_SIZE_THUMB : Hand.STANDARD_SIZE_NAIL;
            Matrix placed = new Matrix();
            // The placement centres the nail bitmap on the origin, turns it by -35 degrees, scales
            // it to 60 percent and moves it, so the nail's centre ends at (300, 420).
            placed.setTranslate(-size[0] / 2f, -size[1] / 2f);
            placed.postRotate(-35);
            placed.postScale(0.6f, 0.6f);
            placed.postTranslate(300, 420);
            // Both nails get the same width 1.3, length 0.7 and growth 1.05 from sized, so the
            // adjusted transform includes that sizing, and setting it on read must recover placed.
            Nail drawn = sized(i), read = sized(i);
            drawn.setTransform(placed);
            Matrix adjusted = new Matrix(drawn.getAdjustedTransform());
            read.setAdjustedTransform(adjusted);
            // The round trip must hold both ways: the adjusted matrix reads back unchanged, and
            // the plain transform comes out equal to placed.
            assertMatrix(adjusted, read.getAdjustedTransform());
            assertMatrix(placed, read.getTransform());
            // as the adjust view hands it back after a drag and a turn of the handle
            adjusted.postRotate(20, 310, 400);
            // A further 20-degree turn about (310, 400) and a shift of (25, -40) must still read
            // back within 0.01 per matrix value.
            adjusted.postTranslate(25, -40);
            read.setAdjustedTransform(adjusted);
            assertMatrix(adjusted, read.getAdjustedTransform());
        }
    }

    @Test
    public void adjustViewStepsStopAtTheThumbAndTheLittleFinger() throws Exception {
        AdjustView view = new AdjustView(Robolectric.buildActivity(Activity.class).setup().get());
        // getDeclaredMethod finds both methods whatever their access, and setAccessible lets the
        // test invoke them.
        Method next = AdjustView.class.getDeclaredMethod("getNext", PaintMode.class);
        Method prev = AdjustView.class.getDeclaredMethod("getPrev", PaintMode.class);
        next.setAccessible(true);
        prev.setAccessible(true);
        // Each step moves one finger along PaintMode: THUMB goes to INDEX and RING to LITTLE, and
        // next on LITTLE returns LITTLE. prev mirrors this and stays on THUMB.
        assertEquals(PaintMode.INDEX, next.invoke(view, PaintMode.THUMB));
        assertEquals(PaintMode.LITTLE, next.invoke(view, PaintMode.RING));
        assertEquals(PaintMode.LITTLE, next.invoke(view, PaintMode.LITTLE));
        assertEquals(PaintMode.RING, prev.invoke(view, PaintMode.LITTLE));
        assertEquals(PaintMode.THUMB, prev.invoke(view, PaintMode.INDEX));
        assertEquals(PaintMode.THUMB, prev.invoke(view, PaintMode.THUMB));
    }

    /** The numbers of an iOS affine transform "[a, b, c, d, tx, ty]". */
    static float[] ios(String transform) {
        // Strips the brackets and all whitespace, then splits on commas, so "[1, 0, 0, 1, 5, -3]"
        // gives the six floats 1, 0, 0, 1, 5, -3. Any other separator makes parseFloat throw.
        String[] parts = transform.replaceAll("[\\[\\]\\s]", "").split(",");
        float[] m = new float[parts.length];
        for (int i = 0; i < parts.length; i++) m[i] = Float.parseFloat(parts[i]);
        return m;
    }

    static Nail sized(int i) {
        // Each call takes its nail from a new Hand, and the width, length and growth it sets are
        // all different from 1.
        Nail nail = new Hand().getNailAt(i);
        nail.setWidth(1.3f);
        nail.setLength(0.7f);
        nail.setGrowth(1.05f);
        return nail;
    }

    /** The matrix maps a nail's corners as the iOS transform, scaled by k, does. */
    static void assertMaps(String what, float[] ios, int[] size, float k, Matrix actual) {
        // Only three corners are mapped: top-left, top-right and bottom-left. Three points fix an
        // affine map completely.
        float[] mapped = {0, 0, size[0], 0, 0, size[1]}, expected = new float[6];
        for (int p = 0; p < 6; p += 2) {
            // The iOS transform turns about the nail's centre, so each corner is shifted by half
            // the size, transformed, shifted back and multiplied by k. For a 100 x 60 nail with
            // identity numbers, corner (100, 0) becomes (50, -30), maps to itself and returns as
            // (100k, 0).
            float x = mapped[p] - size[0] / 2f, y = mapped[p + 1] - size[1] / 2f;
            expected[p] = k * (ios[0] * x + ios[2] * y + ios[4] + size[0] / 2f);
            expected[p + 1] = k * (ios[1] * x + ios[3] * y + ios[5] + size[1] / 2f);
        }
        actual.mapPoints(mapped);
        // Each mapped coordinate may be off by at most 0.05 pixel.
        assertArrayEquals(what, expected, mapped, 0.05f);
    }

    static void assertMatrix(Matrix expected, Matrix actual) {
        float[] e = new float[9], v = new float[9];
        expected.getValues(e);
        actual.getValues(v);
        // All nine values are compared within 0.01, and a failure is labelled with the expected
        // matrix's short string.
        assertArrayEquals(expected.toShortString(), e, v, 0.01f);
    }
}
