/*
 * Holds one nail's layered products and its placement on screen, and converts that placement to
 * and from Android Matrix objects. setTemplate sizes the product array and setProduct fills it
 * slot by slot, with mCurProductIndex as a cursor that wraps back to 0; the default-product and
 * copy methods drive the same cursor. Position, rotation, scale, width, length and growth are
 * plain fields: getTransform and getAdjustedTransform build a matrix from them, and setTransform
 * and setAdjustedTransform peel the same steps back off a matrix to recover them. All four share
 * one scratch matrix.
 */
package com.selverel.nailsalon.base.data;

import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.selverel.math.MatrixUtils;
import com.selverel.math.NumberUtils;

import java.io.DataInputStream;

public class Nail {

	static final String TAG = Nail.class.getSimpleName();

	public static final float NAIL_LENGTH_MIN = 0.2f;
	public static final float NAIL_LENGTH_MAX = 1.8f;
	public static final float NAIL_WIDTH_MIN = 0.2f;
	public static final float NAIL_WIDTH_MAX = 1.8f;

	NailTemplate mTemplate;
	NailProduct[] mProducts;
	
	float mPositionX = 0.f;
	float mPositionY = 0.f;
	float mScale = 1.f;
	float mRotation = 0.f;
	float mLength = 1.f;
	float mWidth = 1.f;
	float mGrowth = 1.f;
	/**
	 * Scratch matrix shared by all four transform methods; each resets or overwrites it, so a
	 * matrix returned by a getter changes on the next transform call and must be copied if kept.
	 */
	Matrix	mTransformation = new Matrix();
	/**
	 * Next slot setProduct writes; -1 means no template is set, 0 after setTemplate.
	 */
	int			mCurProductIndex = -1;

	/**
	 * Both fields start as the same array, index 0 as x size and 1 as y size, so the
	 * bitmap-to-standard scale in the adjusted transforms is 1 unless one of them is reassigned.
	 */
	int[]		mOriginalBitmapSize = Hand.STANDARD_SIZE_NAIL;
	int[]		mStandardSize = Hand.STANDARD_SIZE_NAIL;
	
	
	public void setTemplate(NailTemplate template) {
		mTemplate = template;
		// Every slot starts null and setProduct writes into this array.
		mProducts = new NailProduct[template.numberOfLayers];
		mCurProductIndex = 0;
	}
	
	public void setProduct(NailProduct product) {
		// Requires setTemplate first: with no template mProducts is null and the index is -1, so
		// this line throws.
		mProducts[mCurProductIndex] = product;
		mCurProductIndex += 1;
		// The cursor wraps after the last layer: with 3 layers, calls fill slots 0, 1, 2 and a
		// fourth call overwrites slot 0.
		if (mCurProductIndex == mTemplate.numberOfLayers) {
			mCurProductIndex = 0;
		} else if (mCurProductIndex > mTemplate.numberOfLayers) {
			throw new RuntimeException("This shouldn't happen");
		}
	}
	public void setProduct(Nail nail) {
		mTemplate   = nail.mTemplate;
		if (nail.mProducts != null) {
			// clone copies the array, not the products, so both nails share the same NailProduct
			// objects but can replace slots independently; a null source array leaves this nail's
			// own array in place.
			mProducts   = nail.mProducts.clone();
		}
		mCurProductIndex = nail.mCurProductIndex;
	}	
	public NailTemplate getNailTemplate() {
		return mTemplate;
	}
	public NailProduct[] getNailProducts() {
		return mProducts;
	}
	
	public int getCurrentNailProductIndex() {
		return mCurProductIndex;
	}
	
	/**
	 * Clears only the product state; position, scale and the other transform fields keep their
	 * values.
	 */
	public void reset() {
		mTemplate = null;
		mProducts = null;
		mCurProductIndex = -1;
	}
	
	public void load(DataInputStream stream) {
	}
	
	public Matrix getTransform() {
		mTransformation.reset();
		// Moves the standard-size nail's center to the origin so rotation and scale pivot around
		// it, then places that center at the stored position.
		mTransformation.preTranslate(mStandardSize[0] * -0.5f, mStandardSize[1] * -0.5f);
		mTransformation.postRotate(mRotation);
		mTransformation.postScale(mScale, mScale);
		mTransformation.postTranslate(mPositionX, mPositionY);
		return mTransformation;
	}
	
	public Matrix getAdjustedTransform() {
		
		mTransformation.reset();
		
		Log.d(TAG, "original bitmap sizes: " + mOriginalBitmapSize[0] + "  " + mOriginalBitmapSize[1]);
		Log.d(TAG, "standard nail sizes: " + mStandardSize[0] + "  " + mStandardSize[1]);
		
		// Centers the source bitmap and rescales it to the standard nail size.
		mTransformation.postTranslate(mOriginalBitmapSize[0] * -0.5f, mOriginalBitmapSize[1] * -0.5f);
		float xScale = (float) mStandardSize[0] / mOriginalBitmapSize[0];
		float yScale = (float) mStandardSize[1] / mOriginalBitmapSize[1];
		mTransformation.postScale(xScale, yScale);
		// Growth stretches the nail vertically about its bottom edge: the edge at +h/2 is moved to
		// 0, scaled and moved back, so with h 200 and growth 1.5 the top goes from -100 to -200
		// while the bottom stays at 100.
		mTransformation.postTranslate(0.f, mStandardSize[1] * -0.5f);
		mTransformation.postScale(1.f, mGrowth);
		mTransformation.postTranslate(0.f, mStandardSize[1] * 0.5f);
		// Width and length scale the nail's own axes before rotation, so they stay aligned with
		// the nail rather than the screen.
		mTransformation.postScale(mScale * mWidth, mScale * mLength);
		mTransformation.postRotate(mRotation);
		mTransformation.postTranslate(mPositionX, mPositionY);
		
		return mTransformation;
		
	}
	
	public void setAdjustedTransform(Matrix transform) {
		
		if (transform != null) {
			mTransformation.set(transform);
			// Each pre-operation cancels the innermost remaining step of getAdjustedTransform
			// (centering, bitmap rescale, then the three growth steps), leaving only the width and
			// length scale, rotation and translation; mGrowth and mLength are used here, not
			// recovered.
			mTransformation.preTranslate(mOriginalBitmapSize[0] * 0.5f, mOriginalBitmapSize[1] * 0.5f);
			float xScale = (float) mOriginalBitmapSize[0] / mStandardSize[0];
			float yScale = (float) mOriginalBitmapSize[1] / mStandardSize[1];
			mTransformation.preScale(xScale, yScale);
			mTransformation.preTranslate(0.f, mStandardSize[1] * 0.5f);
			mTransformation.preScale(1.f, 1.f / mGrowth);
			mTransformation.preTranslate(0.f, mStandardSize[1] * -0.5f);

			float[] matFloats = new float[9];
			
			mTransformation.getValues(matFloats);
			// What remains keeps the translation in its last column, which is the nail's position.
			mPositionX = matFloats[Matrix.MTRANS_X];
			mPositionY = matFloats[Matrix.MTRANS_Y];
			mTransformation.postTranslate(-mPositionX, -mPositionY);

			mRotation = MatrixUtils.getAngle(mTransformation, true);
			mTransformation.postRotate(-mRotation);

			// With rotation removed the X scale is mScale times mWidth: if getScaleX reads 2.4
			// with mWidth 1.2, mScale becomes 2.0.
			mScale = MatrixUtils.getScaleX(mTransformation) * (1.f/mWidth);
		}
	}
	
	public void setTransform(Matrix matrix) {

		if (matrix != null) {
			mTransformation.set(matrix);
			// Undoes the centering step of getTransform; position, rotation and uniform scale are
			// then read off in the same order as in setAdjustedTransform.
			mTransformation.preTranslate(mStandardSize[0] * 0.5f, mStandardSize[1] * 0.5f);
			float matFloats[] = new float[9];
			mTransformation.getValues(matFloats);
			mPositionX = matFloats[Matrix.MTRANS_X];
			mPositionY = matFloats[Matrix.MTRANS_Y];
			mTransformation.postTranslate(-mPositionX, -mPositionY);
			mRotation = MatrixUtils.getAngle(mTransformation, true);
			mTransformation.postRotate(-mRotation);
			mScale = MatrixUtils.getScaleX(mTransformation);
		}
	}
	
	public void setLength(float lengthPercent) {
		mLength = NumberUtils.clamp(lengthPercent, Nail.NAIL_LENGTH_MAX, Nail.NAIL_LENGTH_MIN);
	}
	
	public void setWidth(float widthPercent) {
		mWidth = NumberUtils.clamp(widthPercent, Nail.NAIL_WIDTH_MAX, Nail.NAIL_WIDTH_MIN);
	}
	
	public float getLength() {
		return mLength;
	}
	
	public float getWidth() {
		return mWidth;
	}
	
	public void setGrowth(float growthPercent) {
		mGrowth = NumberUtils.clamp(growthPercent, Nail.NAIL_WIDTH_MIN, Nail.NAIL_WIDTH_MAX);
	}

	// Maps the length range [min, max] onto [0, 1]
	public float getLengthInPercent() {
		// With mLength 1.0: (1.0 - 0.2) / 1.6 = 0.5.
		float result = (mLength - Nail.NAIL_LENGTH_MIN) * (1.f / (Nail.NAIL_LENGTH_MAX - Nail.NAIL_LENGTH_MIN));
		return NumberUtils.clamp(result, 1.f, 0.f);
	}
	
	// Maps the width range [min, max] onto [0, 1]
	public float getWidthInPercent() {
		float result = (mWidth - Nail.NAIL_WIDTH_MIN) * (1.f / (Nail.NAIL_WIDTH_MAX - Nail.NAIL_WIDTH_MIN));
		return NumberUtils.clamp(result, 1.f, 0.f);
	}
	
	public void setLengthInPercent(float percent) {
		percent = NumberUtils.clamp(percent, 1.f, 0.f);
		// Linear mapping from [0, 1] onto [0.2, 1.8]: 0.5 gives 0.5 * 1.8 + 0.5 * 0.2 = 1.0, the
		// default length.
		float result = percent * (Nail.NAIL_LENGTH_MAX) + (1.f - percent) * (Nail.NAIL_LENGTH_MIN);
		mLength = result;
	}
	
	public void setWidthInPercent(float percent) {
		percent = NumberUtils.clamp(percent, 1.f, 0.f);
		float result = percent * (Nail.NAIL_WIDTH_MAX) + (1.f - percent) * (Nail.NAIL_WIDTH_MIN);
		mWidth = result;
	}
	
	public void copyForUndo(Nail nail) {
		
		mTemplate = nail.mTemplate;
		if (nail.mProducts != null) {
			mProducts = nail.mProducts.clone();
		}
		// Unlike setProduct(Nail), the cursor restarts at slot 0 rather than taking the source's.
		mCurProductIndex = 0;
		
	}
	
	public void copyTransforms(Nail nail) {
		
		// Copies placement and size only; mGrowth, the products and the template are left as they
		// are.
		mRotation = nail.mRotation;
		mScale = nail.mScale;
		mPositionX = nail.mPositionX;
		mPositionY = nail.mPositionY;
		mLength = nail.mLength;
		mWidth = nail.mWidth;

	}

	public void printTransforms(String msg) {
		Log.d(TAG, String.format(msg + " current nail transforms %f, %f, %f, %f, %f, %f",
			mRotation, mScale, mPositionX, mPositionY, mLength, mWidth));
	}

	public boolean canSetProduct(int productIndex) {
		
		// Returns true only when a template with at least one layer, a product array and an
		// in-range index all exist; an empty slot still counts as settable and is only logged.
		boolean success = false;
		
		if (mTemplate == null) {
			Log.e(TAG, "canSetProducts: template is null");
		} else if (mTemplate.numberOfLayers < 1) {
			Log.e(TAG, "canSetProducts: template has strange number of layers");
		} else if (mProducts == null) {
			Log.e(TAG, "canSetProducts: products list is null");
		} else if (productIndex >= mProducts.length || productIndex < 0) {
			Log.e(TAG, "canSetProducts: product index out of range");
		} else {
			if (mProducts[productIndex] == null) {
				Log.d(TAG, "canSetProducts: Note: product is null");
			}
			success = true;
		}

		return success;
		
	}

	
	public void setDefaultProduct() {
		
		if (canSetProduct(mCurProductIndex)) {
			
			boolean addWhite = false;
			boolean addGray  = false;
			
			// Slot 0 gets white, slot 1 gets gray only in three-layer templates, and every other
			// slot, including an unexpected index, gets black; setProduct then advances the
			// cursor.
			switch (mCurProductIndex) {
			
			case 0:
				addWhite = true;
				break;
				
			case 1:
				if (mTemplate.numberOfLayers == 3) {
					addGray = true;
				}
				break;
				
			case 2:
				break;
				
				default:
					Log.e(TAG, "setDefaultProduct: strange mCurrentProductIndex value");
			}
			
			if (addWhite) {
				NailProduct whiteProduct = new NailProduct();
				whiteProduct.color = Color.WHITE;
				whiteProduct.avgColor = Color.WHITE;
				setProduct(whiteProduct);
			} else if (addGray) {
				NailProduct grayProduct = new NailProduct();
				grayProduct.color = Color.GRAY;
				grayProduct.avgColor = Color.GRAY;
				setProduct(grayProduct);
			} else {
				NailProduct blackProduct = new NailProduct();
				blackProduct.color = Color.BLACK;
				blackProduct.avgColor = Color.BLACK;
				setProduct(blackProduct);
			}
		
		}
	}
	
	
	public void setDefaultProducts() {
		
		if (mTemplate != null) {
			
			// Starting at slot 0 fills in order: 3 layers get white, gray, black; 2 get white,
			// black; 1 gets white. After a full fill the cursor wraps to 0; other layer counts add
			// nothing.
			mCurProductIndex = 0;
			
			boolean addWhite = false;
			boolean addGray  = false;
			boolean addBlack = false;
			
			switch (mTemplate.numberOfLayers) {
			
			case 3:
				addWhite = true;
				addGray  = true;
				addBlack = true;
				break;
				
			case 2:
				addWhite = true;
				addBlack = true;
				break;
				
			case 1:
				addWhite = true;
				break;
				
			}
			
			if (addWhite) {
				NailProduct whiteProduct = new NailProduct();
				whiteProduct.color = Color.WHITE;
				whiteProduct.avgColor = Color.WHITE;
				Log.d(TAG, "at white, current product index: " + mCurProductIndex);
				setProduct(whiteProduct);
			}
			if (addGray) {
				NailProduct grayProduct = new NailProduct();
				grayProduct.color = Color.GRAY;
				grayProduct.avgColor = Color.GRAY;
				setProduct(grayProduct);
			}
			if (addBlack) {
				NailProduct blackProduct = new NailProduct();
				blackProduct.color = Color.BLACK;
				blackProduct.avgColor = Color.BLACK;
				setProduct(blackProduct);
			}
		}
	}
	
}
