package com.selverel.libs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.selverel.utils.AppKeys;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static bitmap helpers.
 *
 * Paths: "asset://libs/x.png" is the app asset "libs/x.png"; anything else is a file path. PNG and
 * JPEG go through BitmapFactory, ".svg" through androidsvg.
 *
 * Pixel rule (maxPixels): -1 (or 0) is no limit; another negative -n decodes at a sample scale of n,
 * i.e. exactly (width / n) x (height / n) pixels (integer division, at least 1); a positive value is
 * a pixel budget, met with the smallest integer sample scale n for which (width / n) * (height / n)
 * fits (see getSampleScale). Decoding with -getSampleScale(path, budget) and with the budget itself
 * gives the same bitmap.
 */
public class BitmapUtils {

    static final String TAG = BitmapUtils.class.getSimpleName();
    static final String ASSET_PREFIX = "asset://";

    /** Opens a path: an "asset://" path through the application's AssetManager, else a file. */
    static InputStream open(String path) throws IOException {
        if (path == null) {
            throw new IOException("null path");
        }
        if (path.startsWith(ASSET_PREFIX)) {
            return AppKeys.getContext().getAssets().open(path.substring(ASSET_PREFIX.length()));
        }
        return new BufferedInputStream(new FileInputStream(path));
    }

    static boolean isSvg(String path) {
        return path != null && path.toLowerCase().endsWith(".svg");
    }

    static SVG loadSvg(String path) throws IOException {
        InputStream in = open(path);
        try {
            return SVG.getFromInputStream(in);
        } catch (SVGParseException e) {
            throw new IOException("bad svg " + path, e);
        } finally {
            in.close();
        }
    }

    /** Document size of an svg: its width/height, else its viewBox, else 0. */
    static int[] svgSize(SVG svg) {
        float w = svg.getDocumentWidth();
        float h = svg.getDocumentHeight();
        RectF box = svg.getDocumentViewBox();
        if ((w <= 0 || h <= 0) && box != null) {
            w = box.width();
            h = box.height();
        }
        return new int[] {Math.max(0, Math.round(w)), Math.max(0, Math.round(h))};
    }

    /** Bounds-only decode (outWidth/outHeight, and outMimeType for bitmaps), or null on failure. */
    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        try {
            if (isSvg(path)) {
                int[] size = svgSize(loadSvg(path));
                opts.outWidth = size[0];
                opts.outHeight = size[1];
                opts.outMimeType = "image/svg+xml";
            } else {
                opts.inJustDecodeBounds = true;
                InputStream in = open(path);
                try {
                    BitmapFactory.decodeStream(in, null, opts);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "decodeBounds failed for " + path + ": " + e);
            return null;
        }
        return (opts.outWidth > 0 && opts.outHeight > 0) ? opts : null;
    }

    /** The sample scale n (>= 1) that the pixel rule gives for an image of width x height. */
    public static int getSampleScale(int width, int height, int maxPixels) {
        if (maxPixels < -1) {
            return -maxPixels;
        }
        if (maxPixels <= 0 || width <= 0 || height <= 0) {
            return 1;
        }
        // start near sqrt(area / budget) and step up until the integer-divided size fits
        int n = Math.max(1, (int) Math.sqrt((double) width * height / maxPixels));
        while (n > 1 && (long) (width / (n - 1)) * (height / (n - 1)) <= maxPixels) {
            n--;
        }
        while ((long) Math.max(1, width / n) * Math.max(1, height / n) > maxPixels
                && (width / n > 1 || height / n > 1)) {
            n++;
        }
        return n;
    }

    /** Smallest integer sample scale n with (w / n) * (h / n) <= maxPixels; 1 if no limit. */
    public static int getSampleScale(String path, int maxPixels) throws IOException {
        BitmapFactory.Options opts = decodeBounds(path);
        if (opts == null) {
            throw new IOException("cannot read " + path);
        }
        return getSampleScale(opts.outWidth, opts.outHeight, maxPixels);
    }

    /** Decodes per the path and pixel rules. Never returns null: failures throw IOException. */
    public static Bitmap decode(String path, Bitmap.Config config, boolean mutable, int maxPixels)
            throws IOException {
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        if (isSvg(path)) {
            return renderSvg(path, loadSvg(path), config, maxPixels);
        }
        BitmapFactory.Options opts = decodeBounds(path);
        if (opts == null) {
            // throws FileNotFoundException for a missing file
            open(path).close();
            throw new IOException("cannot decode " + path);
        }
        int n = getSampleScale(opts.outWidth, opts.outHeight, maxPixels);
        int targetW = Math.max(1, opts.outWidth / n);
        int targetH = Math.max(1, opts.outHeight / n);

        BitmapFactory.Options dec = new BitmapFactory.Options();
        dec.inSampleSize = n;
        dec.inPreferredConfig = config;
        dec.inMutable = mutable;
        Bitmap bmp;
        InputStream in = open(path);
        try {
            bmp = BitmapFactory.decodeStream(in, null, dec);
        } finally {
            in.close();
        }
        if (bmp == null) {
            throw new IOException("cannot decode " + path);
        }
        // decoders may round the sample size (to a power of two, or up for JPEG); fix the size
        // so the same arguments always give width / n by height / n
        if (bmp.getWidth() != targetW || bmp.getHeight() != targetH || bmp.getConfig() != config) {
            Bitmap fixed = resize(bmp, targetW, targetH, config);
            bmp.recycle();
            bmp = fixed;
        } else if (mutable && !bmp.isMutable()) {
            Bitmap copy = bmp.copy(config, true);
            bmp.recycle();
            bmp = copy;
        }
        return bmp;
    }

    public static Bitmap decode(File file, Bitmap.Config config, boolean mutable, int maxPixels)
            throws IOException {
        return decode(file.getAbsolutePath(), config, mutable, maxPixels);
    }

    static Bitmap renderSvg(String path, SVG svg, Bitmap.Config config, int maxPixels)
            throws IOException {
        int[] size = svgSize(svg);
        if (size[0] <= 0 || size[1] <= 0) {
            throw new IOException("svg without size: " + path);
        }
        int n = getSampleScale(size[0], size[1], maxPixels);
        int w = Math.max(1, size[0] / n);
        int h = Math.max(1, size[1] / n);
        if (svg.getDocumentViewBox() == null) {
            svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
        }
        try {
            // the root element fills the viewport (its own width/height would be kept otherwise)
            svg.setDocumentWidth("100%");
            svg.setDocumentHeight("100%");
        } catch (SVGParseException e) {
            throw new IOException(e);
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, config);
        svg.renderToCanvas(new Canvas(bmp), new RectF(0, 0, w, h));
        return bmp;
    }

    /** Full-size ARGB_8888 decode, or null on failure. */
    public static Bitmap easyDecode(String path) {
        try {
            return decode(path, Bitmap.Config.ARGB_8888, false, -1);
        } catch (IOException e) {
            Log.e(TAG, "easyDecode failed for " + path + ": " + e);
            return null;
        }
    }

    /** A new mutable bitmap. */
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    /** A mutable copy. */
    public static Bitmap copy(Bitmap src, Bitmap.Config config) {
        return src.copy(config, true);
    }

    /** A new mutable bitmap of exactly width x height holding src scaled with filtering. */
    public static Bitmap resize(Bitmap src, int width, int height, Bitmap.Config config) {
        Bitmap dst = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), config);
        Canvas canvas = new Canvas(dst);
        canvas.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()),
                new Rect(0, 0, dst.getWidth(), dst.getHeight()),
                new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        return dst;
    }

    /** Writes the bitmap as PNG; false on failure. */
    public static boolean saveBitmap(Bitmap bmp, File file) {
        if (bmp == null || file == null) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean ok = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            out = null;
            return ok;
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap failed for " + file + ": " + e);
            return false;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    static int bytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            return 2;
        }
        return 4;
    }

    /** Pixels of the given config that fill that fraction of the maximum heap (at least 1). */
    public static int getPixelCountForPercentMemory(double fraction, Bitmap.Config config) {
        double pixels = Runtime.getRuntime().maxMemory() * fraction / bytesPerPixel(config);
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, pixels));
    }

    /**
     * Pixels of a size x size square, capped at an eighth of a memoryClassMB heap at 4 bytes per
     * pixel (no cap when memoryClassMB <= 0).
     */
    public static int getPixelCountForSize(int size, int memoryClassMB) {
        long pixels = (long) size * size;
        if (memoryClassMB > 0) {
            pixels = Math.min(pixels, memoryClassMB * 1024L * 1024L / 4 / 8);
        }
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, pixels));
    }
}
