package obg1.PhotafPro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * Like ImageLoader, but fetches thumbnails from the web by id and keeps them as JPEG files in the
 * app cache dir for up to a day.
 */
public class ImageLoaderWeb {

	// the cache
	private Map<String, Bitmap> m_Cache;
	// a handler to update the UI from threads
	private Handler m_Handler = new Handler();
	// queue of photos to be loaded in a different thread
	PhotosQueue photosQueue = new PhotosQueue();
	// real loading thread
	PhotosLoader photoLoaderThread;
	// status of loader thread
	boolean mRunning = false;

	/**
	 * Held for as long as the loader lives, to reach the cache dir.
	 */
	Context mContext;
	
	/**
	 * Image loader constructor. We call it in the adapter so it does the work.
	 * 
	 * @param context
	 */
	public ImageLoaderWeb(Context context) {
		// init the cache
		m_Cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		mContext = context;
	}

	public void displayImage(String filePath, Context context, ImageView imageView) {
		Debug.d("displayImage called");
		// do we have the photo in cache?
		if (m_Cache.containsKey(filePath)) {
			// retrieve the bitmap from the cache
			imageView.setScaleType(ScaleType.FIT_CENTER);
			imageView.setImageBitmap(m_Cache.get(filePath));
			Debug.d("Set Image from Cache");
		} else {
			// Assign loading bitmap
			imageView.setScaleType(ScaleType.CENTER);
			imageView.setImageResource(R.drawable.loading_photo);
			// No, we need to queue it and load it asynchronously
			queuePhoto(filePath, context, imageView);
			Debug.d("Queue Image");
		}
	}

	private void queuePhoto(String filePath, Context context, ImageView imageView) {
		// clean up the queue
		photosQueue.Clean(imageView);
		// create
		PhotoToLoad p = new PhotoToLoad(filePath, imageView);
		// push the photo and wake up the loader thread
		synchronized (photosQueue.photosToLoad) {
			Debug.d("Adding to Queue");
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}
		// if the thread is not running before, start it
		if (mRunning == false) {
			mRunning = true;
			photoLoaderThread = new PhotosLoader();
			photoLoaderThread.setPriority(Thread.MIN_PRIORITY);
			photoLoaderThread.start();
		}
	}

	/**
	 * Gives <cacheDir>/<id>.jpg; for id "abc" that is <cacheDir>/abc.jpg.
	 */
	private String getBitmapCachePath(String id) {
		String namesPath = "";

		try {
			File cachDir = mContext.getCacheDir();
			namesPath = cachDir.getPath() + "/" + id + ".jpg";

		} catch (Exception e) {
			e.printStackTrace();
		}

		return namesPath;
	}

	/**
	 * Returns null when there is no file, the file is stale or decoding fails, which makes the
	 * caller refetch.
	 */
	Bitmap getFromCache(String id){
		try {
			String path = getBitmapCachePath(id);
			
			File f = new File(path);
			if(f.exists()){
				long lastModed = f.lastModified();
				// Check last modified date
				Date modedDay = new Date(lastModed);
				// Todays date
				Date today = new Date();
				// Diff in ms
				long diff = today.getTime() - modedDay.getTime();
				Debug.d("Diff in MS" + diff);
				// Diff Days
				long days = diff / (1000 * 60 * 60 * 24);
				Debug.d("Diff in Days" + days);
				if(days >= 1){
					// Too old. Delete and load again
					Debug.d("Delete from Cache");
					f.delete();
					return null;
				}else{
					// Cache is recent enough. Return image
					// Decode from the file
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inDither = true;
					opt.inSampleSize = 0;
					opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
					opt.inDensity = 0;
					Bitmap bmp = BitmapFactory.decodeFile(path, opt);
					return bmp;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Overwrites any earlier file for the id, which also refreshes its modified time. Write errors
	 * are only printed, so the next load simply refetches.
	 */
	void putToCache(String id, Bitmap bmp){
		try {
			String path = getBitmapCachePath(id);

			FileOutputStream outStream = new FileOutputStream(path);
			try (BufferedOutputStream bos = new BufferedOutputStream(outStream)) {
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A partly written file would be served from the cache later.
			new File(getBitmapCachePath(id)).delete();
		}
	}
	
	/**
	 * Checks the disk cache first, then the network. Only images fetched from the network are
	 * written back to disk.
	 */
	private Bitmap getBitmap(String id) {
		// Decode from the file
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = true;
		opt.inSampleSize = 2;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opt.inDensity = 0;

		try {
			// Try get from cache
			Bitmap bmp = getFromCache(id);
			
			if(bmp != null){
				Debug.d("Got web image from cache: " + id);
			}else{
				// Build Image URL
				String imageUrl = "http://www.panorama-gallery.example/thumb_pano.php?url=gallery/" + id + ".jpg&sharpen=1&h=160";

				// Try and load image
				bmp = PhotoStorage.loadBitmapFromUrl(imageUrl, opt);
				if (bmp != null) {
					Debug.d("Got web image from website: " + id);
					// Put to cache
					putToCache(id, bmp);
				}else{
					Debug.e("Error getting web image from website!");
				}
			}
			return bmp;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Clears mRunning so the next queued photo starts a new thread.
	 */
	public void stopThread() {
		Debug.d("Stop Thread Called!");
		// stops the thread
		if (mRunning == true) {
			mRunning = false;
			photoLoaderThread.interrupt();
			photoLoaderThread = null;
		}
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

	class PhotosLoader extends Thread {
		@Override
		public void run() {
			try {
				while (true) {
					// if there are no more photos in the stack, wait
					synchronized (photosQueue.photosToLoad) {
						// An interrupt during wait throws and ends run.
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
						Debug.d("Pulled from Queue");
						// Get the bitmap
						final Bitmap bmp = getBitmap(photoToLoad.m_FilePath);
						// add the bitmap to the cache
						if (bmp != null) {
							m_Cache.put(photoToLoad.m_FilePath, bmp);
							try {
								if (m_Cache.size() > 8) {
									Iterator<String> it = m_Cache.keySet().iterator();
									while (it.hasNext()) {
										String key = it.next();
										m_Cache.remove(key);
										// At most one entry is added per pass, so one removal
										// brings the map back to 8, and the loop breaks before the
										// iterator moves on.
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
						// Skips views that were rebound to another id while this one loaded.
						if (tag.equals(photoToLoad.m_FilePath)) {
							// set the photo into the ImageView
							m_Handler.post(new Runnable() {
								public void run() {
									if (bmp != null) {
										photoToLoad.m_ImageView.setScaleType(ScaleType.FIT_CENTER);
										photoToLoad.m_ImageView.setImageBitmap(bmp);
									} else {
										photoToLoad.m_ImageView.setScaleType(ScaleType.CENTER);
										photoToLoad.m_ImageView.setImageResource(R.drawable.error);
									}
								}
							});
						}
					}
					// if thread has been interrupted, stop
					if (Thread.interrupted()) {
						Debug.d("Thread interrupted!");
						break;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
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
				// j only advances when nothing is removed, because remove shifts later items down.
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
