/*
 * Background task that makes sure every product in a list has a cached fake-nail image file and
 * hands each finished product to a delegate on the UI thread. Plain-color products get a nail
 * drawn in their color; patterned products have their asset decoded, the average color of its
 * centre stored in avgColor, and a nail drawn with the pattern. Products are changed in place
 * through nailImageFile and avgColor. The delegate should be set before execute, since both
 * callbacks skip it when null.
 */
package com.selverel.nailsalon.base;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.nailsalon.base.data.NailProduct;
import com.selverel.nailsalon.base.nativelink.JNIWrapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class LoadPresetNailTask extends AsyncTask<List<NailProduct>, NailProduct, Void> {

    private static final String TAG = LoadPresetNailTask.class.getSimpleName();
        
    public interface Delegate{
        public void onFakeNailImageCreated(NailProduct product);
        public void onFinishedLoading();
    }
    
    Delegate mDelegate;

    NailColoring mNailColoring;
    
    public LoadPresetNailTask(){
        init();
    }

    private void init(){
        mNailColoring = new NailColoring();
    }
    
    public void setDelegate(Delegate delegate){
        mDelegate = delegate;
    }
    
    @Override
    protected Void doInBackground(List<NailProduct>... params) {
        // Only the first list passed to execute is read; a null list ends the work at once, and
        // onPostExecute still reports onFinishedLoading.
        List<NailProduct> products = params[0];
        
        if (products == null)
            return null;
        
        for (Iterator<NailProduct> iter = products.iterator(); iter.hasNext();){
            
            if (isCancelled()){
                Log.d(TAG, "load nails task was cancelled");
                return null;    // TODO: not sure about this, if a task is cancelled, onPostExecute won't be called
            }

            NailProduct product = iter.next();
            
            if (product.patternFilename == null){
                // no pattern
                product.nailImageFile = SimpleImageCache.instance().getFileForImageCache("color_nail", product.index);
                if (!product.nailImageFile.exists()){
                    Bitmap nail = mNailColoring.getFakeNailWithColor(product.color);
                    product.nailImageFile = SimpleImageCache.instance().cacheImage(nail, product.nailImageFile);
                }
            }
            else {
                try{
                    Bitmap patternBmp = BitmapUtils.decode("asset://libs/Products/ProductPatterns/" + product.patternFilename, Bitmap.Config.ARGB_8888, true, -1);
                    // Averages only the central fifth of each dimension: a 500x500 pattern gives
                    // the box 200, 200, 300, 300; the first three entries of the result are read
                    // as red, green and blue.
                    int left = (patternBmp.getWidth() * 4 / 10);
                    int top = (patternBmp.getHeight() * 4 / 10);
                    int right = (patternBmp.getWidth() * 6 / 10);
                    int bottom = (patternBmp.getHeight() * 6 / 10);
                    int[] rgb = JNIWrapper.jniGetAverageColor(patternBmp, new int[] { left, top, right, bottom });
                    product.avgColor = Color.rgb(rgb[0], rgb[1], rgb[2]);
                    
                    product.nailImageFile = SimpleImageCache.instance().getFileForImageCache("pattern_nail", product.index);
                    if (!product.nailImageFile.exists()){
                        Bitmap nail = mNailColoring.getFakeNailWithPattern(patternBmp, true);
                        product.nailImageFile = SimpleImageCache.instance().cacheImage(nail, product.nailImageFile);
                    }
                }
                catch (OutOfMemoryError e){
                    e.printStackTrace();
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }
         
            // A product without an image file is logged and gets no delegate callback, but loading
            // continues with the next one.
            if (product.nailImageFile != null){
                publishProgress(product);
            }
            else{
                Log.e(TAG, "failed to load fake nail image file");
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(NailProduct... values) {
        Log.d(TAG, "loaded image of product " + values[0].index);
        if (mDelegate != null)
            mDelegate.onFakeNailImageCreated(values[0]);
        else
            Log.d(TAG, "Delegate is null");
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {        
        if (mDelegate != null)
            mDelegate.onFinishedLoading();
        super.onPostExecute(result);
    }
}
