/*
 * Stores bitmaps as PNG files under a vns_image_cache directory inside the default save directory,
 * through a lazily created shared instance. Files are named by index inside an optional subfolder,
 * and a failed save removes any file left behind.
 */
package com.selverel.nailsalon.base;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.utils.FilePaths;

import java.io.File;

public class SimpleImageCache
{
	static final String TAG = SimpleImageCache.class.getSimpleName();
	
	private static SimpleImageCache mSelf;
	
	static final String CACHE_DIR = "vns_image_cache";
	
	File mCacheDir;
	
	private SimpleImageCache() {
		mCacheDir = new File(FilePaths.getDefaultSaveDirectory(), CACHE_DIR);
	}
	
	public static SimpleImageCache instance()
	{
		if (mSelf == null) {
			mSelf = new SimpleImageCache();
		}
		return mSelf;
	}
	
	/**
	 * A null or empty folder means the cache root; for example, folder thumbs with index 3 gives
	 * vns_image_cache/thumbs/3.png. Missing directories are created. A RuntimeException is thrown
	 * if the directory path, or an existing file path, is the wrong kind of entry.
	 */
	public synchronized File getFileForImageCache(String cacheFolder, int index)
	{
		//get the dir for the images
		File bmpdir;
		if (TextUtils.isEmpty(cacheFolder)) {
			bmpdir = mCacheDir;
		}
		else {
			bmpdir = new File(mCacheDir, cacheFolder);
		}
		
		//create the images directory if necessary
		if (!bmpdir.exists()) {
			bmpdir.mkdirs();
		}
		
		if (!bmpdir.isDirectory()) {
			throw new RuntimeException(bmpdir.getAbsolutePath() + " must be a directory");
		}
		
		File bmpfile = new File(bmpdir, index + ".png");
		if (bmpfile.exists()) {
			if (!bmpfile.isFile()) {
				throw new RuntimeException(bmpfile.getAbsolutePath() + " must be a file");
			}
		}

		return bmpfile;
	}
	
	
	public synchronized File cacheImage(Bitmap image, String cacheFolder, int index)
	{
		//get file name based on dir and index
		File bmpFile = getFileForImageCache(cacheFolder, index);
		
		return cacheImage(image, bmpFile);
	}
	

	/**
	 * Returns the file on success and null on failure; a RuntimeException is thrown if a partial
	 * file from a failed save cannot be deleted.
	 */
	public synchronized File cacheImage(Bitmap image, File bmpFile)
	{
		//try to cache the image
		if (!BitmapUtils.saveBitmap(image, bmpFile)) {
			if (bmpFile.exists() && !bmpFile.delete()) {
				throw new RuntimeException(bmpFile.getAbsolutePath() + " could not be deleted");
			}
			
			bmpFile = null;
		}
		
		return bmpFile;
	}
}
