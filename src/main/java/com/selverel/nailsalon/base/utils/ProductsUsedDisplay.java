/*
 * Shows the nail products used as pages in an AutoScrollView, one page per distinct product: an
 * image region on top, then brand and name labels. addProductPage builds each page from the
 * product's image, pattern or plain color, and the list of shown products blocks duplicates.
 * clearProductPages empties both the view and that list so products can be shown again. Both
 * methods use the scroll view directly, so the object must be built with a non-null
 * AutoScrollView.
 */
package com.selverel.nailsalon.base.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.FontUtils;
import com.selverel.nailsalon.base.LayoutManager;
import com.selverel.nailsalon.base.R;
import com.selverel.nailsalon.base.data.NailProduct;
import com.selverel.nailsalon.base.widgets.AutoScrollView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;

public class ProductsUsedDisplay {
    public static final String TAG = ProductsUsedDisplay.class.getSimpleName();
    
    Timer mScrollTimer;
    /**
     * Products already given a page; contains relies on NailProduct equality to detect repeats.
     */
    ArrayList<NailProduct> mDisplayProducts = new ArrayList<NailProduct>();
    AutoScrollView scrollView = null;  // the container which has the scrollable pages
    LinearLayout scrollViewInner = null; 
    
    /**
     * Page size in pixels; each page is width wide and bitmaps are budgeted to at most width ×
     * height pixels.
     */
    int width = 0;
    int height = 0;
    
    /**
     * Fill behind product images, read from resources in init.
     */
    int mImageBackgroundColor;
    
    public ProductsUsedDisplay(AutoScrollView autoScrollView, int width, int height) {
        scrollView = autoScrollView;
        this.width = width;
        this.height = height;
        if (null != scrollView) {
            init();
        } else {
            Log.e(TAG, "Didn't get a scroll view.");
        }
    }
    
    
    private void init() {
        mImageBackgroundColor = scrollView.getContext().getResources().getColor(R.color.side_menu_background);
    }
/**
 * Builds one product page and appends it; returns early on a repeat product or when no bitmap
 * could be made.
 */
public void addProductPage(NailProduct product) {
        
        if (mDisplayProducts.contains(product)) return;
        
        LinearLayout productPage = new LinearLayout(scrollView.getContext());
        productPage.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.FILL_PARENT));
        productPage.setOrientation(LinearLayout.VERTICAL);

        // the image container is for centering the product images
        RelativeLayout productImageOuter = new RelativeLayout(scrollView.getContext());
        // The image region gets weight 0.6 of the page height (labels take 0.2 each, totalling
        // 1.0) and 60% of the width, e.g. 180 of 300.
        float imageProportion = 0.6f;
        productImageOuter.setLayoutParams(new LinearLayout.LayoutParams(
                (int) (width*imageProportion), 0, imageProportion));
        productImageOuter.setBackgroundColor(Color.WHITE);
        
        ImageView productImage = new ImageView(scrollView.getContext());
        // The image is 6 px smaller than its region in each dimension and centered, so the white
        // outer layout shows as a 3 px border; a 300×400 page gives 174×234.
        RelativeLayout.LayoutParams prodImgParams = new RelativeLayout.LayoutParams(
                (int)((width*imageProportion)-6), (int)((height*imageProportion)-6));
        prodImgParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        productImage.setLayoutParams(prodImgParams);
        productImage.setBackgroundColor(mImageBackgroundColor);
        productImage.setScaleType(ScaleType.FIT_CENTER);
        
        Bitmap prodBmp = null;
        
        String productFilename = null;
        // Custom products use imageFilename as a full path; others resolve inside the assets,
        // preferring the product image over the pattern.
        if (product.isCustomProduct) {
            productFilename = product.imageFilename;
        } else {
            if (null != product.imageFilename) {
                productFilename = "asset://libs/Products/ProductImages/" + product.imageFilename;
            } else if (null != product.patternFilename) {
                productFilename = "asset://libs/Products/ProductPatterns/" + product.patternFilename;
            }
        }
        
        if (null != productFilename) {
            try {
                // Decodes no larger than the page area or the thumbnail memory budget, whichever
                // is smaller.
                int pixelCount = Math.min(width * height, MemoryManager.getPixelCountForPhotoThumb());
                prodBmp = BitmapUtils.decode(productFilename, Bitmap.Config.ARGB_8888, false, pixelCount);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // Reported silently, so no toast appears while building pages.
                MemoryManager.onOutOfMemoryDetected(true);
            }
        } else {
            try {
                // Products without any image or pattern become a page-sized bitmap filled with
                // product.color.
                prodBmp = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas prodCanvas = new Canvas(prodBmp);
                prodCanvas.drawColor(product.color);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                MemoryManager.onOutOfMemoryDetected(true);
            }
        }
        
        // Nothing has been added to the view or the list yet, so a later call with the same
        // product tries again.
        if (null == prodBmp) {
            Log.e(TAG, "failed to add product");
            return;
        }
        productImage.setImageBitmap(prodBmp);
        productImageOuter.addView(productImage);
        productPage.addView(productImageOuter);
        
        String productBrand = "";
        String productName = "";
        
        // split the name into brand and product name
        if (null != product.name) {
            // "Brand - Shade Name" splits into brand "Brand" and name "Shade Name"; later parts
            // are joined without the hyphens, so "A-B-C" gives name "BC", and a name with no
            // hyphen leaves the product name empty.
            String[] temp = product.name.split("-");
            productBrand = temp[0].trim();
            for (int i=1; i<temp.length; i++) {
                productName += temp[i];
            }
            productName = productName.trim();
        }
        
        // Each label gets weight 0.2; text is half the label height, capped at the side menu size,
        // e.g. height 400 gives 400 × 0.2 × 0.5 = 40 px.
        float productLabelProp = 0.5f * (1.0f - imageProportion);
        int productTextSize = Math.min((int) (height * productLabelProp * 0.5f), 
                                       LayoutManager.sideMenuItemTextSize);
        
        TextView productBrandLabel = new TextView(scrollView.getContext());
        productBrandLabel.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, 0, productLabelProp));
        productBrandLabel.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        productBrandLabel.setTypeface(FontUtils.getHeroTypeFace());
        productBrandLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, productTextSize);
        productBrandLabel.setText(productBrand);
        productBrandLabel.setTextColor(Color.WHITE);
        productPage.addView(productBrandLabel);

        TextView productNameLabel = new TextView(scrollView.getContext());
        productNameLabel.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, 0, productLabelProp));
        productNameLabel.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        productNameLabel.setTypeface(FontUtils.getHeroTypeFace());
        productNameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, productTextSize);
        productNameLabel.setText(productName);
        productNameLabel.setTextColor(Color.WHITE);
        productPage.addView(productNameLabel);
        
        scrollView.addPage(productPage);
        // Recorded only after the page is in the view, so the list matches what is shown.
        mDisplayProducts.add(product);
    }
    
    public void clearProductPages() {
        // Clearing the list too lets the same products be added again after a reset.
        scrollView.removeAllPages();
        mDisplayProducts.clear();
    }

}
