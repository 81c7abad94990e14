/*
 * Static helpers for colors and styled controls. getRGB splits a packed color int into its red,
 * green and blue bytes, and getColorDistance2 sums the squared differences of those channels. The
 * image-button helpers wrap an asset path in a ReloadableBitmapDrawable, tint its state paints
 * from color resources and cap its decode size with MemoryManager's small-icon budget.
 * applyThemeToSeekBar rebuilds a SeekBar's track, progress fill and thumb from a width and height
 * while keeping the bar's current progress. Every helper except the two color ones reads resources
 * through the global context from AppKeys.
 */
package com.selverel.nailsalon.base.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.math.NumberUtils;
import com.selverel.nailsalon.base.R;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;

import java.io.IOException;

/**
 * Methods used in various view setups
 */
public class ViewUtility {
    public static final String TAG = ViewUtility.class.getSimpleName();

    /**
     * Squared Euclidean distance in RGB space, with alpha ignored and no square root, so it only
     * ranks colors by closeness. For example, 0xFF0000 against 0x00FF00 gives 255²+255²+0 =
     * 130050. The largest possible sum, 3×65025 = 195075, fits in an int before it is widened to
     * long.
     */
    public static long getColorDistance2(int color1, int color2){
        int RGB1[] = getRGB(color1);
        int RGB2[] = getRGB(color2);
        return (RGB1[0]-RGB2[0])*(RGB1[0]-RGB2[0]) + (RGB1[1]-RGB2[1])*(RGB1[1]-RGB2[1]) + (RGB1[2]-RGB2[2])*(RGB1[2]-RGB2[2]);
    }

    public static int[] getRGB(int color){
        int[] RGB = new int[3];
        // Shifting then masking with 255 keeps one byte and drops the alpha byte, including sign
        // bits that >> carries in on negative ints. For example, 0x80FF8000 yields R 255, G 128, B
        // 0.
        RGB[0] = (color >> 16) & 255; //R
        RGB[1] = (color >> 8) & 255;  //G
        RGB[2] = (color >> 0) & 255;  //B
        return RGB;
    }

    /**
     * Builds only the drawable, with the same tints and pixel cap as getImageButton, so a caller
     * can place it in a view it already owns.
     */
    public static ReloadableBitmapDrawable getImageButtonDrawable(String drawablePath){

        // create the button's drawable
        ReloadableBitmapDrawable imgBtnDr = new ReloadableBitmapDrawable(drawablePath);

        imgBtnDr.setHasState(true);

        // SRC_IN keeps the icon's alpha and replaces its color with the tint, so the icon's shape
        // shows in the pressed, selected or disabled color.
        imgBtnDr.getPressPaint().setColorFilter(new PorterDuffColorFilter(AppKeys.getContext().getResources().getColor(R.color.button_pressed_color), PorterDuff.Mode.SRC_IN));
        imgBtnDr.getSelectPaint().setColorFilter(new PorterDuffColorFilter(AppKeys.getContext().getResources().getColor(R.color.button_selected_color), PorterDuff.Mode.SRC_IN));
        imgBtnDr.getDisablePaint().setColorFilter(new PorterDuffColorFilter(AppKeys.getContext().getResources().getColor(R.color.button_disabled_color), PorterDuff.Mode.SRC_IN));

        // Limits how many pixels the bitmap is decoded to, which keeps many buttons from each
        // holding a full-size image.
        imgBtnDr.maxPixelCount = MemoryManager.getPixelCountForSmallIcon();

        return imgBtnDr;
    }

    /**
     * Creates a new ImageButton on the global context and gives it the same tinted drawable that
     * getImageButtonDrawable builds.
     */
    public static ImageButton getImageButton(String drawablePath){

        ImageButton imageButton = new ImageButton(AppKeys.getContext());
        ReloadableBitmapDrawable imgBtnDr = new ReloadableBitmapDrawable(drawablePath);
        imgBtnDr.setHasState(true);

        imgBtnDr.getPressPaint().setColorFilter(new PorterDuffColorFilter(AppKeys.getContext().getResources().getColor(R.color.button_pressed_color), PorterDuff.Mode.SRC_IN));
        imgBtnDr.getSelectPaint().setColorFilter(new PorterDuffColorFilter(AppKeys.getContext().getResources().getColor(R.color.button_selected_color), PorterDuff.Mode.SRC_IN));
        imgBtnDr.getDisablePaint().setColorFilter(new PorterDuffColorFilter(AppKeys.getContext().getResources().getColor(R.color.button_disabled_color), PorterDuff.Mode.SRC_IN));

        imgBtnDr.maxPixelCount = MemoryManager.getPixelCountForSmallIcon();

        imageButton.setImageDrawable(imgBtnDr);
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Removes the default button background so only the icon shows.
        imageButton.setBackgroundColor(Color.TRANSPARENT);

        return imageButton;
    }

    /**
     * Sets up an existing button rather than creating one. Unlike the two methods above, it sets
     * no select-paint filter, so this helper leaves the selected state untinted.
     */
    public static void setupImageButton(ImageButton imageButton, String drawablePath){

        ReloadableBitmapDrawable imgBtnDr = new ReloadableBitmapDrawable(drawablePath);
        imgBtnDr.setHasState(true);

        imgBtnDr.getPressPaint().setColorFilter(new PorterDuffColorFilter(AppKeys.getContext().getResources().getColor(R.color.button_pressed_color), PorterDuff.Mode.SRC_IN));
        imgBtnDr.getDisablePaint().setColorFilter(new PorterDuffColorFilter(AppKeys.getContext().getResources().getColor(R.color.button_disabled_color), PorterDuff.Mode.SRC_IN));

        imgBtnDr.maxPixelCount = MemoryManager.getPixelCountForSmallIcon();

        imageButton.setImageDrawable(imgBtnDr);
        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageButton.setBackgroundColor(Color.TRANSPARENT);

    }

    /**
     * Sizes come from the shorter side (thickness) and the longer side (length). For example,
     * width 400 and height 60 give sizeRef 60, lengthRef 400, thicknessPad 6 and lengthPad 20.
     */
    public static void applyThemeToSeekBar(SeekBar seekbar, int width, int height,int colorBgFill,int colorProgress){

        final double ppc = DeviceInfo.ppc();

        ShapeDrawable shapeDr;

        Log.d(TAG, "ppc "+ ppc);
        final int sizeRef = Math.min(height, width);
        final int lengthRef = Math.max(height, width);
        final int thicknessPad = (int) (sizeRef * .1);
        final int lengthPad = (int) (lengthRef * .05);

        int seekBarThickness = (int) NumberUtils.clamp( sizeRef * .1,1*ppc, .05*ppc);
        // The top inset is half of what remains after both pads and the track thickness. The same
        // value is used for the bottom inset below, so the track is centered across the bar.
        int seekBarTop = (int) ((sizeRef - thicknessPad*2 - seekBarThickness) * .5);

        int seekBarRight = 0;
        int seekBarLeft = 0;

        // make the seekBar rounded
        float seekBarRadius = sizeRef/3;

        GradientDrawable shapePgBanck =  new GradientDrawable();
        shapePgBanck.setColor(colorBgFill);
        shapePgBanck.setCornerRadius(seekBarRadius);
        shapePgBanck.setSize(width, height);

        // The track is inset only top and bottom, so it runs the full length inside the padding.
        InsetDrawable insetDr = new InsetDrawable(shapePgBanck, seekBarLeft, seekBarTop, seekBarRight, seekBarTop);

        //Add progress
        GradientDrawable shapePgProgress =  new GradientDrawable();
        shapePgProgress.setColor(colorProgress);
        shapePgProgress.setCornerRadius(seekBarRadius);
        shapePgProgress.setSize(width, height);

        // A horizontal ClipDrawable anchored left shows a share of the fill that grows with its
        // level, from 0 to 10000.
        ClipDrawable progressClip = new ClipDrawable(shapePgProgress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        Drawable[] progDr = {insetDr, progressClip};
        // use a LayerDrawable to set the addon padding and color of the SeekBar
        LayerDrawable progressLayDr = new LayerDrawable(progDr);

        // done with the layer thing, get the current progress
        int progress = seekbar.getProgress();
        // For example, progress 30 of max 100 gives level 3000. If max is 0 and progress is 0, the
        // division yields NaN, which casts to 0.
        int level = (int) (progress / (double) seekbar.getMax() * 10000); //10000 is maximum level of ClipDrawable

        // The level was computed before this swap and is set on the installed drawable, so the
        // fill matches the existing progress.
        seekbar.setProgressDrawable(progressLayDr);

        seekbar.getProgressDrawable().setLevel(level);

        seekbar.setMinimumHeight(height);

        // make the seekBar thumb
        final int thumbSize = sizeRef - thicknessPad*2;
        // Continuing the 400×60 example, the thumb is 60 − 12 = 48 pixels and the offset is 24.
        final int thumbOffset = (int) (thumbSize * .5);

        // pad the seekbar since it will be getting full thumbOffsets on each side
        seekbar.setPadding( Math.max(thumbOffset, lengthPad), thicknessPad, Math.max(thumbOffset, lengthPad), thicknessPad);

        // seek bar thumb
        Drawable thumbDr = null;
        try {

            // The asset is decoded under the small-icon pixel cap and then scaled to exactly
            // thumbSize on both sides.
            Bitmap bmp = BitmapUtils.decode("asset://libs/sliderCircle.png", Bitmap.Config.ARGB_8888, false, MemoryManager.getPixelCountForSmallIcon());

            bmp = Bitmap.createScaledBitmap(bmp, thumbSize, thumbSize, true);

            thumbDr = new BitmapDrawable(AppKeys.getApplication().getResources(), bmp);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // Both failures leave thumbDr null so that the fallback below runs. Running out of
            // memory is also reported to MemoryManager.
            MemoryManager.onOutOfMemoryDetected(true);
        }

        // The fallback is a white oval with the same intrinsic size, so thumb placement stays the
        // same whichever thumb is used.
        if(thumbDr==null) // default if fails
        {
            shapeDr = new ShapeDrawable(new OvalShape());
            shapeDr.getPaint().setColor(Color.WHITE);
            shapeDr.setIntrinsicHeight(thumbSize);
            shapeDr.setIntrinsicWidth(thumbSize);
            thumbDr = shapeDr;
        }

        seekbar.setThumb(thumbDr);

        //make cursor center positioned
        seekbar.setThumbOffset((int) (thumbSize * .5));

        Log.d(TAG, "progress saved "+progress+"progress after apply theme "+seekbar.getProgress());
    }
}
