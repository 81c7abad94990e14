package com.selverel.libs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.nailsalon.base.utils.MemoryManager;
import com.selverel.utils.AppKeys;
import com.selverel.utils.FilePaths;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Takes a photo with the system camera into a file chosen per requester class (so a new helper
 * for the same requester finds it after the activity was recreated) and decodes picked images.
 */
public class PhoneCameraHelper {

    static final String TAG = PhoneCameraHelper.class.getSimpleName();
    static final int REQUEST_CODE_BASE = 0x4000;

    final Object mRequester;

    public PhoneCameraHelper(Object requester) {
        mRequester = requester;
    }

    /** 0x4000 + the low 12 bits of the hash of the requester's class name. */
    public static int getRequestCode(Object requester) {
        return RequestCodes.claim(REQUEST_CODE_BASE, requester);
    }

    /** The photo file of this requester class, in the external pictures dir, else a cache dir. */
    File getPhotoFile(Context context) {
        if (context == null) {
            context = AppKeys.getContext();
        }
        File dir = FilePaths.getPicturesDirectory(context.getApplicationContext());
        String owner = mRequester == null ? "photo" : mRequester.getClass().getSimpleName();
        return new File(dir, "camera_" + owner + ".jpg");
    }

    /** Launches the camera for a result; true only if an app took the intent. */
    public boolean takePhoto(Activity activity) {
        if (activity == null) {
            return false;
        }
        File file = getPhotoFile(activity);
        file.delete();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            Log.e(TAG, "no camera app");
            return false;
        }
        try {
            activity.startActivityForResult(intent, getRequestCode(mRequester));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e(TAG, "cannot start the camera: " + e);
            return false;
        }
    }

    /**
     * The photo taken for this requester, decoded within MemoryManager's photo budget (or the
     * thumbnail a camera app returned instead of writing the file); null on failure.
     */
    public Bitmap getBitmap(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != getRequestCode(mRequester) || resultCode != Activity.RESULT_OK) {
            return null;
        }
        File file = getPhotoFile(activity);
        try {
            if (file.length() > 0) {
                Bitmap bmp = decodeFileForIP(file.getAbsolutePath(),
                        MemoryManager.getPixelCountForPhoto());
                file.delete();
                return bmp;
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot decode " + file + ": " + e);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "out of memory decoding " + file);
            return null;
        }
        Object thumb = (data == null || data.getExtras() == null) ? null : data.getExtras().get("data");
        return (thumb instanceof Bitmap) ? (Bitmap) thumb : null;
    }

    /**
     * Decodes a local path (or file:// or content:// Uri) or an http, https or ftp URL (downloaded
     * to a temporary file) within the pixel budget (BitmapUtils' pixel rule), turned upright per
     * its EXIF orientation. Never returns null.
     */
    public static Bitmap decodeFileForIP(String path, int maxPixels) throws IOException {
        if (path == null) {
            throw new FileNotFoundException("null path");
        }
        String lower = path.toLowerCase();
        File temp = null;
        try {
            String local = path;
            if (lower.startsWith("http://") || lower.startsWith("https://")
                    || lower.startsWith("ftp://")) {
                URLConnection conn = new URL(path).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                temp = copyToTemp(conn.getInputStream());
                local = temp.getAbsolutePath();
            } else if (lower.startsWith("content://")) {
                InputStream in = AppKeys.getContext().getContentResolver()
                        .openInputStream(Uri.parse(path));
                if (in == null) {
                    throw new FileNotFoundException(path);
                }
                temp = copyToTemp(in);
                local = temp.getAbsolutePath();
            } else if (lower.startsWith("file://")) {
                local = Uri.parse(path).getPath();
            }
            Bitmap bmp = BitmapUtils.decode(local, Bitmap.Config.ARGB_8888, true, maxPixels);
            return rotateUpright(bmp, local);
        } finally {
            if (temp != null) {
                temp.delete();
            }
        }
    }

    static File copyToTemp(InputStream in) throws IOException {
        File temp = File.createTempFile("download", ".img", AppKeys.getContext().getCacheDir());
        try {
            FileUtils.copyInputStreamToFile(in, temp);
            return temp;
        } catch (IOException e) {
            temp.delete();
            throw e;
        }
    }

    static Bitmap rotateUpright(Bitmap bmp, String path) {
        int degrees;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        } catch (IOException | RuntimeException e) {
            degrees = 0;
        }
        if (degrees == 0) {
            return bmp;
        }
        Matrix m = new Matrix();
        m.setRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        if (rotated != bmp) {
            bmp.recycle();
        }
        return rotated.isMutable() ? rotated : rotated.copy(Bitmap.Config.ARGB_8888, true);
    }
}
