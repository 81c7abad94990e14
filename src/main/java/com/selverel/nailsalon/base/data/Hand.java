package com.selverel.nailsalon.base.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;

import com.selverel.libs.data.PListParser;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.math.NumberUtils;
import com.selverel.nailsalon.base.NewPhotoManager;
import com.selverel.nailsalon.base.utils.MemoryManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class Hand {
	public final static String TAG = Hand.class.getSimpleName();
	
	/**
	 * Nail Shape, store the path to corresponding icon svg
	 */
	public enum NailShape {
		TRIANGLE("asset://libs/Style/pointed.svg"), 
		CIRCLE("asset://libs/Style/round.svg"), 
		ROUNDED_SQUARE("asset://libs/Style/rounded_square.svg"), 
		SQUARE("asset://libs/Style/square.svg");
		
		public String iconFilePath;
		private NailShape(String path) {
			this.iconFilePath = path;
		}
	};
	
	public enum NailLength {
		SHORT("asset://libs/Style/short.svg"), 
		MEDIUM("asset://libs/Style/medium.svg"), 
		LONG("asset://libs/Style/long.svg");
		
		public String iconFilePath;
		private NailLength(String path) {
			this.iconFilePath = path;
		}
	};
	
	public enum PaintMode {
		THUMB, INDEX, MIDDLE, RING, LITTLE, ALL;
	};
	
	public enum ModelType {
		NONE, SELVEREL, USER;
	}
	
	private static final String PROGRESS_BITMAP = "hand_bmp.png";
	private static final String PROGRESS_FILENAME = "hand_data.dat";
	public static final int STANDARD_SIZE_THUMB[] = {167, 305};
	public static final int STANDARD_SIZE_NAIL[] = {187, 311};
	/** The original bitmap size of nail bitmap's */
	int nailBmpSize[] = {STANDARD_SIZE_NAIL[0], STANDARD_SIZE_NAIL[1]};
	/** The original bitmap size of thumb bitmap */
	int thumbBmpSize[] = {STANDARD_SIZE_THUMB[0], STANDARD_SIZE_THUMB[1]};
	public static final int NUMBER_OF_NAILS = 5;
	public boolean isLeftHand = false;

	Nail mNails[] = new Nail[NUMBER_OF_NAILS];
	NailShape mNailShape;
	NailLength mNailLength;
	PaintMode mPaintMode, mLastSinglePaintMode;
	Nail mCurrentNail;
	Bitmap mOriginalBitmap;
	// this is used storing bitmap of single hand to a file and reading it out later
	private boolean bitmapSaved;
	// if the bitmap is a model, we will load only by path in the future
	private boolean isModelBitmap;
	private String mModelFilePath;
	private int mModelScaleFactor;
	
	ModelType mModelType;

	public Hand() {
		super();
		for (int i = 0; i < mNails.length; i++) {
			mNails[i] = new Nail();
			// Index 0 is the thumb, which uses its own standard size.
			if (i == 0) {
				mNails[i].mStandardSize = STANDARD_SIZE_THUMB;
			} else {
			    mNails[i].mStandardSize = STANDARD_SIZE_NAIL;
			}
		}
		mCurrentNail = mNails[0];
		setNailShape(NailShape.CIRCLE);
		mNailLength = NailLength.MEDIUM;
		mModelType = ModelType.NONE;
		mPaintMode = PaintMode.ALL;
		mLastSinglePaintMode = PaintMode.INDEX;
		mOriginalBitmap = null;
		bitmapSaved = false;
		isModelBitmap = false;
		mModelFilePath = "";
		mModelScaleFactor = 1;
	}
	
	/** initial values do the same thing */
	public void reset() {
		/* setNailShape decode the nail bmp size again and set it to all nails */
		setNailShape(NailShape.CIRCLE);
		for (Nail nail : mNails) {
			nail.reset();			
		}
		mCurrentNail = mNails[0];
		setNailLength(NailLength.MEDIUM);
		mPaintMode = PaintMode.ALL;
		mLastSinglePaintMode = PaintMode.INDEX;
	}
	
	/** Get original bitmap size of nail bitmap's (excluding thumb)
	 * @return Size array containing two values (e.g. int[0] = width, int[1] = height)
	 */
	public int[] getNailBitmapSize() {
		return nailBmpSize;
	}
	
	/** Get original bitmap size of thumb bitmap
	 * @return Size array containing two values (e.g. int[0] = width, int[1] = height)
	 */
	public int[] getThumbBitmapSize() {
		return thumbBmpSize;
	}

	/** decode nail's bitmap size only when user sets nail shape to save time */
	protected void decodeNailBitmapSizes() {
		String nailFileName = getBaseNailFileName()[1];
		String thumbFileName = getBaseNailFileName()[0];
		Log.d(TAG, "nail file name: " + nailFileName);
		Log.d(TAG, "nail file name: " + thumbFileName);
		
		BitmapFactory.Options opts = BitmapUtils.decodeBounds(nailFileName);
		if (opts != null && opts.outWidth > 0 && opts.outHeight > 0) {
			// Elements are written in place so arrays already handed to nails by setNailShape, or
			// returned by the getters, see the new size.
			nailBmpSize[0] = opts.outWidth;
			nailBmpSize[1] = opts.outHeight;
		} else {
			Log.e(TAG, "decode bounds failed for nails");
			System.arraycopy(STANDARD_SIZE_NAIL, 0, nailBmpSize, 0, 2);
		}
		opts = BitmapUtils.decodeBounds(thumbFileName);
		if (opts != null && opts.outWidth > 0 && opts.outHeight > 0) {
			thumbBmpSize[0] = opts.outWidth;
			thumbBmpSize[1] = opts.outHeight;
		} else {
			Log.e(TAG, "decode bounds failed for nails");
			System.arraycopy(STANDARD_SIZE_THUMB, 0, thumbBmpSize, 0, 2);
		}
	}

	/**
	 *  Set the template to all five nails or to the selected nail, given current painting mode.
	 */
	public void setNailTemplate(NailTemplate template) {
		if (mPaintMode == PaintMode.ALL) {
			for (Nail nail : mNails) {
				nail.setTemplate(template);
			}
		} else {
			// PaintMode ordinals THUMB..LITTLE (0..4) double as nail indexes, so this branch
			// relies on ALL never reaching it; reordering the enum would paint the wrong nail.
			int nailIndex = mPaintMode.ordinal();
			mNails[nailIndex].setTemplate(template);
		}
	}
	
	/** 
	 * Set product to the selected nail.
	 * The product is set to all nails if painting mode is set to all
	 */
	public void setNailProduct(NailProduct product) {
		mCurrentNail.setProduct(product); 
		
		if (mPaintMode.equals(PaintMode.ALL)) {
			for (Nail nail : mNails) {
				// The current nail gets the product first, then every nail copies from it, so in
				// ALL mode all five end up matching.
				nail.setProduct(mCurrentNail);
			}
		}
	}
	
	/**
	 * Change the painting mode to selected nail or to all nails.
	 */
	public void setPaintMode(PaintMode mode) {
		mPaintMode = mode;
		if (mode != PaintMode.ALL) {
			mLastSinglePaintMode = mode;
			// Same ordinal-to-index rule as setNailTemplate: only the five finger modes index
			// mNails, and ALL keeps the previous current nail.
			mCurrentNail = mNails[mode.ordinal()];
		}
	}
	
	public PaintMode getPaintMode() {
		return mPaintMode;
	}

	/** Set the growth of the nail for all */
	public void setNailLength(NailLength length) {
		// SHORT gives 0.95 and LONG gives 1.05 growth for every nail; MEDIUM and any other value
		// give 1.0.
		float growth = 1;
		switch (length) {
		case SHORT:
			growth = 0.95f;
			break;
		case LONG:
			growth = 1.05f;
			break;
		case MEDIUM:
		default:
			growth = 1.0f;
			break;
		}
		for (int i = 0; i < mNails.length; i++) {
			mNails[i].setGrowth(growth);
		}
		mNailLength = length;
	}
	
	public NailLength getNailLength() {
		return mNailLength;
	}
	
	/** Set the nail shape for all nails, also decode the original nail size here. */
	public void setNailShape(NailShape shape) {
		mNailShape = shape;
		decodeNailBitmapSizes();
		for (int i = 0 ; i < NUMBER_OF_NAILS; i++) {
			// thumb uses different nail dimensions comparing to other four fingers
			if (i == 0) {
				mNails[i].mOriginalBitmapSize = thumbBmpSize;
			} else {
				mNails[i].mOriginalBitmapSize = nailBmpSize;
			}
		}
	}
	
	public NailShape getNailShape() {
		return mNailShape;
	}
	
	public String[] getBaseNailFileName() {
		// The asset name is built from the shape's ordinal, and saved progress stores that ordinal
		// too, so reordering NailShape changes both the asset loaded and the meaning of old
		// progress files.
		String nailFileName = "asset://libs/Nails/nail" + mNailShape.ordinal() + ".png";
		String thumbFileName = "asset://libs/Nails/nail" + mNailShape.ordinal() + "Thumb.png";
		// Index 0 is the thumb and index 1 the other fingers, matching how decodeNailBitmapSizes
		// reads it.
		String fileName[] = {thumbFileName, nailFileName};
		return fileName;
	}
	
	public PaintMode getLastSinglePaintMode() {
		return mLastSinglePaintMode;
	}
	
	public Nail getCurrentNail() {
		return mCurrentNail;
	}
	
	public void setOriginalBitmap(Bitmap bitmap) {
		// Clearing both flags forces the next saveHandBitmap to write this bitmap as a file.
		mOriginalBitmap = bitmap;
		bitmapSaved = false;
		isModelBitmap = false;
	}
	
	public Bitmap getOriginalBitmap() {
		return mOriginalBitmap;
	}
	
	public void setAllNailTransforms(Matrix[] nailTransforms) {
		// A wrong-length array changes no nail at all, not even the first five.
		if (nailTransforms.length != NUMBER_OF_NAILS) {
			Log.e(TAG, "wrong number of nail transforms provided");
		} else {
			for (int i = 0; i < NUMBER_OF_NAILS; i++) {
				mNails[i].setTransform(nailTransforms[i]);
			}
		}
	}
	
	public Matrix[] getAllNailTransforms() {
		Matrix[] nailTransforms = new Matrix[NUMBER_OF_NAILS];
		for (int i = 0; i < NUMBER_OF_NAILS; i++) {
			nailTransforms[i] = mNails[i].getTransform();
		}
		return nailTransforms;
	}

	/**
	 * @param index index of the nail, valid range [0~4]
	 * @return specified nail object
	 */
	public Nail getNailAt(int index) {
		// Out-of-range indexes are clamped rather than rejected: -1 gives the thumb and 7 gives
		// the little finger.
		int clampIndex = NumberUtils.clamp(index, 0, NUMBER_OF_NAILS - 1);
		return mNails[clampIndex];
	}
	
	/**
	 * Copy undo properties of each nail against the matching nail of the given hand
	 * @param source reference hand object
	 */
	public void copyForUndo(Hand source) {
		for (int i = 0; i < NUMBER_OF_NAILS; i++) {
			mNails[i].copyForUndo(source.mNails[i]);
		}
	}
	
	/**
	 * Copy essential properties of the given hand into this hand for adjust
	 * Such as the original bitmap and nail transforms
	 * @param source reference hand object
	 */
	public void copyForAdjust(Hand source) {
		isLeftHand = source.isLeftHand;
		// Goes through setOriginalBitmap, so the copied bitmap is treated as a user bitmap and
		// saved as a file even if the source was a model.
		setOriginalBitmap(source.getOriginalBitmap());
		copyTransforms(source);
	}
	
	public void copyTransforms(Hand source) {
		for (int i = 0; i < NUMBER_OF_NAILS; i++) {
			mNails[i].copyTransforms(source.getNailAt(i));
		}		
	}

	/**
	 * We can only draw a representation if
	 * 1. All 5 nails have a valid nail template (e.g. not null)
	 * 2. For each nail, the set of nail products is the same size of layers defined by the nail template
	 * @return false if any of the above fails
	 */
	public boolean canDraw() {
		if (mNails == null) return false;
		for (int i = 0; i < mNails.length; i++) {
			if (mNails[i].mTemplate == null) return false;
			if (mNails[i].mProducts == null) return false;
			// Every template layer needs a non-null product; saveProgress writes one entry per
			// layer and relies on this check.
			if (mNails[i].mTemplate.numberOfLayers != mNails[i].mProducts.length) return false;
			for (int j = 0; j < mNails[i].mTemplate.numberOfLayers; j++)
				if (mNails[i].mProducts[j] == null) return false;
		}
		
		return true;
	}
	
	public void printColors(String tag) {
		for(int i = 0; i < NUMBER_OF_NAILS; i++) {
			if (mNails[i].mProducts != null && mNails[i].mProducts[0] != null)
				Log.d("TAG", tag + " printColors: nail " + i + " color: " + mNails[i].mProducts[0].color);
		}
	}
	
	/** load a model to current hand
	 * @param modelIndex 1~5
	 */
	public void loadModel(final int modelIndex) {
		Log.d(TAG, "loading model...");
		// Model indexes are 1-based; out-of-range values are clamped, so 0 loads model 1 and 9
		// loads model 5.
		int index = NumberUtils.clamp(modelIndex, 1, 5);
		// Clears templates, products and modes before a model replaces the hand; the bitmap stays
		// until a decode succeeds.
		reset();
		isLeftHand = true;
		
		ArrayList<Object> fileNames = PListParser
        .parseToArray("asset://libs/Models/" + "Models.plist");
		ArrayList<Object> objects = (ArrayList<Object>) fileNames.get(index - 1);
		String fileName = (String) objects.get(1);
		
		int tries = 0;
		final int maxTries = 3;
		Bitmap bmp = null;
		int scale = 1;
		// Up to three attempts; an IOException also retries. If all fail, bmp stays null and the
		// hand keeps its reset nails and its previous bitmap.
		while (bmp == null && tries < maxTries) {
			tries++;
			try {
				scale = BitmapUtils.getSampleScale("asset://libs/Models/" + fileName, MemoryManager.getPixelCountForPhoto());
		        bmp = BitmapUtils.decode("asset://libs/Models/" + fileName, Bitmap.Config.ARGB_8888, true, scale * (-1));
		        Log.d(TAG, "model bitmap size: " + bmp.getWidth() + " x " + bmp.getHeight() + " scale factor: " + scale + " on try number " + tries);
		        // Path and scale are recorded only after a successful decode, so loadProgress can
		        // decode the model again from them instead of a saved file.
		        mModelFilePath = "asset://libs/Models/" + fileName;
		        mModelScaleFactor = scale;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				MemoryManager.reduceForLowMemory();

				// Only the final failed try reports out-of-memory non-silently; earlier ones just
				// free memory and retry.
				final boolean silent = tries != maxTries;
				MemoryManager.onOutOfMemoryDetected(silent);
			}
		}
		
		if (bmp != null) {
			mOriginalBitmap = bmp;
			bitmapSaved = false;
			isModelBitmap = true;
			
			// set nail transforms
			for (int i = 0; i < NUMBER_OF_NAILS; i++) {
				// Each model entry stores the five nail matrices at elements 5, 7, 9, 11, 13.
				int index1 = 5 + i * 2;
				String strNailMatrix = (String) objects.get(index1);
				// Drops the first and the last character of the plist string, the brackets, before
				// splitting on commas.
				strNailMatrix = strNailMatrix.substring(1, strNailMatrix.length() - 1);
				String matrixValues[] = strNailMatrix.split("[,]");
				float iosMatrix[] = new float[matrixValues.length];
				for (int j = 0; j < matrixValues.length; j++) {
					iosMatrix[j] = Float.parseFloat(matrixValues[j]);
				}
				// convert nail matrix from iOS to Android
				float androidMatrix[] = {iosMatrix[0], iosMatrix[2], iosMatrix[4],
										 iosMatrix[1], iosMatrix[3], iosMatrix[5],
										 0, 0, 1};
				Matrix nailMatrix = new Matrix();
				nailMatrix.setValues(androidMatrix);
				
				int wid;
				int hgt;
				if (i == 0) {
					wid = STANDARD_SIZE_THUMB[0];
					hgt = STANDARD_SIZE_THUMB[1];
				} else {
					wid = STANDARD_SIZE_NAIL[0];
					hgt = STANDARD_SIZE_NAIL[1];
				}
				
				//apply bitmap fit ratio
				nailMatrix.preTranslate(-wid / 2.0f, -hgt / 2.0f);
				nailMatrix.postTranslate(wid / 2.0f, hgt / 2.0f);
				// Brings the transform to the decoded bitmap's size; e.g. a 932 px wide bitmap
				// decoded at scale 2 gives fitRatio 1864/1865 ≈ 0.9995 and a final factor of about
				// 0.4997.
				float fitRatio = (float)bmp.getWidth() * scale / 1865.0f;
				nailMatrix.postScale(1.0f / scale * fitRatio, 1.0f / scale * fitRatio);
				
				getNailAt(i).setTransform(nailMatrix);
				float iMatrix[] = new float[9];
				getNailAt(i).getTransform().getValues(iMatrix);
				for (int j = 0; j < iMatrix.length; j++) {
					Log.d(TAG, "nail " + i + " matrix set" + j + " : " + iMatrix[j]);
				}
			}

			// set nail's width and height
			for (int i = 0; i < NUMBER_OF_NAILS; i++) {
				// The nail sizes follow the matrices, at elements 15, 17, 19, 21, 23.
				int index2 = 5 + NUMBER_OF_NAILS * 2 + i * 2;
				String strNailSize = (String) objects.get(index2);
				strNailSize = strNailSize.substring(1, strNailSize.length() - 1);
				String nailSizeValues[] = strNailSize.split("[,]");
				float nailSize[] = new float[nailSizeValues.length];
				for (int j = 0; j < nailSizeValues.length; j++) {
					nailSize[j] = Float.parseFloat(nailSizeValues[j]);
				}
				getNailAt(i).setWidth(nailSize[0]);
				getNailAt(i).setLength(nailSize[1]);
			}
		}
	}

	/**
	 * Only save bitmap if it's not saved.
	 * In case of model bitmap, we only need to record the path and scale factor.
	 * @param progressDir the directory which we store all the progress related data.
	 */
	public boolean saveHandBitmap(File progressDir) {
		Log.d(TAG, "saving Hand bitmap...");
		
		// A model bitmap is never written to disk; its path and scale factor are saved by
		// saveProgress instead.
		if (isModelBitmap) {
			Log.d(TAG, "Model bitmap...");
			bitmapSaved = true;
		} else {
			if (bitmapSaved) {
				Log.d(TAG, "Already saved bitmap...");
			} else {
				// save file to users dirctory
				if (progressDir != null && progressDir.isDirectory()) {
					File bitmapFile = new File(progressDir,
							PROGRESS_BITMAP);
					if (bitmapFile.exists()) {
						if (bitmapFile.isFile()) {
							bitmapFile.delete();
						} else {
							Log.e(TAG,
									"Should be a file: "
											+ bitmapFile.getAbsolutePath());
							return false;
						}
					}

					Log.d(TAG, "calling NewPhoto save bitmap...");
					bitmapSaved = NewPhotoManager.saveBitmap(mOriginalBitmap, bitmapFile);
				} else {
					Log.e(TAG, "Not a valid progress directory");
					return false;
				}
			}
		}

		return bitmapSaved;
	}
	
	/**
	 * The write order here is the file format; loadProgress reads the same fields in the same
	 * order, so both must change together.
	 */
	public boolean saveProgress(File progressDir, List<NailTemplate> templatesList, List<NailProduct> productsList, List<NailProduct> customProductsList) {
		// check validity of input directory
		if (progressDir == null || !progressDir.isDirectory()) {
			Log.e(TAG, "Not a valid progress directory");
			return false;
		}
		
		// check validity of lists
		if (templatesList == null || productsList == null || customProductsList == null) {
			Log.e(TAG, "Invalid lists of templates and products");
			return false;
		}
		
		// check validity of data for save, before anything of an earlier save is replaced
		if (!canDraw()) {
			Log.e(TAG, "Data not valid for save");
			return false;
		}
		
		// The bitmap must be on disk, or be a model, before data is written, since loadProgress
		// fails without it.
		saveHandBitmap(progressDir);
		if (!bitmapSaved) {
			Log.e(TAG, "Hand bitmap failed to save for progress");
			return false;
		}
		
		File dataFile = new File(progressDir, PROGRESS_FILENAME);

		if (dataFile.exists()) {
			if (dataFile.isFile()) {
				// if it is a file, delete it.
				dataFile.delete();
			} else {
				Log.e(TAG, "Should be a file: " + dataFile.getAbsolutePath());
				return false;
			}
		}
		
		boolean success = false;
		DataOutputStream ostream = null;
		try {
			OutputStream out = new FileOutputStream(dataFile);
			ostream = new DataOutputStream(out);
			
			// save bitmap
			ostream.writeBoolean(isModelBitmap);
			writeStringToDataOutputStream(ostream, mModelFilePath);
			ostream.writeInt(mModelScaleFactor);
			
			// save other data
			ostream.writeBoolean(isLeftHand);
			ostream.writeInt(mNailShape.ordinal());
			ostream.writeInt(mNailLength.ordinal());
			
			// save each nail 
			for (int i = 0; i < Hand.NUMBER_OF_NAILS; i++) {
				ostream.writeFloat(mNails[i].mPositionX);
				ostream.writeFloat(mNails[i].mPositionY);
				ostream.writeFloat(mNails[i].mRotation);
				ostream.writeFloat(mNails[i].mScale);
				ostream.writeFloat(mNails[i].mLength);
				ostream.writeFloat(mNails[i].mWidth);
				ostream.writeFloat(mNails[i].mGrowth);
				
				// write nail template
				int template_index = templatesList.indexOf(mNails[i].mTemplate);
				ostream.writeInt(template_index);
				
				// write nail products
				int number_layers = mNails[i].mTemplate.numberOfLayers;
				for(int j = 0; j < number_layers; j++) {
					// write flag for custom
					boolean iscustom = mNails[i].mProducts[j].isCustomProduct;
					ostream.writeBoolean(iscustom);
					
					// write the product index
					int prod_index = 0;
					if (iscustom) {
						// A product that is in neither list is stored as -1 and comes back as the
						// default product on load.
						prod_index = customProductsList.indexOf(mNails[i].mProducts[j]);
					} else {
						prod_index = productsList.indexOf(mNails[i].mProducts[j]);						
					}
					ostream.writeInt(prod_index);
				}
			}
			
			success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(ostream);
		}
		
		if (!success) {
			// Removes a partially written file so a later load does not read truncated data.
			dataFile.delete();
		}
		
		return success;
	}

	public boolean loadProgress(File progressDir, List<NailTemplate> templatesList, List<NailProduct> productsList, List<NailProduct> customProductsList) {
		// check validity of input directory
		if (progressDir == null || !progressDir.isDirectory()) {
			Log.e(TAG, "Not a valid progress directory");
			return false;
		}
		
		// check validity of lists
		if (templatesList == null || productsList == null || customProductsList == null) {
			Log.e(TAG, "Invalid lists of templates and products");
			return false;
		}
		
		File dataFile = new File(progressDir, PROGRESS_FILENAME);

		if (!dataFile.isFile()) {
			Log.e(TAG, "Should be a file: " + dataFile.getAbsolutePath());
			return false;
		}
		
		boolean success = false;
		DataInputStream istream = null;
		try {
			InputStream in = new FileInputStream(dataFile);
			istream = new DataInputStream(in);
			
			// read bitmap
			isModelBitmap = istream.readBoolean();
			mModelFilePath = readStringFromDataInputStream(istream);
			mModelScaleFactor = istream.readInt();
			
			// read other data
			isLeftHand = istream.readBoolean();
			// Goes through setNailShape so the nail and thumb bitmap sizes are decoded again for
			// the stored shape.
			setNailShape(NailShape.values()[istream.readInt()]);
			mNailLength = NailLength.values()[istream.readInt()];
			
			// read each nail
			for (int i = 0; i < Hand.NUMBER_OF_NAILS; i++) {
				mNails[i].mPositionX = istream.readFloat();
				mNails[i].mPositionY = istream.readFloat();
				mNails[i].mRotation = istream.readFloat();
				mNails[i].mScale = istream.readFloat();
				mNails[i].mLength = istream.readFloat();
				mNails[i].mWidth = istream.readFloat();
				mNails[i].mGrowth = istream.readFloat();
				
				// read nail template
				int template_index = istream.readInt();
				Log.d(TAG, "loading template index " + template_index);
				if (template_index >= 0 && template_index < templatesList.size()) {
					mNails[i].setTemplate(templatesList.get(template_index));
				}
				if (mNails[i].mTemplate == null || template_index < 0 || template_index >= templatesList.size()) {
					Log.e(TAG, "failed to find template");
					// Returning here leaves nails already read in this call overwritten; the
					// stream is still closed by the finally block.
					return false;
				}
				
				// load nail products
				int number_layers = mNails[i].mTemplate.numberOfLayers;
				for(int j = 0; j < number_layers; j++) {
					// read flag of custom
					boolean iscustom = istream.readBoolean();
					// read product index
					int prod_index = istream.readInt();
					if (iscustom) {
						if (prod_index >= 0 && prod_index < customProductsList.size()) {
							mNails[i].setProduct(customProductsList.get(prod_index));
						}
					} else {
						if (prod_index >= 0 && prod_index < productsList.size()) {
							mNails[i].setProduct(productsList.get(prod_index));
						}	
					}
					
					if (mNails[i].mProducts[j] == null) {
						Log.d(TAG, "failed to find product");
						mNails[i].setDefaultProduct();
					}
				}
			}
			
			success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(istream);
		}
		
		if (!success) {
			return false;
		} else {		
			Bitmap bmp = null;
			if (isModelBitmap) {
				try {
					// Uses the same negated scale factor as loadModel, so the restored model comes
					// out at the same size.
					bmp = BitmapUtils.decode(mModelFilePath, Bitmap.Config.ARGB_8888, false, mModelScaleFactor * (-1));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			} else {
				// load file from users dirctory
				File bitmapFile = new File(progressDir, PROGRESS_BITMAP);
				if (!bitmapFile.isFile()) {
					Log.e(TAG, "Should be a file: " + bitmapFile.getAbsolutePath());
					return false;
				}
				
				try {
					bmp = BitmapUtils.decode(bitmapFile, Bitmap.Config.ARGB_8888, false, -1);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
				
			if (bmp == null) {
				return false;
			} else {
				mOriginalBitmap = bmp;
				// Marks the bitmap as already on disk so the next save does not rewrite it.
				bitmapSaved = true;
			}
		}
		
		return true;
	}
	
	public static void writeStringToDataOutputStream(DataOutputStream ostream, String str) throws IOException {
		if (ostream == null) return;
		
		// Null and empty strings are both written as length 0.
		if (TextUtils.isEmpty(str)) {
			ostream.writeInt(0);
		} else {
			int N = str.length();
			ostream.writeInt(N);
			// Writes two bytes per UTF-16 char after the char count, matching readChar in the
			// reader.
			ostream.writeChars(str);
		}
	}
	
	public static String readStringFromDataInputStream(DataInputStream istream) throws IOException {
		if (istream == null) return null;
		
		String tempStr = null;
		int N = istream.readInt();
		// A zero or negative length gives null, so an empty string saved here comes back as null.
		if (N > 0) {
			StringBuilder builder = new StringBuilder(N);
			for (int i = 0; i < N; i++) {
				char c = istream.readChar();
				builder.append(c);
			}
			tempStr = builder.toString();
		}
		
		return tempStr;
	}
}
