/*
 * Robolectric tests that drive the free app's main activity by touch and clicks: they pick a model
 * by swiping, pick an album photo and fit an outline to it by pan and pinch, and adjust a nail's
 * length, width and place. The static helpers open the side menu's Photo dialog, answer the
 * gallery with a file, build multi-finger touch events and tap seek bars. Other helpers map nail
 * centres between the hand's picture, the adjust view, outlines and the screen. HandCameraJobsTest
 * reuses them. Each test ends by comparing where the five nails are shown, within one pixel, and
 * whether their paint is kept or reset to white.
 */
package com.selverel.nailsalon.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.*;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.selverel.libs.widget.BitmapView;
import com.selverel.nailsalon.base.data.Hand;
import com.selverel.nailsalon.base.data.NailProduct;
import com.selverel.nailsalon.base.widgets.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import java.io.*;

/** Change the hand to a model or an album photo, and adjust its nails; helpers for the camera jobs. */
@RunWith(RobolectricTestRunner.class)
public class HandPhotoJobsTest {

    @Test
    public void swipedModelBecomesTheHandAndCloseKeepsIt() throws IOException {
        MainActivity a = start(false);
        NailProduct polish = paint(a);
        Hand hand = a.mHandView.getHand();
        Bitmap before = hand.getOriginalBitmap();
        choosePhoto(a, R.string.dialog_model);
        View close = a.findViewById(R.id.select_model_close);
        // The Close button must lie fully inside the window's width to be pressable.
        assertTrue("Close on the screen", loc(close)[0] + close.getWidth() <= a.getWindow().getDecorView().getWidth());
        // A swipe 180 px to the left moves to another model; Close must then discard it.
        drag(a, 270, 200, -180, 0);
        AppHost.click(close);
        assertEquals(View.GONE, a.mSelectModelView.getVisibility());
        // The same bitmap and the same polish object remain, not just equal ones.
        assertSame(before, hand.getOriginalBitmap());
        assertSame(polish, hand.getNailAt(0).getNailProducts()[0]);

        choosePhoto(a, R.string.dialog_model);
        // The same swipe followed by Confirm must load model 3, compared pixel by pixel with its
        // asset.
        drag(a, 270, 200, -180, 0);
        AppHost.click(a.findViewById(R.id.select_model_confirm));
        Bitmap model = hand.getOriginalBitmap();
        assertTrue(model.sameAs(BitmapFactory.decodeStream(a.getAssets().open("libs/Models/model3.jpg"))));
        // A fresh Hand loaded with model 3 shows where each nail centre should be drawn.
        Hand three = new Hand();
        three.loadModel(3);
        for (int i = 0; i < 5; i++) assertAt("nail " + i, AppHost.nailCentre(three, i), shownNail(a, i));
        // A new model resets the thumb's paint to white.
        assertEquals(Color.WHITE, hand.getNailAt(0).getNailProducts()[0].color);
    }

    @Test
    public void albumPhotoUnderTheMovedOutlineBecomesTheHand() throws Exception {
        MainActivity a = start(false);
        paint(a);
        Bitmap model = a.mHandView.getHand().getOriginalBitmap();
        // Bytes that are not an image bring up the bad-photo dialog, and the positioning screen
        // stays closed.
        pick(a, "notes.jpg", "not a picture".getBytes());
        assertEquals(a.getString(R.string.dialogok_bad_photo_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertEquals(View.GONE, a.mHandPosition.getVisibility());
        // The picture is 600 x 800, taller than wide, so it is split at y = 400: green on top and
        // magenta below.
        byte[] picture = jpeg(600, 800, Color.GREEN, Color.MAGENTA);
        pick(a, "hand.jpg", picture);
        // Backing out of positioning must leave the model bitmap in place.
        AppHost.click(a.findViewById(R.id.hand_position_back_button));
        assertEquals(View.GONE, a.mHandPosition.getVisibility());
        assertSame(model, a.mHandView.getHand().getOriginalBitmap());
        pick(a, "hand.jpg", picture);
        assertEquals(View.VISIBLE, a.mHandPosition.getVisibility());
        AppHost.click(a.findViewById(R.id.hand_position_mode_button));
        AppHost.click(a.findViewById(R.id.hand_position_outline_button_closed_left));
        BitmapView photoView = (BitmapView) a.findViewById(R.id.hand_position_hand_view);
        BitmapView outline = (BitmapView) a.findViewById(R.id.hand_position_outline_overlay);
        // The outline's scale before any gesture; the pinch is measured against it.
        float fit = scale(outline);
        // pan with one finger, then pinch with two
        drag(a, 160, 200, 30, 20);
        touch(a, MotionEvent.ACTION_DOWN, 120, 200);
        // The second finger goes down with pointer index 1 encoded in the action's index bits.
        touch(a, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 120, 200, 220, 200);
        // The fingers move from 100 px apart to 80 px apart, so the outline's scale must become
        // 0.8 of fit.
        touch(a, MotionEvent.ACTION_MOVE, 130, 200, 210, 200);
        touch(a, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 130, 200, 210, 200);
        touch(a, MotionEvent.ACTION_UP, 130, 200);
        assertEquals(fit * 0.8f, scale(outline), 0.001f);
        // Outline pixels to view pixels, then through the inverse of photo-to-view, give outline
        // pixels in photo pixels.
        Matrix outlineToPhoto = new Matrix(), photoToView = new Matrix(), viewToPhoto = new Matrix();
        outline.getInnerTransformMatrix(outlineToPhoto);
        photoView.getInnerTransformMatrix(photoToView);
        photoToView.invert(viewToPhoto);
        outlineToPhoto.postConcat(viewToPhoto);

        AppHost.click(a.findViewById(R.id.hand_position_done_button));
        assertEquals(View.GONE, a.mHandPosition.getVisibility());
        finishAdjusting(a);
        Hand hand = a.mHandView.getHand();
        Bitmap photo = hand.getOriginalBitmap();
        assertEquals(600, photo.getWidth());
        // The pixels are checked in photo coordinates: (300, 200) is in the top half and (300,
        // 600) in the bottom half.
        assertNear(Color.GREEN, photo.getPixel(300, 200));
        assertNear(Color.MAGENTA, photo.getPixel(300, 600));
        assertTrue(hand.isLeftHand);
        for (int i = 0; i < 5; i++) {
            // Each nail centre from the closed-left outline, mapped into photo pixels, must be
            // where the main screen draws that nail.
            float[] p = outlineNail(HandPositionView.HandOutline.closedLeft.outlineToNailPos, i, hand);
            outlineToPhoto.mapPoints(p);
            assertAt("nail " + i, p, shownNail(a, i));
        }
        assertEquals(Color.WHITE, hand.getNailAt(0).getNailProducts()[0].color);
    }

    @Test
    public void adjustedNailsMoveAndResizeAndKeepTheirPaint() {
        MainActivity a = start(false);
        NailProduct polish = paint(a);
        float[][] before = new float[5][];
        // Positions of all five nails before adjusting, to compare with afterwards.
        for (int i = 0; i < 5; i++) before[i] = shownNail(a, i);
        choosePhoto(a, R.string.dialog_adjust);
        assertEquals(View.VISIBLE, a.mAdjustView.getVisibility());
        AddonView nails = (AddonView) a.findViewById(R.id.adjust_addon_view);
        // Gives the adjust view time to centre on the first nail before centredNail is read.
        AppHost.idle(300);
        assertEquals(0, centredNail(nails));
        assertEquals(1, press(a, R.id.adjust_next_button, nails));
        assertEquals(0, press(a, R.id.adjust_back_button, nails));
        // These taps set only the thumb; the assertions expect a length near 1.4 and a width near
        // 0.6.
        tapBar(a, R.id.adjust_length_seekbar, 0.75f);
        tapBar(a, R.id.adjust_width_seekbar, 0.25f);
        float[] c = nailOnScreen(nails, 0);
        // Drags the thumb by (24, -16) screen pixels, starting from its centre on the screen.
        drag(a, c[0], c[1], 24, -16);
        // Dividing a screen move by the adjust view's scale gives the move on the hand's picture;
        // at s = 2, (24, -16) becomes (12, -8).
        float s = scale(nails);
        finishAdjusting(a);

        Hand hand = a.mHandView.getHand();
        assertEquals(1.4f, hand.getNailAt(0).getLength(), 0.02f);
        assertEquals(0.6f, hand.getNailAt(0).getWidth(), 0.02f);
        assertAt("thumb", new float[] {before[0][0] + 24 / s, before[0][1] - 16 / s}, shownNail(a, 0));
        // Nails 1 to 4 must stay where they were, at the default length of 1.
        for (int i = 1; i < 5; i++) {
            assertAt("nail " + i, before[i], shownNail(a, i));
            assertEquals(1f, hand.getNailAt(i).getLength(), 0.01f);
        }
        for (int i = 0; i < 5; i++) assertSame(polish, hand.getNailAt(i).getNailProducts()[0]);
    }

    /**
     * The camera info must be added before the activity starts: id 0, facing back, turned 90
     * degrees. skipTutorial keeps the first-run tutorial and popups out of the way.
     */
    static MainActivity start(boolean backCamera) {
        if (backCamera) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(0, info);
        }
        AppHost.skipTutorial();
        return AppHost.start().get();
    }

    /** Lets time pass, scrolling the view as its draws would (the side pane settles there). */
    static void frames(View view, int millis) {
        // Steps in 16 ms frames and calls computeScroll after each, as a draw pass would, so the
        // sliding pane's scroll moves on.
        for (int t = 0; t < millis; t += 16) {
            AppHost.idle(16);
            view.computeScroll();
        }
    }

    /** Side menu, Photo, then the dialog's item with the given label. */
    static void choosePhoto(MainActivity a, int label) {
        AppHost.click(a.mSideMenuButton);
        // Waits 800 ms so that the pane finishes opening before the assertion.
        frames(a.mSlidingPaneLayout, 800);
        assertTrue(a.mSlidingPaneLayout.isOpen());
        // The submenu's first child is taken to be Photo, and its dialog's items are then searched
        // by label text.
        AppHost.click(((ViewGroup) a.findViewById(R.id.side_function_submenu)).getChildAt(0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        int i = 0;
        while (!a.getString(label).equals(items.getItem(i).toString())) i++;
        shadowOf(dialog).clickOnItem(i);
        // Lets the pane settle again after the dialog item is chosen.
        frames(a.mSlidingPaneLayout, 800);
    }

    /** Side menu, Photo, Album, and the gallery answers with a file of the given content. */
    static void pick(MainActivity a, String name, byte[] content) throws IOException {
        choosePhoto(a, R.string.dialog_album);
        IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The album item must start a GET_CONTENT request, and that same intent is answered with a
        // file Uri.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File file = new File(a.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        AppHost.idle(100);
    }

    /** Clicks the first polish that isn't locked. */
    static NailProduct paint(MainActivity a) {
        // The loop has no bound, so the colour content must hold an unlocked polish. The click
        // goes to the button's first child.
        for (int i = 0; ; i++) {
            AddonImageButton button = (AddonImageButton) a.mColorNailContent.getChildAt(i);
            NailProduct product = (NailProduct) button.getTag();
            if (!product.isLocked) {
                AppHost.click(button.getChildAt(0));
                return product;
            }
        }
    }

    /** Fingers as (x, y) pairs in screen pixels. */
    static void touch(MainActivity a, int action, float... xy) {
        // The pointer ids run 0 to n - 1 in the order the pairs are given.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            (ids[i] = new MotionEvent.PointerProperties()).id = i;
            (at[i] = new MotionEvent.PointerCoords()).x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // downTime and eventTime are both now, with precision 1 and a touchscreen source. The
        // event goes to the decor view so that normal view routing delivers it.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        AppHost.idle(16);
    }

    /** One finger from (x, y) on by (dx, dy), in screen pixels. */
    static void drag(MainActivity a, float x, float y, float dx, float dy) {
        touch(a, MotionEvent.ACTION_DOWN, x, y);
        // Four equal moves, then the up at the end point; dx = -180 moves 45 px to the left each
        // step.
        for (int i = 1; i <= 4; i++) touch(a, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
        touch(a, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Taps a labelled seek bar at the given fraction of its track. */
    static void tapBar(MainActivity a, int id, float fraction) {
        SeekBar bar = find((ViewGroup) a.findViewById(id), SeekBar.class);
        float[] at = loc(bar);
        // The padding is left out of the track; a fraction of 0.5 lands midway between the inner
        // edges.
        float x = at[0] + bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        touch(a, MotionEvent.ACTION_DOWN, x, at[1] + bar.getHeight() / 2f);
        touch(a, MotionEvent.ACTION_UP, x, at[1] + bar.getHeight() / 2f);
    }

    /** Presses an adjust view button; the nail it then centres on. */
    static int press(MainActivity a, int id, AddonView nails) {
        AppHost.click(a.findViewById(id));
        AppHost.idle(300);
        return centredNail(nails);
    }

    /** Next until the adjust view closes. */
    static void finishAdjusting(MainActivity a) {
        AddonView nails = (AddonView) a.findViewById(R.id.adjust_addon_view);
        // Presses Next at most five times, once per nail. The view must end INVISIBLE, not GONE.
        for (int i = 0; i < 5 && a.mAdjustView.getVisibility() == View.VISIBLE; i++) press(a, R.id.adjust_next_button, nails);
        assertEquals(View.INVISIBLE, a.mAdjustView.getVisibility());
    }

    /**
     * Depth-first search in child order that returns the first match, or null if none is found.
     */
    static <T extends View> T find(ViewGroup group, Class<T> type) {
        T found = null;
        for (int i = 0; i < group.getChildCount() && found == null; i++) {
            View child = group.getChildAt(i);
            found = type.isInstance(child) ? type.cast(child) : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
        }
        return found;
    }

    static float[] loc(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new float[] {at[0], at[1]};
    }

    static float scale(BitmapView view) {
        Matrix m = new Matrix();
        view.getInnerTransformMatrix(m);
        // For a uniform scale s this gives s, the size one picture pixel takes in the view.
        return m.mapRadius(1f);
    }

    /** Where the main screen draws nail i on the hand's picture. */
    static float[] shownNail(MainActivity a, int i) {
        // The first AddonView inside the hand view; the point is in the hand picture's
        // coordinates.
        return centre(find(a.mHandView, AddonView.class), i);
    }

    static float[] centre(AddonView nails, int i) {
        RectF box = new RectF();
        nails.getItemDisplay().getItem(i).getBoundingRect(box);
        return new float[] {box.centerX(), box.centerY()};
    }

    /** Where the adjust view shows nail i on the screen. */
    static float[] nailOnScreen(AddonView nails, int i) {
        // The item centre goes through the view's inner transform, then through the view's
        // location on the screen.
        float[] p = centre(nails, i), at = loc(nails);
        Matrix m = new Matrix();
        nails.getInnerTransformMatrix(m);
        m.postTranslate(at[0], at[1]);
        m.mapPoints(p);
        return p;
    }

    /** The nail nearest the middle of the adjust view. */
    static int centredNail(AddonView nails) {
        float[] at = loc(nails), d = new float[5];
        int best = 0;
        for (int i = 0; i < 5; i++) {
            float[] p = nailOnScreen(nails, i);
            // Distance from the view's middle, summed over x and y. Ties keep the lower index,
            // because the comparison is strict.
            d[i] = Math.abs(p[0] - at[0] - nails.getWidth() / 2f) + Math.abs(p[1] - at[1] - nails.getHeight() / 2f);
            if (d[i] < d[best]) best = i;
        }
        return best;
    }

    /** The centre of the outline's nail i, in outline pixels. */
    static float[] outlineNail(Matrix[] outline, int i, Hand hand) {
        // The thumb (i = 0) uses its own bitmap size; its centre is mapped by that nail's outline
        // matrix.
        int[] size = i == 0 ? hand.getThumbBitmapSize() : hand.getNailBitmapSize();
        float[] p = {size[0] / 2f, size[1] / 2f};
        outline[i].mapPoints(p);
        return p;
    }

    /** A picture in two halves across its longer side. */
    static byte[] jpeg(int width, int height, int first, int second) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(first);
        Paint paint = new Paint();
        paint.setColor(second);
        // Covers the second half: for 600 x 800 the rectangle is (0, 400)-(600, 800), and for 800
        // x 600 it is (400, 0)-(800, 600).
        new Canvas(picture).drawRect(width > height ? width / 2f : 0, width > height ? 0 : height / 2f, width, height, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 95 is lossy, which is why colours are compared with assertNear.
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    static void assertNear(int expected, int actual) {
        // Compares blue, green and red (shifts 0, 8 and 16) within 8 each, leaves alpha out, and
        // shows the actual colour in hex on failure.
        for (int shift = 0; shift < 24; shift += 8)
            assertEquals(Integer.toHexString(actual), expected >> shift & 0xff, actual >> shift & 0xff, 8);
    }

    static void assertAt(String what, float[] expected, float[] actual) {
        // Positions match within one pixel on each axis.
        assertEquals(what + " x", expected[0], actual[0], 1f);
        assertEquals(what + " y", expected[1], actual[1], 1f);
    }
}
