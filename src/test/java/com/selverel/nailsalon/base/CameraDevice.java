package com.selverel.nailsalon.base;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stands in for the camera device only (registered in robolectric.properties): answers takePicture
 * with the JPEG bytes a test gives, or with a JPEG of the test's scene at the picture size the app
 * asked for, its sensor turned 90 degrees to the view (as a back camera). Otherwise it answers as
 * the host does, with no data.
 */
@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {

    /** What the camera looks at, upright as the user sees it: the colour at (x, y) of a w x h view. */
    interface Scene {
        int colourAt(int x, int y, int w, int h);
    }

    static Scene scene;
    static byte[] picture;
    static byte[] answered;

    static void reset() {
        scene = null;
        picture = null;
        answered = null;
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (scene == null && picture == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        answered = picture;
        if (scene != null) {
            Camera.Size size = getParameters().getPictureSize();
            int w = size.width, h = size.height;
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) px[y * w + x] = scene.colourAt(h - 1 - y, x, h, w);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
            answered = out.toByteArray();
        }
        jpeg.onPictureTaken(answered, null);
    }
}
