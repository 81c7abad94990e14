// Stand-in for GreenDroid's AsyncImageView (greendroid.widget.AsyncImageView), which is not
// available here: an ImageView that downloads the image of setUrl on a background thread and
// shows it on the UI thread. No cache.
package greendroid.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class AsyncImageView extends ImageView {
    static final String TAG = "AsyncImageView";
    static final int TIMEOUT_MS = 15000;

    private volatile String mUrl;

    public AsyncImageView(Context context) {
        super(context);
    }

    /** Clears the image and loads the one at {@code url}; a later call wins over a pending one. */
    public void setUrl(final String url) {
        mUrl = url;
        setImageDrawable(null);
        if (url == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                if (bitmap == null) return;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(mUrl)) setImageBitmap(bitmap);
                    }
                });
            }
        }, TAG).start();
    }

    static Bitmap download(String url) {
        InputStream in = null;
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            in = connection.getInputStream();
            return BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not load " + url + ": " + e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
