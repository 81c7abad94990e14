/*
 * Renders nail bitmaps by tinting or patterning a shaded base nail image. A base nail for one nail
 * type is decoded from assets, passed to the native generator and cached in mBaseNails, tied to
 * the single shape held in mBaseNailShape. renderNail copies that base nail, paints each product
 * layer inside a saved canvas layer, limits later layers to template mask bitmaps, and then adds
 * the base nail's shading back on top. The four Paints are shared across calls, so drawPattern and
 * getFakeNailWithPattern set a shader on them for one draw only and then clear it.
 * getFakeNailWithColor and getFakeNailWithPattern build preview nails from the default
 * rounded-square nail.
 */
package com.selverel.nailsalon.base;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.nailsalon.base.data.Hand;
import com.selverel.nailsalon.base.data.Nail;
import com.selverel.nailsalon.base.data.NailProduct;
import com.selverel.nailsalon.base.nativelink.JNIWrapper;
import com.selverel.nailsalon.base.utils.MemoryManager;

import java.io.IOException;

public class NailColoring
{
	static final String TAG = NailColoring.class.getSimpleName();
	
	/**
	 * Each constant's ordinal is its slot in mBaseNails, so reordering or adding values changes
	 * the cache indexes.
	 */
	public enum NailType
	{
		NAIL, THUMB_RIGHT, THUMB_LEFT
	}
	
	/**
	 * Holds at most one cached base nail per NailType, all for the shape in mBaseNailShape;
	 * loadBaseNail nulls the other slots whenever it loads a new one.
	 */
	Bitmap[] mBaseNails = {null, null, null};
	Hand.NailShape mBaseNailShape = null;
	
	Paint mColorPaint;
	Paint mPatternPaint;
	Paint mMaskPaint;
	Paint mSrcOverPaint;
	
	public NailColoring()
	{
		mColorPaint = new Paint();
		mColorPaint.setAntiAlias(true);
		
		mPatternPaint = new Paint();
		mPatternPaint.setAntiAlias(true);
		mPatternPaint.setFilterBitmap(true);
		// ADD sums the source and destination channels, which is how the base nail's shading is
		// laid over colors that are already painted.
		mPatternPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
		
		mMaskPaint = new Paint();
		mMaskPaint.setAntiAlias(true);
		mMaskPaint.setFilterBitmap(true);
		// SRC_ATOP keeps the destination's alpha, so a layer restored with this paint shows only
		// where the pixels under it are already opaque, that is, inside the nail outline.
		mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		
		mSrcOverPaint = new Paint();
		mSrcOverPaint.setAntiAlias(true);
		mSrcOverPaint.setFilterBitmap(true);
	}
	
	/**
	 * Both percentages are passed unchanged to the native base nail generator.
	 */
	private static final int DENSITY_PERCENT = 90;
	private static final int DISPLACEMENT_PERCENT = 32;
	
	public Bitmap getDefaultBaseNail() {
		return getBaseNail(NailType.NAIL, Hand.NailShape.ROUNDED_SQUARE);
	}
	
	/**
	 * May return null when the asset cannot be decoded and nothing was cached for this type.
	 */
	public Bitmap getBaseNail(NailType targetType, Hand.NailShape targetNailShape)
	{
		loadBaseNail(targetType, targetNailShape);
		return mBaseNails[targetType.ordinal()];
	}
	
	protected void loadBaseNail(NailType targetType, Hand.NailShape targetNailShape)
	{							
		// Reloads when the shape changed or the slot is empty. A load for one type clears the
		// other slots, so alternating between a thumb and a finger nail of the same shape reloads
		// on every call.
		if (mBaseNailShape != targetNailShape  || mBaseNails[targetType.ordinal()] == null) {
			//load and generate new base nail
			Bitmap plainNail = getPlainNail(targetType, targetNailShape);
			if(plainNail != null) {
				mBaseNails[targetType.ordinal()] = plainNail;
				// The generator receives the bitmap that is now stored in the cache slot. The
				// shape is recorded only after a successful decode, so a failed decode leaves the
				// earlier cache state as it was.
				JNIWrapper.jniGenerateBaseNail(mBaseNails[targetType.ordinal()], DENSITY_PERCENT, DISPLACEMENT_PERCENT);
					
				mBaseNailShape = targetNailShape;
	
				for (NailType oneType : NailType.values()) {
					if (oneType != targetType) {
						mBaseNails[oneType.ordinal()] = null; //clear out the points for the other types
					}
				}
			}
		}
	}
	
	public static Bitmap getPlainNail(NailType targetType, Hand.NailShape targetNailShape)
	{
		String baseNailPath = null;
		
		switch(targetType) {
		case NAIL:
			baseNailPath =  "asset://libs/Nails/nail" + targetNailShape.ordinal() + ".png";
			break;
		case THUMB_RIGHT:
			baseNailPath = "asset://libs/Nails/nail" + targetNailShape.ordinal() + "Thumb.png";
			break;
		case THUMB_LEFT:
			baseNailPath = "asset://libs/Nails/nail" + targetNailShape.ordinal() + "ThumbLeft.png";
			break;		
		}
		
		Bitmap nail = null;
		try {
			nail = BitmapUtils.decode(baseNailPath, Bitmap.Config.ARGB_8888, true, -1);	
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
		catch (OutOfMemoryError oome) {
			MemoryManager.onOutOfMemoryDetected(false);
		}
		return nail;
	}
	
	public Bitmap renderNail(Hand hand, int targetNailIndex)
	{			
		Bitmap colorNail;
		Nail nail = hand.getNailAt(targetNailIndex);
		NailType type;
		// Index 0 is treated as the thumb, whose asset depends on the hand; every other index uses
		// the finger nail asset.
		if (targetNailIndex == 0) {
			if (hand.isLeftHand) {
				type = NailType.THUMB_LEFT;
			}
			else {
				type = NailType.THUMB_RIGHT;
			}
		}
		else {
			type = NailType.NAIL;
		}
		Hand.NailShape shape = hand.getNailShape();
				
		// A nail counts as empty when it has no template, no products, or a product count that
		// differs from the template's layer count.
		boolean isEmpty = nail.getNailTemplate() == null || 
			nail.getNailProducts() == null || 
			nail.getNailProducts().length != nail.getNailTemplate().numberOfLayers;
		//if the nail is missing any products, just render a plain nail
		if (!isEmpty) {
			for (int i = 0; i < nail.getNailTemplate().numberOfLayers; i++) {
				if (nail.getNailProducts()[i] == null) {
					isEmpty = true;
					break;
				}
			}
		}	
		if (!isEmpty && nail.getNailTemplate().numberOfLayers == 1) {
			//if the product is the same color as the nail template,
			//we don't want to paint it; useful for bare nail
			if (nail.getNailProducts()[0].patternFilename == null && nail.getNailProducts()[0].color == Color.WHITE) {
				isEmpty = true;
			}
		}	
		// Empty nails skip the base nail cache and return a fresh decode of the plain asset, with
		// no native processing.
		if (isEmpty) {		
			return getPlainNail(type, shape);
		}
		
		//get the smooth nail
		Bitmap baseNail = getBaseNail(type, shape);
		if (baseNail == null) {
			return null;
		}
		
		// Drawing goes onto a copy, so the cached base nail stays unchanged for later calls.
		colorNail = BitmapUtils.copy(baseNail, Bitmap.Config.ARGB_8888);
		Canvas nailCanvas = new Canvas(colorNail);
		
		//draw the nail layer-by-layer
		RectF nailRect = new RectF(0, 0, colorNail.getWidth(), colorNail.getHeight());
		NailProduct[] products = nail.getNailProducts();
		
		// All layers are painted into an offscreen layer that restore() composites with SRC_ATOP,
		// which clips them to the opaque pixels of the base nail copy underneath.
		nailCanvas.saveLayer(nailRect, mMaskPaint, Canvas.ALL_SAVE_FLAG);
		try {
			for (int i = 0; i < nail.getNailTemplate().numberOfLayers; i++) {
				if (i == 0) {
					drawNailLayer(nailCanvas, nailRect, products[i], null); //bottom layer
				}
				else {
					// Layer i uses template mask i-1 because layer 0 needs no mask and fills the
					// whole nail; a 3-layer template, for example, reads layerFilenames[0] and
					// layerFilenames[1].
					String maskFilePath = "asset://libs/NailTemplates/" + nail.getNailTemplate().layerFilenames[i-1];
					Bitmap nailMask = decodeBitmapToFillRect(nailRect, maskFilePath);
					drawNailLayer(nailCanvas, nailRect, products[i], nailMask);
				}
			}
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
		catch (OutOfMemoryError oome) {
			MemoryManager.onOutOfMemoryDetected(false);
			return null;
		}
		// Drawn last with ADD, so the base nail's highlights brighten the painted colors before
		// the layer is clipped to the nail.
		nailCanvas.drawBitmap(baseNail, 0, 0, mPatternPaint);
		nailCanvas.restore();
		
		return colorNail;
	}
	
	
	/**
	 * Each layer gets its own offscreen layer. It is first filled with white for the whole nail,
	 * or with the mask, and the product color or pattern is then drawn with SRC_ATOP so it appears
	 * only where that fill is opaque. On restore the result goes over earlier layers with normal
	 * source-over blending. A pattern that decodes to null leaves the white or mask shape
	 * untinted.
	 */
	protected void drawNailLayer(Canvas nailCanvas, RectF nailRect, NailProduct oneProduct, 
		Bitmap nailMask) throws IOException
	{
		//for this layer, take the first bitmap and turn it white
		nailCanvas.saveLayer(nailRect, mSrcOverPaint, Canvas.ALL_SAVE_FLAG);
		if (nailMask == null) {
			nailCanvas.drawColor(Color.WHITE);
		}
		else {
			nailCanvas.drawBitmap(nailMask, 0, 0, null);
		}
		
		//if the product just has a pure color, then draw the product color
		if (oneProduct.patternFilename == null) {
			nailCanvas.drawColor(oneProduct.color, PorterDuff.Mode.SRC_ATOP);
		}
		//otherwise, the product has a pattern, so we need to draw the pattern tiled
		else {
			String patternBmpPath;
			// Custom products carry a full path and are cropped to the nail's aspect and scaled
			// instead of tiled; built-in patterns are looked up in assets and tiled.
			if (oneProduct.isCustomProduct) {
				patternBmpPath = oneProduct.patternFilename;
			}
			else {
				patternBmpPath = "asset://libs/Products/ProductPatterns/" + oneProduct.patternFilename;
			}
			Bitmap patternBmp = BitmapUtils.decode(patternBmpPath, Bitmap.Config.ARGB_8888, true, -1);
			boolean shouldTile = oneProduct.isCustomProduct ? false : true;
			if (patternBmp != null) {
				this.drawPattern(nailCanvas, nailRect, mMaskPaint, patternBmp, shouldTile);
			}
		}
		nailCanvas.restore();
	}
	
	
	/**
	 * Computes the largest centered crop of the pattern that has the nail's aspect ratio. For
	 * example, a 200x100 pattern on a 50x100 rect gives ratios 2 and 0.5, so the crop is 50x100 at
	 * left 75, top 0. Tiling repeats the pattern at its own pixel size over the whole canvas. It
	 * is switched off when the crop is wider than the target, and the crop is then scaled into
	 * drawRect instead.
	 */
	protected void drawPattern(Canvas canvas, RectF drawRect, Paint maskPaint, 
		Bitmap patternBmp, boolean useTileMode)
	{
		int trimWidth, trimHeight;
		double patternRatio = (double)patternBmp.getWidth() / (double)patternBmp.getHeight();
		double nailRatio = (double)drawRect.width() / (double)drawRect.height();

		if (patternRatio > nailRatio ) {
			//trim width to match the nail ratio
			trimHeight = patternBmp.getHeight();
			trimWidth = (int)(trimHeight * nailRatio);
		}
		else {
			//trim height to match the nail ratio
			trimWidth = patternBmp.getWidth();
			trimHeight = (int)(trimWidth / nailRatio);
		}
		
		//don't have a shader tile a pattern if the width to
		//render is smaller than the pattern, otherwise the
		//pattern is cropped
		if ((double)trimWidth > drawRect.width()) {
			useTileMode = false;
		}
		
		if (useTileMode) {
			BitmapShader shader = new BitmapShader(patternBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			maskPaint.setShader(shader);
			canvas.drawPaint(maskPaint);
			// Clearing the shader keeps the shared mask paint plain for the saveLayer calls that
			// reuse it.
			maskPaint.setShader(null);
		}
		else {
			Rect trimRect = new Rect();
			trimRect.left = (patternBmp.getWidth() - trimWidth) / 2;
			trimRect.top = (patternBmp.getHeight() - trimHeight) / 2;
			trimRect.right = trimRect.left + trimWidth;
			trimRect.bottom = trimRect.top + trimHeight;

			canvas.drawBitmap(patternBmp, trimRect, drawRect, maskPaint);
		}
	}
	
	/**
	 * Draws the default base nail, then redraws it inside a SRC_ATOP layer through a color filter
	 * that adds color to each pixel, so the tint follows the nail's shading and stays inside its
	 * outline. The filter stays set on mColorPaint until the next call replaces it. Returns null
	 * if the default base nail cannot be loaded.
	 */
	public Bitmap getFakeNailWithColor(int color)
	{
		Bitmap nail = getDefaultBaseNail();
		if (nail == null) {
			return null;
		}
		
		Bitmap colorNail = BitmapUtils.createBitmap(nail.getWidth(), nail.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas bmpCanvas = new Canvas(colorNail);
		bmpCanvas.drawBitmap(nail, 0, 0, null);
        
        mColorPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.ADD));
    	bmpCanvas.saveLayer(new RectF(0, 0, colorNail.getWidth(), colorNail.getHeight()), mMaskPaint, Canvas.ALL_SAVE_FLAG);
    	bmpCanvas.drawBitmap(nail, 0, 0, mColorPaint);
    	bmpCanvas.restore();
        
        return colorNail;
	}
	
	
	/**
	 * Uses the same crop and tiling rules as drawPattern, measured against the default base nail's
	 * size. Inside the SRC_ATOP layer the nail is drawn first and the pattern is then ADDed onto
	 * it, so the nail's shading shows through and the result is clipped to the nail outline.
	 * Returns null when the pattern is null or the base nail cannot be loaded.
	 */
	public Bitmap getFakeNailWithPattern(Bitmap patternBmp, boolean useTileMode)
	{
		if (patternBmp == null) {
			return null;
		}
		Bitmap nail = getDefaultBaseNail();
		if (nail == null) {
			return null;
		}
		
		//create bmp and canvas for the fake nail
		Bitmap patternNail = BitmapUtils.createBitmap(nail.getWidth(), nail.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas bmpCanvas = new Canvas(patternNail);
		bmpCanvas.drawBitmap(nail, 0, 0, null);
		
		int trimWidth, trimHeight;
		double patternRatio = (double)patternBmp.getWidth() / (double)patternBmp.getHeight();
		double nailRatio = (double)patternNail.getWidth() / (double)patternNail.getHeight();
		Log.d(TAG, "patternRatio: " + patternRatio + "nailRatio" + nailRatio);

		if (patternRatio > nailRatio ) {
			//trim width to match the nail ratio
			trimHeight = patternBmp.getHeight();
			trimWidth = (int)(trimHeight * nailRatio);
		}
		else {
			//trim height to match the nail ratio
			trimWidth = patternBmp.getWidth();
			trimHeight = (int)(trimWidth / nailRatio);
		}
		
		//don't have a shader tile a pattern if the width to
		//render is smaller than the pattern, otherwise the
		//pattern is cropped
		if (trimWidth > patternNail.getWidth()) {
			useTileMode = false;
		}
		
    	bmpCanvas.saveLayer(new RectF(0, 0, patternNail.getWidth(), patternNail.getHeight()), mMaskPaint, Canvas.ALL_SAVE_FLAG);
    	bmpCanvas.drawBitmap(nail, 0, 0, mPatternPaint);
		
		if (useTileMode) {
			BitmapShader shader = new BitmapShader(patternBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			mPatternPaint.setShader(shader);
			bmpCanvas.drawPaint(mPatternPaint);
			mPatternPaint.setShader(null);
		}
		else {
			Rect trimRect = new Rect();
			trimRect.left = (patternBmp.getWidth() - trimWidth) / 2;
			trimRect.top = (patternBmp.getHeight() - trimHeight) / 2;
			trimRect.right = trimRect.left + trimWidth;
			trimRect.bottom = trimRect.top + trimHeight;
			Rect destRect = new Rect(0, 0, nail.getWidth(), nail.getHeight());

			bmpCanvas.drawBitmap(patternBmp, trimRect, destRect, mPatternPaint);
		}
		bmpCanvas.restore();
		
        
        return patternNail;
	}
	
	
	/**
	 * Scales the decoded bitmap, keeping its aspect ratio, until it covers the rect in both
	 * dimensions. For example, a 300x200 mask for a 100x100 rect becomes 150x100, and a 100x300
	 * mask stays 100x300. Callers draw it at 0,0, so any overflow falls past the right or bottom
	 * edge of the canvas.
	 */
	private Bitmap decodeBitmapToFillRect(RectF fillRect, String filePath) throws IOException
	{
		int fillWidth = (int)(fillRect.right - fillRect.left);
		final int fillHeight = (int)(fillRect.bottom - fillRect.top);
		final float fillRatio = (float)fillWidth / (float)fillHeight;
		
		//load bmp
		Bitmap bmp = BitmapUtils.decode(filePath, Bitmap.Config.ARGB_8888, true, -1);
		int bmpWidth = bmp.getWidth();  
		final int bmpHeight = bmp.getHeight();
		float bmpRatio = (float)bmpWidth / (float)bmpHeight;
		
		//scale unreduced bmp to fit fill rect
		bmpWidth = bmp.getWidth();
		int bmpTargetHeight = bmp.getHeight();
		if (bmpRatio > fillRatio) {
			//scale to match height and crop measure left/right
			bmpTargetHeight = fillHeight;
			bmpWidth = (int)(bmpTargetHeight * bmpRatio);
		} 
		else {
			//scale to match width and crop measure top/bottom
			bmpWidth = fillWidth;
			bmpTargetHeight = (int) (bmpWidth / bmpRatio);
		}
		
		Bitmap fillBmp = BitmapUtils.resize(bmp, bmpWidth, bmpTargetHeight, Bitmap.Config.ARGB_8888);
		
		return fillBmp;
	}
}
