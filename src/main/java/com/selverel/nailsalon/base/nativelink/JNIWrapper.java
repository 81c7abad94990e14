/*
 * Declares native bitmap routines for nail generation, average color, brightness/contrast and
 * saturation color maps; loading the class loads the "vns" library and then calls registerNatives,
 * so every native call here depends on that static block succeeding first.
 */
package com.selverel.nailsalon.base.nativelink;

import android.graphics.Bitmap;

import com.selverel.libs.nativelink.JNIHelper;

public class JNIWrapper {
  
    static{
        JNIHelper.smartLoadLibrary("vns");
        registerNatives();        
    }
    public static native void registerNatives();

    public static native void jniGenerateBaseNail(Bitmap foreground, int colorRGBA, int gloss);
    public static native int[] jniGetAverageColor(Bitmap image, int[] output);
    public static native void jniAdjustBrightnessAndContrast(Bitmap imageSrc, Bitmap imageDst, float bias, float gain);
    public static native void jniGetColorMapWithSaturation(Bitmap image, float saturation);

}
