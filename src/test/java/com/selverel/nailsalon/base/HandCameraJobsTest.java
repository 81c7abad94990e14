/*
 * Robolectric tests of taking the hand photo with the camera, using HandPhotoJobsTest's helpers
 * through a static import. start(true) registers a back camera turned 90 degrees, and CameraDevice
 * answers takePicture with the bytes a test sets, or with no data when none are set. One test
 * takes a picture under an open-left outline after a 3-2-1 countdown. It checks that the landscape
 * picture becomes an upright hand with its nails under the outline and their paint reset. The
 * other test checks that the camera closes on its own back button, on the device's Back and on an
 * empty picture, and that none of these changes the hand.
 */
package com.selverel.nailsalon.base;

import static com.selverel.nailsalon.base.HandPhotoJobsTest.*;
import static org.junit.Assert.*;

import android.graphics.*;
import android.view.View;
import android.widget.TextView;

import com.selverel.libs.widget.BitmapView;
import com.selverel.nailsalon.base.data.Hand;
import com.selverel.nailsalon.base.widgets.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** A hand photo with the camera (a device with a back camera). */
@RunWith(RobolectricTestRunner.class)
public class HandCameraJobsTest {

    /**
     * Both the shadow's camera info and CameraDevice's fields are static, so clearing them keeps a
     * later test from seeing this test's camera or picture.
     */
    @After
    public void forgetCameras() {
        ShadowCamera.clearCameraInfo();
        CameraDevice.reset();
    }

    @Test
    public void cameraPhotoUnderTheChosenOutlineBecomesTheHand() throws Exception {
        MainActivity a = start(true);
        paint(a);
        choosePhoto(a, R.string.dialog_camera);
        HandCamera camera = a.mHandCamera;
        assertEquals(View.VISIBLE, camera.getVisibility());
        AppHost.click(a.findViewById(R.id.hand_camera_mode_button));
        AppHost.click(a.findViewById(R.id.hand_outline_button_open_left));
        // The preview's screen corner and size later scale screen points into picture pixels.
        View preview = find(camera, CameraPreview.class);
        float[] corner = loc(preview);
        BitmapView outline = (BitmapView) a.findViewById(R.id.hand_outline_overlay);
        // Outline bitmap to view through its inner transform, then to the screen through the
        // view's location.
        Matrix outlineToScreen = new Matrix();
        outline.getInnerTransformMatrix(outlineToScreen);
        outlineToScreen.postTranslate(loc(outline)[0], loc(outline)[1]);
        // The picture is 800 x 600 with width greater than height, so it is split at x = 400: red
        // on the left and blue on the right.
        CameraDevice.picture = jpeg(800, 600, Color.RED, Color.BLUE);

        TextView count = (TextView) a.findViewById(R.id.hand_camera_countdown);
        AppHost.click(a.findViewById(R.id.hand_camera_capture_button));
        String seen = "";
        // Polls every 250 ms for 3.5 s. A shown text is appended only when the text so far does
        // not already end with it, and an empty text always matches. So "3", "3", "2", "", "1"
        // builds up "321". The camera must stay visible throughout.
        for (int t = 0; t < 3500; t += 250, AppHost.idle(250)) {
            assertEquals(View.VISIBLE, camera.getVisibility());
            String shown = count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
            if (!seen.endsWith(shown)) seen += shown;
        }
        assertTrue(seen, seen.contains("321"));
        // 4.25 s after the capture button the camera has closed.
        AppHost.idle(750);
        assertEquals(View.GONE, camera.getVisibility());
        finishAdjusting(a);

        Hand hand = a.mHandView.getHand();
        Bitmap photo = hand.getOriginalBitmap();
        // The 800 x 600 picture comes back 600 x 800: its red left half is now on top and its blue
        // right half is at the bottom.
        assertEquals(600, photo.getWidth());
        assertEquals(800, photo.getHeight());
        assertNear(Color.RED, photo.getPixel(300, 200));
        assertNear(Color.BLUE, photo.getPixel(300, 600));
        assertTrue(hand.isLeftHand);
        for (int i = 0; i < 5; i++) {
            // The outline's nail centre is mapped to the screen, then taken relative to the
            // preview and scaled to the 600 x 800 picture; a point at the preview's centre lands
            // at (300, 400).
            float[] p = outlineNail(HandCamera.HandOutline.openLeft.outlineToNailPos, i, hand);
            outlineToScreen.mapPoints(p);
            float[] picture = {(p[0] - corner[0]) * 600 / preview.getWidth(), (p[1] - corner[1]) * 800 / preview.getHeight()};
            assertAt("nail " + i, picture, shownNail(a, i));
        }
        // The polish painted earlier does not survive the new photo; the thumb's first product is
        // white.
        assertEquals(Color.WHITE, hand.getNailAt(0).getNailProducts()[0].color);
    }

    @Test
    public void cameraClosesOnBackAndOnAFailedCaptureOnly() {
        MainActivity a = start(true);
        // Kept so that the failed capture can be checked to leave the very same bitmap in the
        // hand.
        Bitmap model = a.mHandView.getHand().getOriginalBitmap();
        choosePhoto(a, R.string.dialog_camera);
        AppHost.click(a.findViewById(R.id.hand_camera_back_button));
        assertEquals(View.GONE, a.mHandCamera.getVisibility());
        assertFalse(a.mSlidingPaneLayout.isPaneLocked());

        // the device's Back during the countdown, then the camera again at once
        choosePhoto(a, R.string.dialog_camera);
        AppHost.click(a.findViewById(R.id.hand_camera_capture_button));
        // Presses the device's Back one second into the countdown.
        AppHost.idle(1000);
        a.onBackPressed();
        assertEquals(View.GONE, a.mHandCamera.getVisibility());
        choosePhoto(a, R.string.dialog_camera);
        // 3.5 s after reopening, the camera is still open with no countdown shown, so the
        // cancelled countdown did not carry on.
        AppHost.idle(3500);
        assertEquals(View.VISIBLE, a.mHandCamera.getVisibility());
        assertNotEquals(View.VISIBLE, a.findViewById(R.id.hand_camera_countdown).getVisibility());

        // the host's camera hands back an empty picture
        AppHost.click(a.findViewById(R.id.hand_camera_capture_button));
        // With no picture set, CameraDevice answers as the host camera does, with no data. The
        // camera then closes, the adjust view does not open and the hand keeps its bitmap.
        AppHost.idle(4500);
        assertEquals(View.GONE, a.mHandCamera.getVisibility());
        assertNotEquals(View.VISIBLE, a.mAdjustView.getVisibility());
        assertSame(model, a.mHandView.getHand().getOriginalBitmap());
    }
}
