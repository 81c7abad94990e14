package com.selverel.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Picks an image from the gallery for a result and turns the picked item into a path that can be
 * decoded: a local file, or the URL itself for remote items.
 *
 * Request codes are {@code 0x5000 + (requester class name hash & 0xFFF)}: one per requester class,
 * the same after the activity is recreated, within 16 bits, and apart from the camera helper's
 * {@code 0x4000 + ...} codes.
 */
public class GalleryUtils {
    static final String TAG = GalleryUtils.class.getSimpleName();
    static final int REQUEST_CODE_BASE = 0x5000;

    public interface OnFileObtainedListener {
        /** The picked image's path or URL, or null when there is no usable file. */
        void OnFileObtained(String path);
    }

    private final WeakReference<Activity> mActivityRef;

    /** A resolver for results of {@code requester}'s picks; the activity may be null. */
    public GalleryUtils(Activity activity, Object requester) {
        mActivityRef = new WeakReference<Activity>(activity);
    }

    public static int getRequestCode(Activity activity, Object requester) {
        int hash = requester == null ? 0 : requester.getClass().getName().hashCode();
        return REQUEST_CODE_BASE + (hash & 0xFFF);
    }

    /** Starts the gallery picker for a result; does nothing without an activity. */
    public static void startGalleryIntent(Activity activity, Object requester) {
        if (activity == null) {
            Log.e(TAG, "No activity to start the gallery from");
            return;
        }
        int requestCode = getRequestCode(activity, requester);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            pick.setType("image/*");
            try {
                activity.startActivityForResult(pick, requestCode);
            } catch (ActivityNotFoundException e2) {
                Log.e(TAG, "No gallery app", e2);
            }
        }
    }

    /**
     * Resolves the picked item and reports it to the listener on the main thread: file and remote
     * items and media with a readable file at once, other content after it was copied to a cache
     * file on a background thread.
     */
    public void start(int requestCode, int resultCode, Intent data, final OnFileObtainedListener listener) {
        final Uri uri = data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || uri == null) {
            listener.OnFileObtained(null);
            return;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            listener.OnFileObtained(uri.getPath());
            return;
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) && !ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            listener.OnFileObtained(uri.toString()); // http, https, ftp: decoded from the network
            return;
        }
        final Context context = getContext();
        if (context == null) {
            listener.OnFileObtained(null);
            return;
        }
        String path = queryDataColumn(context, uri);
        if (path != null) {
            listener.OnFileObtained(path);
            return;
        }
        final File target = new File(context.getCacheDir(), "gallery_" + Integer.toHexString(requestCode));
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String copied = copyToFile(context, uri, target);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.OnFileObtained(copied);
                    }
                });
            }
        }, TAG).start();
    }

    private Context getContext() {
        Activity activity = mActivityRef.get();
        return activity != null ? activity : AppKeys.getContext();
    }

    /** The media's file path if the provider gives one that can be read, else null. */
    private static String queryDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                String path = column < 0 ? null : cursor.getString(column);
                if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "No data column for " + uri, e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    private static String copyToFile(Context context, Uri uri, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            out = new FileOutputStream(target);
            IOUtils.copy(in, out);
            out.close();
            return target.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not copy " + uri, e);
            target.delete();
            return null;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}
