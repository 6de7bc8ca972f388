package obg1.PhotafPro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * Loads bitmaps from local files on one low-priority thread, keeps up to 8 decoded results in
 * memory and posts finished images back through m_Handler.
 */
public class ImageLoader {

	// the cache
	private Map<String, Bitmap> m_Cache;
	// a handler to update the UI from threads
	private Handler m_Handler = new Handler();
	// queue of photos to be loaded in a different thread
	PhotosQueue photosQueue = new PhotosQueue();
	// real loading thread
	PhotosLoader photoLoaderThread = new PhotosLoader();

	/**
	 * Image loader constructor. We call it in the adapter so it does the work.
	 * 
	 * @param context
	 */
	public ImageLoader(Context context) {
		// init the cache
		m_Cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		// set its priority
		photoLoaderThread.setPriority(Thread.MIN_PRIORITY);
	}

	/**
	 * Cached bitmaps are shown at once. Otherwise a placeholder is shown and the load is queued;
	 * the view's tag must already hold filePath, or the result is dropped.
	 */
	public void displayImage(String filePath, Context context, ImageView imageView) {
		// do we have the photo in cache?
		if (m_Cache.containsKey(filePath)) {
			// retrieve the bitmap from the cache
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setImageBitmap(m_Cache.get(filePath));
		} else {
			// Assign loading bitmap
			imageView.setScaleType(ScaleType.CENTER);
			imageView.setImageResource(R.drawable.loading_photo);
			// No, we need to queue it and load it asynchronously
			queuePhoto(filePath, context, imageView);
		}
	}

	private void queuePhoto(String filePath, Context context, ImageView imageView) {
		// clean up the queue
		photosQueue.Clean(imageView);
		// create
		PhotoToLoad p = new PhotoToLoad(filePath, imageView);
		// push the photo and wake up the loader thread
		synchronized (photosQueue.photosToLoad) {
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}
		// if the thread is not running before, start it
		if (photoLoaderThread.getState() == Thread.State.NEW) {
			photoLoaderThread.start();
		}
	}

	private Bitmap getBitmap(String filePath) {
		// Decode from the file
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = true;
		// The first decode only fills outWidth and outHeight and returns no bitmap.
		opt.inJustDecodeBounds = true;
		opt.inSampleSize = 0;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inDensity = 0;
		
		try {
			String filePathLQ = PhotoStorage.getStitchedFilePath(filePath);
			String filePathHd = PhotoStorage.getStitchedFilePathHd(filePath);
			String path = filePathLQ;
			// The HD stitched file is preferred whenever it exists; otherwise the LQ one is used.
			if(new File(filePathHd).exists()){
				path = filePathHd;
			}
			BitmapFactory.decodeFile(path, opt);
			
			// Find the correct scale value. It should be the power of 2.
			final int REQUIRED_SIZE = 512;
			int width_tmp = opt.outWidth;
			int height_tmp = opt.outHeight;
			// div counts the halvings needed to bring the longer side down to 512. For 3000x1500
			// it is 3000, 1500, 750, 375, so div is 3.
			int scale = Math.max(width_tmp, height_tmp);
			int div = 0;
			while (scale > REQUIRED_SIZE) {
				scale /= 2;
				div += 1;
			}
			// Decode with inSampleSize
			opt.inSampleSize = 2;
			while(opt.inSampleSize < (1 << div)){
				opt.inSampleSize *= 2;
			}
			
			// Must be reset, or the second decode would again return no pixels.
			opt.inJustDecodeBounds = false;
			Bitmap bmp = BitmapFactory.decodeFile(path, opt);
			return bmp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	public void stopThread() {
		// stops the thread
		photoLoaderThread.interrupt();
	}

	/**
	 * Just a helping class to put the information of a photo to be loaded into a LIFO stack
	 */
	private class PhotoToLoad {
		public String m_FilePath;
		public ImageView m_ImageView;

		public PhotoToLoad(String filePath, ImageView imageView) {
			m_FilePath = filePath;
			m_ImageView = imageView;
		}
	}

	/**
	 * Pops newest requests first, because the stack is LIFO. It exits when interrupted, either
	 * while waiting or at the end of a pass.
	 */
	class PhotosLoader extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					// if there are no more photos in the stack, wait
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.size() == 0)
							photosQueue.photosToLoad.wait();
					}
					// If any photo, then do the work
					if (photosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad) {
							// Clean may have emptied the stack since the check above.
							if (photosQueue.photosToLoad.size() == 0)
								continue;
							photoToLoad = photosQueue.photosToLoad.pop();
						}
						// Get the bitmap
						final Bitmap bmp = getBitmap(photoToLoad.m_FilePath);
						// add the bitmap to the cache
						if (bmp != null) {
							m_Cache.put(photoToLoad.m_FilePath, bmp);
							try {
								// Only one entry is added per pass, so the map holds at most 9
								// here. One removal brings it back to 8, and the loop breaks
								// before the iterator is advanced again. The key removed follows
								// HashMap order, not age.
								if (m_Cache.size() > 8) {
									Iterator<String> it = m_Cache.keySet().iterator();
									while (it.hasNext()) {
										String key = it.next();
										m_Cache.remove(key);
										if (m_Cache.size() > 8 == false) {
											break;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// if the current photoToLoad tag attribute is the same
						// that the photo we have just download
						String tag = (String) photoToLoad.m_ImageView.getTag();
						// Skips views that were rebound to another path while this one loaded.
						if (tag.equals(photoToLoad.m_FilePath)) { 
							// set the photo into the ImageView
							m_Handler.post(new Runnable() {
								public void run() {
									if (bmp != null) {
										photoToLoad.m_ImageView.setScaleType(ScaleType.FIT_CENTER);
										photoToLoad.m_ImageView.setImageBitmap(bmp);
									}
									else{
										photoToLoad.m_ImageView.setScaleType(ScaleType.CENTER);
										photoToLoad.m_ImageView.setImageResource(R.drawable.error);
									}
								}
							});
						}
					}
					// if thread has been interrupted, stop
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Define the stack
	 */
	class PhotosQueue {
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		// removes all instances of this imageview
		public void Clean(ImageView image) {
			synchronized (photosToLoad) {
				for (int j = 0; j < photosToLoad.size();) {
					if (photosToLoad.get(j).m_ImageView == image)
						photosToLoad.remove(j);
					else
						++j;
				}
			}
		}
	}
}
