package com.selverel.libs.social;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.selverel.utils.FilePaths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Shares one image, asked from the delegate once per resetSaves() and kept in a JPEG file (the
 * app's external pictures dir, else its cache dir), through ordinary intents with a file Uri.
 */
public class ImageSharer {

    static final String TAG = ImageSharer.class.getSimpleName();
    static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    static final String TWITTER_PACKAGE = "com.twitter.android";
    static final String IMAGE_TYPE = "image/jpeg";

    public interface Delegate {
        Bitmap getShareBitmap(ImageSharer caller);

        ArrayList<Bitmap> getShareBitmaps(ImageSharer caller);
    }

    final String mAppName;
    final Activity mActivity;
    final Delegate mDelegate;
    File mImageFile;

    public ImageSharer(String appName, Activity activity, Delegate delegate) {
        mAppName = appName;
        mActivity = activity;
        mDelegate = delegate;
    }

    /** Forgets the saved image, so the next share asks the delegate again. */
    public void resetSaves() {
        if (mImageFile != null) {
            mImageFile.delete();
            mImageFile = null;
        }
    }

    /** The image file, made from the delegate's bitmap if there is none since the last reset. */
    File getImageFile() {
        if (mImageFile != null && mImageFile.isFile()) {
            return mImageFile;
        }
        Bitmap bmp = mDelegate.getShareBitmap(this);
        if (bmp == null) {
            ArrayList<Bitmap> list = mDelegate.getShareBitmaps(this);
            if (list != null && !list.isEmpty()) {
                bmp = list.get(0);
            }
        }
        if (bmp == null) {
            Log.e(TAG, "no bitmap to share");
            return null;
        }
        File dir = FilePaths.getPicturesDirectory(mActivity.getApplicationContext());
        File file = new File(dir, fileBaseName() + "_share.jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new IOException("compress failed");
            }
            out.close();
            out = null;
            mImageFile = file;
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file + ": " + e);
            file.delete();
        } finally {
            IOUtils.closeQuietly(out);
        }
        return mImageFile;
    }

    String fileBaseName() {
        String name = mAppName == null ? "" : mAppName.replaceAll("[^A-Za-z0-9]", "");
        return name.length() == 0 ? "image" : name;
    }

    Intent imageIntent(String type) {
        File file = getImageFile();
        if (file == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /** Starts the intent, through the system chooser if asked. */
    void launch(Intent intent, boolean chooser) {
        if (intent == null) {
            return;
        }
        try {
            mActivity.startActivity(chooser ? Intent.createChooser(intent, mAppName) : intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "cannot share: " + e);
        }
    }

    /** The image to the Facebook app. */
    public void facebook() {
        Intent intent = imageIntent(IMAGE_TYPE);
        if (intent != null) {
            intent.setPackage(FACEBOOK_PACKAGE);
        }
        launch(intent, false);
    }

    /** The image and message to the Twitter app. */
    public void twitter(String message) {
        Intent intent = imageIntent(IMAGE_TYPE);
        if (intent != null) {
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.setPackage(TWITTER_PACKAGE);
        }
        launch(intent, false);
    }

    /** The image as an attachment with subject and body, through a chooser of mail apps. */
    public void email(String subject, String body) {
        Intent intent = imageIntent("message/rfc822");
        if (intent != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        launch(intent, true);
    }

    /** Stores the image in the device's pictures (MediaStore, else a scanned file). */
    public void save() {
        File file = getImageFile();
        if (file == null) {
            return;
        }
        String title = fileBaseName() + "_" + System.currentTimeMillis();
        String url = null;
        try {
            url = MediaStore.Images.Media.insertImage(mActivity.getContentResolver(),
                    file.getAbsolutePath(), title, mAppName);
        } catch (Exception e) {
            Log.w(TAG, "MediaStore insert failed: " + e);
        }
        if (url != null) {
            Log.d(TAG, "saved to " + url);
            return;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), fileBaseName());
        File copy = new File(dir, title + ".jpg");
        try {
            FileUtils.copyFile(file, copy);
            MediaScannerConnection.scanFile(mActivity.getApplicationContext(),
                    new String[] {copy.getAbsolutePath()}, new String[] {IMAGE_TYPE}, null);
            Log.d(TAG, "saved to " + copy);
        } catch (IOException e) {
            Log.e(TAG, "cannot save " + copy + ": " + e);
        }
    }

    /** The image through the system chooser; texts, if any, go in as the message lines. */
    public void share(CharSequence[] texts) {
        Intent intent = imageIntent(IMAGE_TYPE);
        if (intent != null && texts != null && texts.length > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", texts));
        }
        launch(intent, true);
    }
}
