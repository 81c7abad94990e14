/*
 * Derives per-device bitmap budgets from the heap memory class at class load, then scales them at
 * run time by a multiplier that is tuned across launches. loadMemoryMultiplier reads the last
 * start, end and max values from SharedPreferences and picks this run's multiplier;
 * reduceForLowMemory lowers it and records it as the end of the range. The getPixelCount getters
 * combine the fixed budgets with the current multiplier, so they read 1.0 until
 * loadMemoryMultiplier runs. onOutOfMemoryDetected marks the device as low on memory for the rest
 * of the process.
 */
package com.selverel.nailsalon.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.nailsalon.base.R;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;

import java.util.HashMap;

public class MemoryManager {

    
    /**
     * MemoryMultiplier
     * A variable which is multiplied into memory calculations, or 1.0 is default.
     * It is used to respond to dynamic changes in memory, so it will decrease
     * if memory runs low. On load it is moved in a binary chop type of search
     * between the last recorded start, end and max values.
     * It retains the previous range, so if the search range was (0.8, 1.2), it would start
     * again at (last end) + 0.5*(1.2-last end).
     */
    private static double mMemoryMultiplier;    
    
    public static final String TAG = MemoryManager.class.getSimpleName();
    
    /**
     * The multiplier values are doubles stored as raw long bits, because SharedPreferences has no
     * double type.
     */
    protected static final String PREFS_NAME_MEMORY  = "memory";
    protected static final String PREFS_MM_START     = "mm_start";
    protected static final String PREFS_MM_END       = "mm_end";
    protected static final String PREFS_MM_MAX       = "mm_max";
    
    /**
     * Fractions of memory handed to BitmapUtils to size photos, photo thumbnails and add-ons in
     * ARGB_8888.
     */
    private static double photoPercentMem;
    private static double photoThumbPercentMem;
    private static double addonPercentMem;
    /**
     * Largest screen width, clamped to at least 320 and possibly scaled by 0.75 below;
     * getPixelCountForFitScreen multiplies it again.
     */
    private static int fitScreenSize;
    /**
     * Negative scale values set by heap tier and returned by the getters; hair and some icon
     * scales are doubled when the multiplier drops below 0.5.
     */
    private static int scaleHair;
    private static int scaleIconLarge;
    private static int scaleIconMedium;
    private static int scaleIconSmall;
    /**
     * Undo depth chosen by heap tier: 3, 5, 10 or 20 entries.
     */
    public  static int undoStackSize;
    private static boolean isLowMemory;
    
    static {
        
        // Memory class picks the tier; the gap to the maximum memory decides whether mid-range
        // devices get reduced budgets.
        int heapSizeInMB = DeviceInfo.getMemoryClass();
        int maxHeapSizeInMB = DeviceInfo.getMaxMemory();
        int largestWidth = DeviceInfo.getLargestWidth();
        int smallestWidth = DeviceInfo.getSmallestWidth();
        
        Log.d(TAG, "Memory: "+heapSizeInMB+"/"+maxHeapSizeInMB);
        Log.d(TAG, "Screen sizes: min "+smallestWidth+" max "+largestWidth);

        // set a minimum screen size of 320 pixels
        largestWidth = (largestWidth < 320) ? 320 : largestWidth;

        photoPercentMem = 0.100;
        photoThumbPercentMem = 0.025;
        addonPercentMem = 0.005;
        
        fitScreenSize = largestWidth;
        isLowMemory = false;
        
        // Tiers are at most 24 MB, at most 48 MB, at most 64 MB, and larger; only the first sets
        // isLowMemory here.
        if (heapSizeInMB <= 24) {
            // Low memory
            scaleIconLarge = -2;
            scaleIconMedium = -2;
            scaleIconSmall = -1;
            scaleHair = -4;
            isLowMemory = true;
            undoStackSize = 3;
            
        } else if (heapSizeInMB <= 48) {
            // Medium memory
            scaleIconLarge = -2;
            scaleIconMedium = -1;
            scaleIconSmall = -1;
            scaleHair = -2;
            undoStackSize = 5;

        } else if (heapSizeInMB <= 64) {
            // Nice memory
            scaleIconLarge = -1;
            scaleIconMedium = -1;
            scaleIconSmall = -1;
            scaleHair = -2;
            undoStackSize = 10;

        } else {
            // Real nice memory
            scaleIconLarge = -1;
            scaleIconMedium = -1;
            scaleIconSmall = -1;
            scaleHair = -1;
            undoStackSize = 20;
        }
        
        // mid-range devices with little headroom above the default heap get reduced budgets
        if ((heapSizeInMB > 24) && (heapSizeInMB <= 64)) {
        	// Example: heap 48, max 64 gives a headroom of 16, below 24, so the fractions shrink
        	// by 0.75 and an 800 fitScreenSize becomes 600 (compound assignment truncates to int).
        	int memOverlimit = maxHeapSizeInMB - heapSizeInMB;
        	if (memOverlimit < heapSizeInMB / 2) {
        		photoPercentMem *= 0.75;
        		photoThumbPercentMem *= 0.75;
        		addonPercentMem *= 0.75;
        		fitScreenSize *= 0.75;
        		scaleIconLarge = -2;
        		isLowMemory = true;
        	}
        }
        
        // Neutral value until loadMemoryMultiplier replaces it with the persisted search point.
        mMemoryMultiplier = 1.0;
    }
    

    /**
     * Needs AppKeys to hold a context already, since every preference read and write goes through
     * here.
     */
    protected static SharedPreferences getPreference() {
        SharedPreferences prefs = AppKeys.getContext().getSharedPreferences(
            PREFS_NAME_MEMORY, Context.MODE_PRIVATE);
        return prefs;
    }


    /**
     * Stores the current multiplier as the end of this run's range; commit writes synchronously so
     * the value survives a crash shortly after.
     */
    public static void recordMemoryMultiplier() {
        SharedPreferences.Editor prefsEditor = getPreference().edit();
        prefsEditor.putLong(PREFS_MM_END, Double.doubleToRawLongBits(mMemoryMultiplier));
        prefsEditor.commit();
    }
    
    
    /**
     * Chooses this run's multiplier from the last run's range and saves it as the new start.
     */
    public static void loadMemoryMultiplier() {
        SharedPreferences prefs = getPreference();
        SharedPreferences.Editor prefsEditor;
        double newEnd, lastStart, lastEnd, lastMax;
        lastMax = Double.longBitsToDouble(prefs.getLong(PREFS_MM_MAX, Double.doubleToRawLongBits(1.0)));
        lastStart = Double.longBitsToDouble(prefs.getLong(PREFS_MM_START, Double.doubleToRawLongBits(1.0)));
        lastEnd = Double.longBitsToDouble(prefs.getLong(PREFS_MM_END, Double.doubleToRawLongBits(1.0)));
        // If the last run ended below where it started, take the midpoint: start 1.0, end 0.81
        // gives 0.905. Otherwise move halfway toward max: start 0.9, end 0.95, max 1.0 gives
        // 0.975. With all defaults at 1.0 the result stays 1.0.
        newEnd = (lastStart > lastEnd) ? 
                (lastStart + lastEnd) / 2.0 :
                lastEnd + 0.5 * (lastMax - lastEnd);
        // After a reduction the old start becomes the ceiling, so later climbs cannot pass a value
        // that already ran short.
        lastMax = (lastStart > lastEnd) ? lastStart : lastMax;
        Log.d(TAG, "MemoryMultiplier: last start "+lastStart+", last end "+lastEnd+
            ", max "+lastMax+", new start "+newEnd);
        prefsEditor = prefs.edit();
        prefsEditor.putLong(PREFS_MM_MAX, Double.doubleToRawLongBits(lastMax));
        prefsEditor.putLong(PREFS_MM_START, Double.doubleToRawLongBits(newEnd));
        prefsEditor.commit();
        mMemoryMultiplier = newEnd;
    }

    
    /**
     * True if the heap tier or headroom check flagged the device, or after any out-of-memory
     * report.
     */
    public static boolean isDeviceLowInMemory() {
        return isLowMemory;
    }
    
    public static double getMemoryMultiplier() {
        return mMemoryMultiplier;
    }
    
    /**
     * Each call cuts 10% and persists the result, e.g. 1.0 to 0.9 to 0.81, never below 0.4.
     */
    public static void reduceForLowMemory() {
        mMemoryMultiplier *= 0.9;
        if (mMemoryMultiplier < 0.4) mMemoryMultiplier = 0.4;
        Log.d(TAG, "Memory Multiplier reduced: " + mMemoryMultiplier);
        recordMemoryMultiplier();
    }
    
    /**
     * On Out Of Memory Detected
     * Called as a somewhat graceful response to an out of memory error.
     * Provides a toast for the user unless silent, and tracks it with Flurry.
     * 
     */
    public static void onOutOfMemoryDetected(boolean silent){
        if (!silent) DialogUtils.makeToast(R.string.toast_nomem_message);
        Log.e(TAG, "Out of memory detected.");
        // Once set, isLowMemory is never cleared during the process.
        isLowMemory = true;
        System.gc();
        flurryTrackingOfOutOfMemory(DeviceInfo.getMemoryClass(), DeviceInfo.getMaxMemory());
    }
    
    public static void flurryTrackingOfOutOfMemory(int memClass, int maxMem) {
        // do some flurry tracking
        HashMap<String,String> params  = new HashMap<String,String>();
        // Memory class and the class/max pair are sent as strings, e.g. "48" and "48/64".
        params.put("class", ""+memClass);
        params.put("combo", memClass+"/"+maxMem);
        FlurryAgent.logEvent("device_out_of_memory", params);
    }

    public static int getPixelCountForPhoto() {
        // The photo budget scales with the square of the multiplier: at 0.9 it becomes 0.1 × 0.81
        // = 0.081.
        double percentMem = photoPercentMem * mMemoryMultiplier * mMemoryMultiplier;
        return BitmapUtils.getPixelCountForPercentMemory(percentMem, Bitmap.Config.ARGB_8888);
    }
    
    
    public static int getPixelCountForPhotoThumb() {
        // Thumbnails and add-ons scale linearly with the multiplier, unlike photos.
        double percentMem = photoThumbPercentMem * mMemoryMultiplier;
        return BitmapUtils.getPixelCountForPercentMemory(percentMem, Bitmap.Config.ARGB_8888);
    }
    

    public static int getPixelCountForAddon() {
        double percentMem = addonPercentMem * mMemoryMultiplier;
        return BitmapUtils.getPixelCountForPercentMemory(percentMem, Bitmap.Config.ARGB_8888);
    }
    
    
    public static int getDefaultPixelCount() {
        return -1;
    }

    
    public static int getPixelCountForFitScreen() {
        // Width scaled and truncated, e.g. 800 × 0.9 = 720, then combined with the memory class by
        // BitmapUtils.
        int fitScreenSz = (int) (fitScreenSize * mMemoryMultiplier);
        return BitmapUtils.getPixelCountForSize(fitScreenSz, DeviceInfo.getMemoryClass());
    }
    
    
    public static int getPixelCountForHair() {
        int scale = scaleHair;
        // Below a multiplier of 0.5 the hair scale doubles, e.g. -2 to -4.
        if (mMemoryMultiplier < 0.5) scale *= 2;
        return scale;
    }
    
    public static int getPixelCountForLargeIcon() {
        int scale = scaleIconLarge;
        // Only a scale of -1 is doubled, so -2 stays -2; the small icon scale is never adjusted.
        if (mMemoryMultiplier < 0.5 && scale == -1) scale *= 2;
        return scale;
    }

    public static int getPixelCountForMediumIcon() {
        int scale = scaleIconMedium;
        if (mMemoryMultiplier < 0.5 && scale == -1) scale *= 2;
        return scale;
    }
    
    public static int getPixelCountForSmallIcon() {
        return scaleIconSmall;
    }
    
    public static String getMemoryInfo() {
        String memInfo = "Memory: " + DeviceInfo.getMemoryClass() + " / " + DeviceInfo.getMaxMemory() +
            ". mm = " + mMemoryMultiplier;
        return memInfo;
    }
    
    public static void printBitmapInfo(Bitmap bmp, String bmpName) {
        // Row bytes times height counts the pixel buffer including any row padding.
        long bmpSize = bmp.getRowBytes() * bmp.getHeight();
        Log.d(TAG, "Bitmap ("+bmpName+") config: "+bmp.getConfig()+
                " size: "+bmp.getWidth()+" x "+bmp.getHeight()+
                " = "+DeviceInfo.formatSize(bmpSize));
    }
    
    public static void printStringInfo(String text, String strName) {
        // Reports the character count, not the encoded byte size.
        Log.d(TAG, "String ("+strName+") size: "+DeviceInfo.formatSize(text.length()));        
    }


}
