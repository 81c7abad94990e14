/*
 * Runs a blocking JSON GET whose status is checked before the stream is read, so error bodies are
 * never read and the connection is released however the call ends.
 */
package com.selverel.libs.modipage;

import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Network helpers for the suggested-apps page. */
public class ModiPage {

    static final String TAG = ModiPage.class.getSimpleName();

    /** Blocking HTTP GET: the body as a UTF-8 String, or null on any failure or non-2xx reply. */
    public static String downloadJSONString(String url) {
        if (url == null) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            // A URL that is not http or https yields another connection type, so this cast throws
            // ClassCastException, which the catch below turns into null.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Accept", "application/json");
            // Connects and sends the request; a 404 or 500 returns null here before any body is
            // read.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                Log.e(TAG, "GET " + url + " answered " + code);
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return IOUtils.toString(in, "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException | ClassCastException e) {
            Log.e(TAG, "GET " + url + " failed: " + e);
            return null;
        } finally {
            // Runs after every return above, including the early non-2xx one.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
