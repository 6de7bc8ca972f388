/*
 * Loads panorama thumbnails into ImageViews off the UI thread and keeps a small cache of
 * soft-referenced bitmaps keyed by file path. displayImage serves a cached bitmap at once; on a
 * miss it shows a placeholder and pushes a request onto a shared stack. A single PhotosLoader
 * thread, started lazily, pops and decodes requests, caches the result and posts it back through
 * the Handler. Each ImageView's tag must be a String holding the path it should show, because a
 * decoded image is only posted while the tag still matches. stopThread ends the worker and empties
 * both the cache and the queue.
 */
package com.quarirex.photaf.ui.actions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import obg1.PhotafPro.R;

public class ImageLoader {

	PhotosLoader mPhotoLoaderThread;
	/**
	 * Soft references let the GC reclaim bitmaps under memory pressure, and the loader also trims
	 * this map to 8 entries after each insert.
	 */
	private Map<String, SoftReference<Bitmap>> mCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	/**
	 * The no-argument Handler binds to the Looper of the creating thread, so the loader must be
	 * constructed on the UI thread for the posted updates to run there.
	 */
	private Handler mHandler = new Handler();// handler to display images in UI thread
	PhotosQueue mPhotosQueue = new PhotosQueue();
	/**
	 * Guards lazy thread start; cleared by stopThread so the next queued photo starts a fresh
	 * worker.
	 */
	boolean mRunning = false;

	public ImageLoader() {
	}

	/**
	 * On a hit the bitmap is set synchronously and nothing is queued; on a miss the placeholder is
	 * shown centered until the worker posts the decoded image.
	 */
	public void displayImage(String filePath, ImageView imageView) {
		if (mCache.containsKey(filePath) == true) {
			SoftReference<Bitmap> bitmapSoftReference = mCache.get(filePath);
			// The GC may have cleared the entry, or the loader evicted it since; a null here falls
			// through to a reload.
			Bitmap bitmap = bitmapSoftReference != null ? bitmapSoftReference.get() : null;
			if (bitmap != null) {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setImageBitmap(bitmap);
				return;
			}
		}
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setImageResource(R.drawable.loading_photo);
		queuePhoto(filePath, imageView);
	}

	private void queuePhoto(String filePath, ImageView imageView) {
		// Dropping older requests for the same view means a reused view only receives its latest
		// path.
		mPhotosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(filePath, imageView);
		synchronized (mPhotosQueue.mPhotosToLoad) {
			// A Stack gives LIFO order, so the most recently requested image is decoded first;
			// notifyAll wakes the worker if it is waiting on an empty stack.
			mPhotosQueue.mPhotosToLoad.push(p);
			mPhotosQueue.mPhotosToLoad.notifyAll();
		}

		// start thread if it's not started yet
		if (mRunning == false) {
			mRunning = true;
			mPhotoLoaderThread = new PhotosLoader();
			// The worker runs at minimum priority unless the hardware flag reports isNvidia.
			if (SplashScreenActivity.sHardwareInfo.isNvidia == false)
			{
				mPhotoLoaderThread.setPriority(Thread.MIN_PRIORITY);
			}
			mPhotoLoaderThread.start();
		}
	}

	/**
	 * Decodes in two passes: the first only reads the dimensions, the second decodes with a
	 * power-of-two sample size. Any exception is printed and null is returned, which the worker
	 * shows as the error drawable.
	 */
	private Bitmap getBitmap(String filePath) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inDither = true;
		o.inJustDecodeBounds = true;
		o.inSampleSize = 0;

		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		o.inDensity = 0;

		Bitmap bitmap = null;
		try {

			String path = PhotoStorage.getStitchedFilePath(filePath);	
			String pathHd = PhotoStorage.getStitchedFilePathHd(filePath);
			// Falls back to the regular stitched file when no HD version exists.
			if (new File(pathHd).exists() == false)
			{
				pathHd = path;
			}
			
			BitmapFactory.decodeFile(pathHd, o);
			// Example: a 3000 by 1500 image halves to 1500, 750 and 375, so subSample is 3 and the
			// result is about 375 by 188.
			int originalSize = Math.max(o.outWidth, o.outHeight);
			int targetSize = 512;
			int subSample = 0;
			while (originalSize > targetSize) {
				originalSize = originalSize / 2;
				subSample++;
			}

			// 2 to the power subSample, at least 2. subSample 3 gives 8; subSample 0 or 1 gives 2.
			o.inSampleSize = 2;
			while (o.inSampleSize < (1 << subSample)) {
				o.inSampleSize *= 2;
			}

			o.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(pathHd, o);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	public void stopThread() {
		if (mRunning == true) {
			mRunning = false;
			mPhotoLoaderThread.interrupt();
			mPhotoLoaderThread = null;
		}
		mCache.clear();
		mPhotosQueue.clear();
	}

	private class PhotoToLoad {
		public String m_FilePath;
		public ImageView m_ImageView;

		public PhotoToLoad(String filePath, ImageView imageView) {
			m_FilePath = filePath;
			m_ImageView = imageView;
		}
	}

	class PhotosQueue {
		private Stack<PhotoToLoad> mPhotosToLoad = new Stack<PhotoToLoad>();

		public void Clean(ImageView imageView) {
			synchronized (mPhotosToLoad) {
				// The index only advances when nothing was removed, because removal shifts the
				// later items down into slot j.
				for (int j = 0; j < mPhotosToLoad.size();) {
					if (mPhotosToLoad.get(j).m_ImageView == imageView) {
						mPhotosToLoad.remove(j);
					} else {
						++j;
					}
				}
			}
		}

		public void clear() {
			mPhotosToLoad.clear();
		}
	}

	class PhotosLoader extends Thread {
		public void run() {
			try {
				while (true) {
					// thread waits until there are images in the queue to be retrieved
					synchronized (mPhotosQueue.mPhotosToLoad) {
						if (mPhotosQueue.mPhotosToLoad.size() == 0) {
							mPhotosQueue.mPhotosToLoad.wait();
						}
					}
					if (mPhotosQueue.mPhotosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;

						// removing an item from the queue, unless Clean emptied it since the check
						synchronized (mPhotosQueue.mPhotosToLoad) {
							if (mPhotosQueue.mPhotosToLoad.size() == 0) {
								continue;
							}
							photoToLoad = mPhotosQueue.mPhotosToLoad.pop();
						}

						// load image and add it to cache
						final Bitmap bmp = getBitmap(photoToLoad.m_FilePath);
						if (bmp != null) {
							// The first insert that pushes the size to 9 removes one key in
							// HashMap iteration order, bringing it back to 8. Any exception from
							// that pass is printed and ignored.
							mCache.put(photoToLoad.m_FilePath, new SoftReference<Bitmap>(bmp));
							try {
								if (mCache.size() > 8) {
									Set<String> set = mCache.keySet();
									for (String key : set) {
										mCache.remove(key);
										if (mCache.size() <= 8) {
											break;
										}
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

						// The view may have been rebound to another path while decoding; in that
						// case the bitmap stays cached but is not shown.
						if (((String) photoToLoad.m_ImageView.getTag()).equals(photoToLoad.m_FilePath)) {
							mHandler.post(new Runnable() {
								public void run() {
									if (bmp != null) {
										photoToLoad.m_ImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
										photoToLoad.m_ImageView.setImageBitmap(bmp);
									} else {
										photoToLoad.m_ImageView.setScaleType(ImageView.ScaleType.CENTER);
										photoToLoad.m_ImageView.setImageResource(R.drawable.error);
									}
								}
							});
						}
					}

					// interrupted() also clears the flag; checking it after each item lets an
					// interrupt during decoding end the loop once that item is done.
					if (Thread.interrupted()) {
						break;
					}
				}
			} catch (InterruptedException e) {
				// allows thread to exit
			}
		}
	}
}
