package com.selverel.libs.utils;

import android.graphics.Typeface;
import android.util.Log;

import com.selverel.utils.AppKeys;

/** The app's typefaces, loaded once from the assets. */
public class FontUtils {

    static final String TAG = FontUtils.class.getSimpleName();
    static final String HERO_FONT_ASSET = "libs/fonts/Hero.ttf";

    private static Typeface sHero;

    /** The "Hero" typeface (asset libs/fonts/Hero.ttf); the default bold face if it is missing. */
    public static synchronized Typeface getHeroTypeFace() {
        if (sHero == null) {
            try {
                sHero = Typeface.createFromAsset(AppKeys.getContext().getAssets(), HERO_FONT_ASSET);
            } catch (RuntimeException e) {
                Log.e(TAG, "cannot load " + HERO_FONT_ASSET + ": " + e);
                sHero = Typeface.DEFAULT_BOLD;
            }
        }
        return sHero;
    }
}
