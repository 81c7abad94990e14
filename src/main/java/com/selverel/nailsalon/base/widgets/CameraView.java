/*
 * Shows a live camera preview inside a FrameLayout, picks a picture size and a preview size with
 * matching aspect ratio, and hands captured bitmaps to a Delegate. Visibility changes and the
 * hosting SignalActivity's onPause/onResume signals drive getCameraStartPreview and
 * stopPreviewReleaseCamera. The camera is only opened after setEnableGetCamera(true). The chosen
 * sizes, surface size and rotations are kept in fields across restarts, and the picture callback
 * reads them to build the screen-to-image matrix. setCameraDisplayOrientation must run before size
 * selection, because aspect matching reads mDisplayOrientation.
 */
package com.selverel.nailsalon.base.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.signal.SignalManager;
import com.selverel.math.NumberUtils;
import com.selverel.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as a signal listener in init, so the activity lifecycle reaches onSignal without the
 * activity calling this view directly.
 */
public class CameraView extends FrameLayout implements SignalManager.SignalListener {

	public static final String TAG = CameraView.class.getSimpleName();

	/**
	 * FULL_SCREEN sizes the surface to cover the target on both axes, so one side can overflow;
	 * FIT_CENTER sizes it to fit inside the target, so one side can fall short.
	 */
	public enum PreviewFitMode {
		FULL_SCREEN,
		FIT_CENTER
	};

	/**
	 * Stays false until setEnableGetCamera(true), and until then getCameraStartPreview only logs a
	 * warning.
	 */
	private boolean				mEnableGetCamera 			= false;
	private int					mDefaultCameraFacing 		= Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * Set in init from getCameraIndex; -1 only when DeviceInfo reports no cameras.
	 */
	private int 				mCameraIndex 				= 0;
	private Camera 				mCamera 					= null;
	/**
	 * Computed on the first successful start together with mImageSize and never cleared by
	 * stopPreviewReleaseCamera, so later restarts reuse it.
	 */
	private Camera.Size			mPreviewSize				= null;
	/**
	 * Computed once from mPreviewSize; later calls to setPreviewFitMode do not change it after it
	 * is set.
	 */
	private int[]				mSurfaceViewSize			= null;
	/**
	 * Default target is a square, screen width by screen width, until setPreviewFitMode replaces
	 * it.
	 */
	private int[] 				mTargetSurfaceViewSize 		= new int[] { DeviceInfo.getScreenWidth(), DeviceInfo.getScreenWidth() };
	private CameraPreview 		mPreview 					= null;
	PreviewFitMode				mPreviewFitMode 			= PreviewFitMode.FULL_SCREEN;
	/**
	 * One instance is reset and rebuilt for each picture, and that same instance is passed to the
	 * delegate.
	 */
	private Matrix 				mScreenToImageMatrix;
	/**
	 * The degrees last passed to Camera.setDisplayOrientation; getImageSizeInfos,
	 * getProportionalSurfaceViewSize and setScreenToImageMatrix swap preview width and height when
	 * it is 90 or 270.
	 */
	int 						mDisplayOrientation;
	/**
	 * Computed once in init from the display rotation at construction time, and used to swap
	 * picture dimensions.
	 */
	int 						mImageRotation;
	private Camera.Size			mImageSize					= null;
	private Camera.PictureCallback	mPictureCallback;
	/**
	 * An area in pixels; a picture size qualifies only if its area is strictly below it.
	 */
	int							mImageSizeLimit;		// width * height
	Delegate					mDelegate					= null;

	public interface Delegate {
		public void onPictureCaptured(CameraView caller, Bitmap capturedImage, Matrix screenToImage);
		public void onCameraFail(CameraView caller);
	}

	/**
	 * One entry per supported picture size, listing the supported preview sizes whose aspect ratio
	 * matches it; hasPreSizes is true when that list is non-empty.
	 */
	public class ImageSizeInfo {
		public Camera.Size imageSize = null;
		public int imageArea = 0;
		public boolean hasPreSizes = false;
		public ArrayList<Camera.Size> previewSizes = new ArrayList<Camera.Size>();
	}

	public CameraView(Context context) {
		super(context);
		init(context);
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {

		// Created before the index check so setScreenToImageMatrix always has a matrix to reset.
		mScreenToImageMatrix = new Matrix();
		mCameraIndex = getCameraIndex();

		// getCameraIndex returns -1 only when there is no camera; a missing back camera still
		// yields index 0.
		if (mCameraIndex < 0) { // failed to get a camera index
			if(mDelegate != null){
				mDelegate.onCameraFail(this);
			}
			stopPreviewReleaseCamera();
		}
		else{

			mImageRotation = getCameraRotation();
			// For example, a largest width of 1080 gives a limit of 1,166,400 pixels.
			mImageSizeLimit = DeviceInfo.getLargestWidth() * DeviceInfo.getLargestWidth();

			// Runs after capture's takePicture delivers the JPEG bytes; the matrix is rebuilt here
			// so it reflects the sizes in use at capture time.
			mPictureCallback = new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {

					if(mDelegate != null){
						Bitmap pic = decodePicture(data);
						setScreenToImageMatrix();
						if(pic != null ){
							mDelegate.onPictureCaptured(CameraView.this, pic, mScreenToImageMatrix);
						}
						else{
							mDelegate.onCameraFail(CameraView.this);
						}
					}
					else{
						Log.e(TAG, "delegate was not set");
					}
				}
			};

			// registerAll hands this view to the activity's signal manager, which then calls
			// onSignal with lifecycle names.
			if (context instanceof SignalActivity) {
				Log.d(TAG, "registering signals...");
				((SignalActivity) context).getSignals().registerAll(this);
			}
			else {
				Log.e(TAG, "Context is not SignalActivity class");
				if(mDelegate != null){
					mDelegate.onCameraFail(this);
				}
				stopPreviewReleaseCamera();
			}
		}
	}

	/**
	 * Opens the camera if needed, sets orientation, sizes and focus, then adds a centred
	 * CameraPreview child; failure to open is reported through the delegate.
	 */
	private void getCameraStartPreview(){
		if(!mEnableGetCamera){
			Log.w(TAG, "camera currently disabled");
		}
		else{
			Log.d(TAG, "Getting camera and starting preview..");
			if (mCamera == null) {
				mCamera = getCameraInstance();
			}
			else {
				Log.w(TAG, "attempted to access camera when already have it");
			}
			if (mCamera != null) {
				// Must come before getImageAndPreviewSize, since aspect matching reads
				// mDisplayOrientation.
				setCameraDisplayOrientation();
				// Sizes are picked only on the first start; later starts reuse the cached values.
				if(mImageSize == null || mPreviewSize == null){
					getImageAndPreviewSize();
				}

				setCameraImageSize();
				setFocus();

				// stopPreviewReleaseCamera nulls mPreview, so each restart builds a new preview
				// bound to the newly opened camera.
				if (mPreview == null) {
					mPreview = new CameraPreview(getContext(), mCamera);
					Camera.Size previewSize = mPreviewSize;
					Camera.Parameters camParams = mCamera.getParameters();
					camParams.setPreviewSize(previewSize.width, previewSize.height);
					mCamera.setParameters(camParams);
					if(mSurfaceViewSize == null){
						mSurfaceViewSize = getProportionalSurfaceViewSize(mPreviewSize);
					}
					// In FULL_SCREEN the size can exceed the target on one axis; CENTER gravity
					// splits that overflow evenly on both sides.
					FrameLayout.LayoutParams previewParams = new FrameLayout.LayoutParams(mSurfaceViewSize[0], mSurfaceViewSize[1]);
					previewParams.gravity = Gravity.CENTER;
					mPreview.setLayoutParams(previewParams);
					addView(mPreview);
					requestLayout();
				}
				else {
					Log.w(TAG, "attempted to set up preview when already set");
				}
			}
			else {
				if(mDelegate != null){
					mDelegate.onCameraFail(this);
				}
				Log.e(TAG, "failed to get camera instance");
			}
		}
	}

	/**
	 * With no camera held it still removes the child views and drops the preview, so a repeated
	 * call only removes views again.
	 */
	private void stopPreviewReleaseCamera() {

		Log.d(TAG, "Stopping preview and releasing camera..");

		if (mCamera != null) {
			mCamera.stopPreview();
			// The callback is cleared before release so no preview frame is delivered to a
			// released camera.
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}

		removeAllViews();
		mPreview = null;
	}

	/**
	 * Camera.open throws when the camera is in use or unavailable; the exception is caught and
	 * null is returned, which the caller reports through the delegate.
	 */
	private Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open(mCameraIndex); // attempt to get a Camera instance
			Log.i(TAG, "success getting camera number " + mCameraIndex);
		}
		catch (Exception e) {
			Log.e(TAG, "exception getting camera number " + mCameraIndex);
			e.printStackTrace();
		}
		return c; // returns null if camera is unavailable
	}

	/**
	 * Returns the first camera whose facing equals mDefaultCameraFacing (back by default), 0 when
	 * none matches, and -1 when the device has no camera.
	 */
	private int getCameraIndex() {
		if (DeviceInfo.getCameraCount() >= 1) {
			int cameraIndex = -1;
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int i = 0; i < DeviceInfo.getCameraCount(); i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == mDefaultCameraFacing) {
					cameraIndex = i;
					break;
				}
			}

			if (cameraIndex == -1) {
				Log.e(TAG, "couldn't find suitable camera, using camera 0");
				return 0;
			}
			else {
				Log.d(TAG, "found suitable camera index: " + cameraIndex);
				return cameraIndex;
			}
		}
		else {
			Log.e(TAG, "device has no camera");
			return -1;
		}
	}
	/**
	 * For a back camera with sensor orientation 90 in ROTATION_0 the result is (90-0+360)%360 =
	 * 90. For a front camera with orientation 270 it is (270+0)%360 = 270, then (360-270)%360 = 90
	 * to undo the mirror.
	 */
	private void setCameraDisplayOrientation() {

		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(mCameraIndex, info);
		WindowManager windowMgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowMgr.getDefaultDisplay().getRotation();

		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}

		int result = 0;
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;  // compensate the mirror
		}
		else {  // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}

		Log.d(TAG, "Setting camera display orientation with " + result + " degree rotation...");

		mDisplayOrientation = result;
		mCamera.setDisplayOrientation(result);
	}

	/**
	 * The signs are opposite to setCameraDisplayOrientation: a back camera with orientation 90
	 * gives 90 in ROTATION_0 and (90+90)%360 = 180 in ROTATION_90.
	 */
	private int getCameraRotation() {

		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(mCameraIndex, info);
		WindowManager windowMgr = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int deviceRot = windowMgr.getDefaultDisplay().getRotation();

		int deviceRotDeg = 0;
		switch (deviceRot) {
			case Surface.ROTATION_0:
				deviceRotDeg = 0;
				break;
			case Surface.ROTATION_90:
				deviceRotDeg = 90;
				break;
			case Surface.ROTATION_180:
				deviceRotDeg = 180;
				break;
			case Surface.ROTATION_270:
				deviceRotDeg = 270;
				break;
		}

		int camTotalRot = 0;
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			camTotalRot = (info.orientation - deviceRotDeg + 360) % 360;
		}
		else {  // back-facing
			camTotalRot = (info.orientation + deviceRotDeg ) % 360;
		}

		Log.d(TAG, "set camera rotation to: " + camTotalRot);
		return camTotalRot;
	}

	/**
	 * Expects mImageSize to be set already, which getCameraStartPreview ensures before calling it.
	 */
	private void setCameraImageSize() {
		if(mCamera != null) {
			Camera.Parameters camParams = mCamera.getParameters();
			camParams.setPictureSize(mImageSize.width, mImageSize.height);
			mCamera.setParameters(camParams);
		}
	}

	/**
	 * Prefers the largest picture size under mImageSizeLimit that has a matching preview size.
	 * Otherwise it takes the smallest picture size with a match, and as a last resort the largest
	 * supported picture and preview sizes, chosen independently.
	 */
	private void getImageAndPreviewSize() {

		ImageSizeInfo[] imageSizeInfos = getImageSizeInfos();

		ImageSizeInfo optimalSizeInfo = null;
		ImageSizeInfo smallestSizeInfo = null;
		for (int i = 0; i < imageSizeInfos.length; i++) {
			// With a limit of 1,166,400, sizes of 4000x3000, 1280x960 (1,228,800) and 640x480
			// leave only 640x480 eligible here, provided it has a matching preview size.
			if (imageSizeInfos[i].imageArea < mImageSizeLimit && imageSizeInfos[i].hasPreSizes){
				if(optimalSizeInfo == null || imageSizeInfos[i].imageArea > optimalSizeInfo.imageArea){
					optimalSizeInfo = imageSizeInfos[i];
				}
			}
			if(imageSizeInfos[i].hasPreSizes){
				if(smallestSizeInfo == null || imageSizeInfos[i].imageArea < smallestSizeInfo.imageArea){
					smallestSizeInfo = imageSizeInfos[i];
				}
			}
		}

		if (smallestSizeInfo != null) {
			Log.d(TAG, "smallest image size :  w = " + smallestSizeInfo.imageSize.width + " h = " + smallestSizeInfo.imageSize.height + " A = " + smallestSizeInfo.imageArea);
		}
		else {
			Log.d(TAG, "found no suitable smallest image size");
		}

		if (optimalSizeInfo != null) {
			Log.d(TAG, "optimal image size :  w = " + optimalSizeInfo.imageSize.width + " h = " + optimalSizeInfo.imageSize.height + " A = " + optimalSizeInfo.imageArea);
		}
		else {
			Log.d(TAG, "found no optimal image size");
		}

		Log.d(TAG, "image size limit: " + DeviceInfo.getLargestWidth() + " x " + DeviceInfo.getLargestWidth());

		if (optimalSizeInfo == null){
			optimalSizeInfo = smallestSizeInfo;
			Log.w(TAG, "failed to satisfy the image size limit, using smallest size possible");
		}

		if (optimalSizeInfo == null) {
			Log.e(TAG, "failed to find image and preview with same aspect ratios, using largest available supported sizes");
			mImageSize = getLargestSize(mCamera.getParameters().getSupportedPictureSizes());
			mPreviewSize = getLargestSize(mCamera.getParameters().getSupportedPreviewSizes());
		}
		else {
			mImageSize = optimalSizeInfo.imageSize;
			// Among the matching preview sizes the largest area wins; ties keep the earlier entry.
			Camera.Size optPreSize = optimalSizeInfo.previewSizes.get(0);
			for (Camera.Size preSize : optimalSizeInfo.previewSizes) {
				if (preSize.width * preSize.height > optPreSize.width * optPreSize.height) {
					optPreSize = preSize;
				}
			}
			mPreviewSize = optPreSize;
		}

		Log.d(TAG, "image size chosen:  w = " + mImageSize.width + " h = " + mImageSize.height + " A = " + mImageSize.width * mImageSize.height + " w/h = " + (float) mImageSize.width / mImageSize.height);
		Log.d(TAG, "preview size chosen:  w = " + mPreviewSize.width + " h = " + mPreviewSize.height + " A = " + mPreviewSize.width * mPreviewSize.height + " w/h = " + (float) mPreviewSize.width / mPreviewSize.height);
	}

	/**
	 * Returns the entry with the largest area; on a tie the first such entry is kept. The list
	 * must be non-empty, since get(0) is read first.
	 */
	private Camera.Size getLargestSize(List<Camera.Size> sizes) {

		Camera.Size optSize = sizes.get(0);
		for (Camera.Size size : sizes) {
			if (size.width * size.height > optSize.width * optSize.height) {
				optSize = size;
			}
		}
		return optSize;
	}

	/**
	 * Builds an array parallel to the camera's supported picture sizes; returns null when no
	 * camera is open.
	 */
	private ImageSizeInfo[] getImageSizeInfos() {

		ImageSizeInfo[] imageSizeInfos = null;
		if(mCamera == null){
			Log.e(TAG, "trying to get picture sizes without camera");
		}
		else {
			final List<Camera.Size> supportedImageSizes = mCamera.getParameters().getSupportedPictureSizes();
			final List<Camera.Size> supportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();

			imageSizeInfos = new ImageSizeInfo[supportedImageSizes.size()];
			final double ASPECT_TOLERANCE = 0.01;

			int i = 0;
			for (final Camera.Size imageSize : supportedImageSizes) {

				imageSizeInfos[i] = new ImageSizeInfo();
				imageSizeInfos[i].imageSize = imageSize;

				int imageWidth, imageHeight;
				// Width and height are swapped when the picture is rotated, so aspects are
				// compared as the user sees them; the area is unaffected by the swap.
				if (mImageRotation == 90 || mImageRotation == 270) {
					imageWidth = imageSize.height;
					imageHeight = imageSize.width;
				}
				else {
					imageWidth = imageSize.width;
					imageHeight = imageSize.height;
				}

				imageSizeInfos[i].imageArea = imageWidth * imageHeight;
				float imageAspect = (float) imageWidth / imageHeight;
				Log.d(TAG, "imageSizeInfos: added image size" + imageWidth + " x " + imageHeight);

				for (Camera.Size preSize : supportedPreviewSizes) {

					int preWidth, preHeight;
					if (mDisplayOrientation == 90 || mDisplayOrientation == 270) {
						preWidth = preSize.height;
						preHeight = preSize.width;
					}
					else {
						preWidth = preSize.width;
						preHeight = preSize.height;
					}

					float preAspect = (float) preWidth / preHeight;

					// A 0.01 tolerance accepts 4:3 against 800x600 (both about 1.3333) but rejects
					// 16:9 (about 1.7778) against 4:3.
					if (Math.abs(imageAspect - preAspect) < ASPECT_TOLERANCE) {
						imageSizeInfos[i].previewSizes.add(preSize);
						Log.d(TAG, "imageSizeInfos: added preview size" + preWidth + " x " + preHeight);
					}
				}

				if (imageSizeInfos[i].previewSizes.isEmpty()) {
					imageSizeInfos[i].hasPreSizes = false;
				}
				else {
					imageSizeInfos[i].hasPreSizes = true;
				}
				Log.d(TAG, "imageSizeInfos: has preview sizes? " + imageSizeInfos[i].hasPreSizes);

				i++;
			}
		}

		return imageSizeInfos;
	}

	/**
	 * Scales the rotated preview aspect to the target. For example, a 1280x720 preview at display
	 * orientation 90 has aspect 0.5625. Against a 1080x1080 target FULL_SCREEN gives 1080x1920,
	 * while FIT_CENTER gives 607x1080, since 1080*0.5625 = 607.5 is truncated.
	 */
	private int[] getProportionalSurfaceViewSize(Camera.Size previewSize) {

		int preW, preH;
		if (mDisplayOrientation == 90 || mDisplayOrientation == 270) {
			preW = previewSize.height;
			preH = previewSize.width;
		}
		else{
			preW = previewSize.width;
			preH = previewSize.height;
		}

		float preAspect = (float) preW / preH;

		int targetW = mTargetSurfaceViewSize[0];
		int targetH = mTargetSurfaceViewSize[1];
		float targetAspect =  (float) targetW / targetH;

		int surfW = preW, surfH = preH;

		switch (mPreviewFitMode){
			case FULL_SCREEN:
				if(preAspect > targetAspect){
					surfH = targetH;
					surfW = (int) (targetH * preAspect);
				}
				else{
					surfW = targetW;
					surfH = (int) (targetW / preAspect);
				}
				break;
			case FIT_CENTER:
				if(preAspect < targetAspect){
					surfH = targetH;
					surfW = (int) (targetH * preAspect);
				}
				else{
					surfW = targetW;
					surfH = (int) (targetW / preAspect);
				}
				break;
		}

		Log.d(TAG, "got surface view size: w = " + surfW + " h = " + surfH  + " A = " + surfW * surfH + " w/h = " + (float) surfW / surfH);
		return new int[] { surfW, surfH };
	}

	/**
	 * Chains three steps: move the screen centre to the origin, scale by image-to-surface ratios,
	 * then move by half the image size. The test coordinates are only mapped for logging.
	 */
	private void setScreenToImageMatrix() {

		mScreenToImageMatrix.reset();

		// On a missing size the matrix is left reset, so the delegate receives the identity.
		if(mSurfaceViewSize == null || mPreviewSize == null || mImageSize == null){
			Log.e(TAG, "unable to set the screen to image matrix");
			return;
		}

		float[] testCoord = new float[] { 0, 0, 1, 2 };
		Log.d(TAG, "original test coordinates: (" + testCoord[0] + "," + testCoord[1] + ") (" + testCoord[2] + "," + testCoord[3] + ")");

		// translate to center
		int halfScreenWidth = (int) ((DeviceInfo.getScreenWidth() * 0.5));
		int halfScreenHeight = (int) ((DeviceInfo.getScreenHeight() * 0.5));
		mScreenToImageMatrix.postTranslate(halfScreenWidth * (-1), halfScreenHeight * (-1));

		float[] testCoord1 = new float[] { 0, 0, 1, 2 };
		mScreenToImageMatrix.mapPoints(testCoord1);
		Log.d(TAG, "test coordinates trans1: (" + testCoord1[0] + "," + testCoord1[1] + ") (" + testCoord1[2] + "," + testCoord1[3] + ")");

		int preW, preH;
		if (mDisplayOrientation == 90 || mDisplayOrientation == 270) {
			preW = mPreviewSize.height;
			preH = mPreviewSize.width;
		}
		else{
			preW = mPreviewSize.width;
			preH = mPreviewSize.height;
		}

		int imgW, imgH;
		if (mImageRotation == 90 || mImageRotation == 270) {
			imgW = mImageSize.height;
			imgH = mImageSize.width;
		}
		else{
			imgW = mImageSize.width;
			imgH = mImageSize.height;
		}

		// preview to surface view ratios, only logged
		float previewToSurfaceRatioX = (float) preW / mSurfaceViewSize[0];
		float previewToSurfaceRatioY = (float) preH / mSurfaceViewSize[1];
		Log.d(TAG, "preview to surface ratios: x = " + previewToSurfaceRatioX + " y = " + previewToSurfaceRatioY);

		// scale up to image size
		float imageToSurfaceRatioX = (float) imgW / mSurfaceViewSize[0];
		float imageToSurfaceRatioY = (float) imgH / mSurfaceViewSize[1];
		Log.d(TAG, "image to surface ratios: x = " + imageToSurfaceRatioX + " y = " + imageToSurfaceRatioY);
		mScreenToImageMatrix.postScale(imageToSurfaceRatioX, imageToSurfaceRatioY);

		float[] testCoord2 = new float[] { 0, 0, 1, 2 };
		mScreenToImageMatrix.mapPoints(testCoord2);
		Log.d(TAG, "test coordinates scale1: (" + testCoord2[0] + "," + testCoord2[1] + ") (" + testCoord2[2] + "," + testCoord2[3] + ")");

		// translate back to corner (whatever that is given image rotation)
		int halfImageHeight = (int) ((mImageSize.width * 0.5));
		int halfImageWidth = (int) ((mImageSize.height * 0.5));
		mScreenToImageMatrix.postTranslate(halfImageWidth, halfImageHeight);

		float[] testCoord3 = new float[] { 0, 0, 1, 2 };
		mScreenToImageMatrix.mapPoints(testCoord3);
		Log.d(TAG, "test coordinates trans2: (" + testCoord3[0] + "," + testCoord3[1] + ") (" + testCoord3[2] + "," + testCoord3[3] + ")");
	}

	/**
	 * Decodes the JPEG bytes and rotates the result by a fixed 90 degrees regardless of camera
	 * rotation. If decoding yields null, the getWidth call throws and is caught, so the method
	 * returns null and the callback reports onCameraFail.
	 */
	private Bitmap decodePicture(byte[] data) {

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inPurgeable = true;
		Bitmap bitmap = null;

		try {
			Bitmap pic = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			Matrix mat = new Matrix();
			mat.postRotate(90);
			bitmap = Bitmap.createBitmap(pic, 0, 0, pic.getWidth(), pic.getHeight(), mat, true);
			Log.d("TAG", "picture decoded, size (w x h): " + bitmap.getWidth() + " x " + bitmap.getHeight());
		}
		catch (Exception e) {
			Log.e(TAG, "failed taking picture - failed to get bitmap from byte array");
		}

		return bitmap;
	}

	/**
	 * Applies the first mode in preference order that the camera supports; if none matches or the
	 * list is null, the parameters are written back unchanged.
	 */
	private void setFocus() {

		String[] preferedFocuses = { Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
		                             Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
		                             Camera.Parameters.FOCUS_MODE_AUTO,
		                             Camera.Parameters.FOCUS_MODE_EDOF,
		                             Camera.Parameters.FOCUS_MODE_INFINITY};

		Camera.Parameters camParams = mCamera.getParameters();
		List<String> supportedFocusModes = camParams.getSupportedFocusModes();

		if (supportedFocusModes != null) {
			for (String focusMode : preferedFocuses) {
				if (supportedFocusModes.contains(focusMode)) {
					Log.d(TAG, "selected focus mode = " + focusMode);
					camParams.setFocusMode(focusMode);
					break;
				}
			}
		}
		mCamera.setParameters(camParams);
	}


	///////////////////////////////////////////////////
	//				PUBLIC INTERFACE
	///////////////////////////////////////////////////

	public void setEnableGetCamera(boolean en){
		mEnableGetCamera = en;
	}
	public void setDelegate(Delegate delegate){
		mDelegate = delegate;
	}

	/**
	 * Only the JPEG callback is passed to takePicture; with no open camera the delegate gets
	 * onCameraFail instead.
	 */
	public void capture() {
		if(mCamera != null){
			mCamera.takePicture(null, null, mPictureCallback);
		}
		else if(mDelegate!=null){
			mDelegate.onCameraFail(this);
		}
	}
	/**
	 * Negative limits become 0, which no area can be strictly below, so selection falls back to
	 * the smallest matching size. It only matters before the first start, since sizes are cached
	 * after that.
	 */
	public void setImageSizeLimit(int limit){

		mImageSizeLimit = limit < 0 ? 0 : limit;
	}

	/**
	 * FULL_SCREEN ignores the given width and height and targets the whole screen; FIT_CENTER uses
	 * them clamped to the screen. The target only matters before mSurfaceViewSize is first
	 * computed.
	 */
	public void setPreviewFitMode(PreviewFitMode mode, int targetWidth, int targetHeight){

		// Limit the target size as a sanity check
		int clampedTargetWidth = NumberUtils.clamp(targetWidth, 0, DeviceInfo.getScreenWidth());
		int clampedTargetHeight = NumberUtils.clamp(targetHeight, 0, DeviceInfo.getScreenHeight());

		switch(mode){
			case FULL_SCREEN:
				mTargetSurfaceViewSize = new int[] { DeviceInfo.getScreenWidth(), DeviceInfo.getScreenHeight() };
				break;
			case FIT_CENTER:
				mTargetSurfaceViewSize = new int[] { clampedTargetWidth, clampedTargetHeight };
				break;
		}

		mPreviewFitMode = mode;
	}


	///////////////////////////////////////////////////
	//				METHOD OVERRIDES
	///////////////////////////////////////////////////

	@Override
	public void onVisibilityChanged(View which, int visibility) {
		Log.d(TAG, "visibility changed");
		super.onVisibilityChanged(which, visibility);

		// Any non-visible value, INVISIBLE or GONE, releases the camera.
		if(visibility == View.VISIBLE){
			getCameraStartPreview();
		}
		else{
			stopPreviewReleaseCamera();
		}
	}


	///////////////////////////////////////////////////
	//					HANDLE SIGNALS
	///////////////////////////////////////////////////

	public void onSignal(Object signaler, Comparable<?> signalName, Object[] params) {

		// Names are matched by equals against string literals, and params are ignored.
		if (signalName.equals("onPause")) {
			onSignalPause();
		}
		if (signalName.equals("onResume")) {
			onSignalResume();
		}
		if (signalName.equals("onCreate")) {
			onSignalCreate();
		}
	}

	/**
	 * The camera is released on pause whatever the view's visibility.
	 */
	private void onSignalPause() {
		Log.d(TAG, "Signal pause...");
		stopPreviewReleaseCamera();
	}

	/**
	 * Restarts only if this view's own visibility is VISIBLE; otherwise a later visibility change
	 * starts the preview.
	 */
	private void onSignalResume() {
		Log.d(TAG, "Signal resume...");
		if(getVisibility() == View.VISIBLE){
			Log.d(TAG, "Resumed and visible - starting preview...");
			getCameraStartPreview();
		}
	}

	/**
	 * Only logs; camera setup waits for visibility or resume.
	 */
	private void onSignalCreate() {
		Log.d(TAG, "Signal create...");
	}


}//CameraView
