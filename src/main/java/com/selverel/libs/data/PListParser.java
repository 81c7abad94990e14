package com.selverel.libs.data;

import android.util.Log;
import android.util.Xml;

import com.selverel.utils.AppKeys;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads XML property lists. A dict becomes a flat list [key0, value0, key1, value1, ...] in
 * document order, an array an ArrayList, string and key a String (verbatim), integer an Integer
 * (a Long if it does not fit), real a Double, true/false a Boolean, date and data their text.
 */
public class PListParser {

    static final String TAG = PListParser.class.getSimpleName();
    static final String ASSET_PREFIX = "asset://";

    /**
     * Parses "asset://path" (the app asset path) or a file path and returns the contents of the
     * root dict or array; an empty list if the file cannot be read or parsed.
     */
    public static ArrayList<Object> parseToArray(String path) {
        InputStream in = null;
        try {
            if (path.startsWith(ASSET_PREFIX)) {
                in = AppKeys.getContext().getAssets().open(path.substring(ASSET_PREFIX.length()));
            } else {
                in = new BufferedInputStream(new FileInputStream(path));
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            int event = parser.next();
            // skip to the first dict or array (inside <plist>)
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG
                        && ("dict".equals(parser.getName()) || "array".equals(parser.getName()))) {
                    Object root = readValue(parser);
                    @SuppressWarnings("unchecked")
                    ArrayList<Object> list = (ArrayList<Object>) root;
                    return list;
                }
                event = parser.next();
            }
            Log.e(TAG, "no dict or array in " + path);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + path + ": " + e);
        } catch (XmlPullParserException e) {
            Log.e(TAG, "cannot parse " + path + ": " + e);
        } catch (NumberFormatException e) {
            Log.e(TAG, "bad number in " + path + ": " + e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return new ArrayList<Object>();
    }

    /** Reads the element at the current START_TAG, leaving the parser on its END_TAG. */
    static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        String name = parser.getName();
        if ("dict".equals(name) || "array".equals(name)) {
            // a dict's <key> children read as Strings, so both are plain lists of children
            ArrayList<Object> list = new ArrayList<Object>();
            int event = parser.next();
            while (event != XmlPullParser.END_TAG) {
                if (event == XmlPullParser.START_TAG) {
                    list.add(readValue(parser));
                }
                event = parser.next();
            }
            return list;
        }
        if ("true".equals(name) || "false".equals(name)) {
            skipToEnd(parser);
            return Boolean.valueOf("true".equals(name));
        }
        String text = readText(parser);
        if ("integer".equals(name)) {
            long value = Long.parseLong(text.trim());
            if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                return Integer.valueOf((int) value);
            }
            return Long.valueOf(value);
        }
        if ("real".equals(name)) {
            return Double.valueOf(text.trim());
        }
        // key, string, date, data and anything else: the text itself
        return text;
    }

    static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder sb = new StringBuilder();
        int event = parser.next();
        while (event != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.TEXT) {
                sb.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                skipToEnd(parser);
            }
            event = parser.next();
        }
        return sb.toString();
    }

    static void skipToEnd(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }
}
