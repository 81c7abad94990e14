/*
 * Obtains a photo from the gallery or the camera and hands the decoded bitmap to a Delegate.
 * startGallery or startCamera launches the system flow and sets mGettingPhoto, and the result
 * comes back through onSignal as an "onActivityResult" signal that is routed by request code.
 * Gallery results go through GalleryUtils, which calls OnFileObtained with a path that
 * decodeFileForBitmap decodes within a pixel budget from MemoryManager. Camera results are read
 * directly from PhoneCameraHelper. Failures are shown to the user as OK dialogs on the activity.
 */
package com.selverel.nailsalon.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.selverel.libs.PhoneCameraHelper;
import com.selverel.libs.signal.SignalManager;
import com.selverel.nailsalon.base.utils.MemoryManager;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.GalleryUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.io.IOUtils;

public class NewPhotoManager implements SignalManager.SignalListener, GalleryUtils.OnFileObtainedListener {

	static final String TAG = NewPhotoManager.class.getSimpleName();

	/**
	 * Held weakly so this manager does not keep a finished activity alive; getActivity may then
	 * return null.
	 */
	WeakReference<Activity> mActivityRef;
	PhoneCameraHelper mPhoneCamera;

	private Delegate delegate;

	public interface Delegate {

		void onBitmapSelected(NewPhotoManager photoManager, Bitmap bmp);

		void onBadPhotoSelected(NewPhotoManager photoManager);
	}

	/**
	 * True while a gallery or camera flow is pending; cleared on any activity result, whatever its
	 * request code.
	 */
	boolean mGettingPhoto;

	public NewPhotoManager(Activity activity, Delegate del) {
		if (activity == null) {
			throw new NullPointerException("activity cannot be null.");
		}

		if (del == null) {
			throw new NullPointerException("delegate cannot be null.");
		}

		mActivityRef = new WeakReference<Activity>(activity);
		delegate = del;
		mGettingPhoto = false;
	}

	Activity getActivity() {
		return mActivityRef == null ? null : mActivityRef.get();
	}

	public boolean isGettingPhoto() {
		return mGettingPhoto;
	}


 	public static boolean isInternetRequired(String filePath) {
		return (filePath.contains("http://") || filePath.contains("https://") || filePath.contains("ftp://"));
	}


 	/**
 	 * Writes PNG, where the quality value of 100 has no effect. Returns false for null arguments,
 	 * a failed compress or an I/O failure. The stream is also closed quietly in finally.
 	 */
 	public static boolean saveBitmap(Bitmap bmp, File bmpFile)
 	{	

 		Log.d(TAG, "Saving bmp");
 		
		FileOutputStream outStream = null;
	    try {
	    	if (bmp == null || bmpFile == null) {
	    		if (bmp == null)
	    			Log.d(TAG, "null bitmap");
	    		else
	    			Log.d(TAG, "null file");
	        	return false;
	    	}
	    	else {
	    		outStream = new FileOutputStream(bmpFile);
	    		boolean written = bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
	    		outStream.close();
	    		return written;
	    	}
	    }
	    catch (FileNotFoundException e) {
	        e.printStackTrace();
	        Log.d(TAG, "File not found");
	    }
	    catch (IOException e) {
	        e.printStackTrace();
	        Log.d(TAG, "IO exception");
	    }
	    finally {
	    	IOUtils.closeQuietly(outStream);
	    }
	    
	    return false;
 	}
	
	
	
	//startGallery and startCamera ask the PhotoManager to 
	//connect to the native OS interfaces. once the newly selected photo is 
	//acquired, the delegate will be notified
	
	void startGallery()
	{
		GalleryUtils.startGalleryIntent(getActivity(), this);
		mGettingPhoto = true;
	}

	
	/**
	 * mGettingPhoto takes takePhoto's return value directly instead of being set to true.
	 */
	void startCamera()
	{
		mPhoneCamera = new PhoneCameraHelper(this);
		mGettingPhoto = mPhoneCamera.takePhoto(getActivity());
	}
	
	
	@Override
	public void onSignal(Object object, Comparable<?> signalName, Object[] parameters) 
	{
		// Signals are matched by name. parameters must hold the request code, the result code and
		// the Intent, in that order.
		if (signalName.equals("onActivityResult"))
		{
			int requestCode = SignalManager.toInt(parameters[0]);
			int resultCode = SignalManager.toInt(parameters[1]);
			Intent data = (Intent)parameters[2];

			onActivityResult(requestCode, resultCode, data);
		}
	}

	
	void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		mGettingPhoto = false;
		
		//if the request code matches the request code used for selecting a photo
		if (requestCode == GalleryUtils.getRequestCode(getActivity(), this)) {
			Log.d(TAG, "Request code is for gallery.");
			if (resultCode == Activity.RESULT_OK)  {
				GalleryUtils gallery = new GalleryUtils(getActivity(), this);
				gallery.start(requestCode, resultCode, data, this);
				return;
		    }
		}
		if (requestCode == PhoneCameraHelper.getRequestCode(this)) {
			Log.d(TAG, "Request code is for camera.");
			if (resultCode == Activity.RESULT_OK) {
				// A helper is created if none is held, so the result can still be read; it is
				// dropped after use either way.
				if (mPhoneCamera == null) {
					mPhoneCamera = new PhoneCameraHelper(this);
				}
				Bitmap cameraBmp = mPhoneCamera.getBitmap(getActivity(), requestCode, resultCode, data);
				mPhoneCamera = null;
				if (cameraBmp != null) {	
					delegate.onBitmapSelected(this, cameraBmp);
				} else {
					DialogUtils.showOk(getActivity(), R.string.dialogok_camera_fail_title, R.string.dialogok_camera_fail_message);
				}
			}
		}
	}
	
	
	@Override
	public void OnFileObtained(String galleryImagePath) {
		decodeFileForBitmap(galleryImagePath);
	}

	
	/**
	 * The delegate is notified only when a bitmap was decoded. Null paths, remote paths while
	 * offline, and decode failures each show a dialog instead. An out-of-memory error is also
	 * reported to MemoryManager with true.
	 */
	void decodeFileForBitmap(String filePath) {

		if (filePath == null) {
			DialogUtils.showOk(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message);
		} else if (isInternetRequired(filePath) && !DeviceInfo.isInternetConnected()) {

			// Internet is required for image decoding and otherwise can't be
			// connected to
			DialogUtils.showOk(getActivity(), 
				R.string.dialogok_needinternet_photo_title, 
				R.string.dialogok_needinternet_photo_message);
		} else {

			Bitmap galleryBmp = null;
			
			try {
				galleryBmp = PhoneCameraHelper.decodeFileForIP(filePath, MemoryManager.getPixelCountForPhoto());
			} catch (FileNotFoundException e) {
				DialogUtils.showOk(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message);
			} catch (IOException e) {
				DialogUtils.showOk(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message);
			} catch (OutOfMemoryError oome) {
				DialogUtils.showOk(getActivity(), R.string.dialogok_nomem_photo_title, R.string.dialogok_nomem_photo_message);
				MemoryManager.onOutOfMemoryDetected(true);
			}
			if (galleryBmp != null) {
				delegate.onBitmapSelected(this, galleryBmp);
			}
		}

	}
}
