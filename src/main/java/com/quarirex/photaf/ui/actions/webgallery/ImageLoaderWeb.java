/*
 * Loads gallery thumbnails into image views off the UI thread, using a memory cache and a disk
 * cache. displayImage uses a bitmap from the map of soft references when one is still held.
 * Otherwise it shows a loading drawable, pushes a request onto a shared stack, and starts the
 * single worker thread if none is running. The worker pops the newest request, reads a JPEG from
 * the app cache directory or downloads and stores one, and posts the result to the view. It posts
 * only if the view's tag still equals the requested path. stopThread interrupts the worker and
 * empties both the map and the stack.
 */
package com.quarirex.photaf.ui.actions.webgallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;
import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import obg1.PhotafPro.R;

public class ImageLoaderWeb
{

    /**
     * Pairs a requested path with the view that asked for it, so the worker can later check
     * whether that view has been rebound to another path.
     */
    private class PhotoToLoad
    {
        public String m_FilePath;
        public ImageView m_ImageView;

        public PhotoToLoad(String file, ImageView imageView)
        {
            m_FilePath = file;
            m_ImageView = imageView;
        }
    }

    /**
     * Synchronized because displayImage reads it on the caller thread while the worker thread
     * inserts and evicts. The garbage collector may clear a value under memory pressure, leaving a
     * key whose get() returns null.
     */
    private Map<String, SoftReference<Bitmap>> m_Cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    /**
     * Bound to the looper of the thread that constructs this object, so runnables the worker posts
     * run there.
     */
    private Handler m_Handler = new Handler();

    PhotosLoader mPhotoLoaderThread;
    PhotosQueue mPhotosQueue = new PhotosQueue();

    /**
     * Set when a worker is started and cleared by stopThread; queuePhoto starts a new worker only
     * while it is false.
     */
    boolean mRunning = false;
    File mCachDir;

    public ImageLoaderWeb(Context context)
    {
        mCachDir = context.getCacheDir();
    }

    public void displayImage(String filePath, ImageView imageView)
    {
        // A soft reference may already be cleared, or the loader may have evicted the entry since
        // the check. A null bitmap falls through to a reload.
        SoftReference<Bitmap> reference = m_Cache.get(filePath);
        if (reference != null)
        {
            Bitmap bitmap = reference.get();

            if (bitmap != null)
            {
                imageView.setScaleType(ScaleType.FIT_CENTER);
                imageView.setImageBitmap(bitmap);

                return;
            }
        }

        // The placeholder is centered unscaled; FIT_CENTER is set back once a real bitmap is
        // shown.
        imageView.setScaleType(ScaleType.CENTER);
        imageView.setImageResource(R.drawable.loading_photo);

        queuePhoto(filePath, imageView);
    }

    private void queuePhoto(String filePath, ImageView imageView)
    {
        // Drops any earlier pending request for this same view, so a recycled row view loads only
        // its newest path; requests for other views stay queued.
        mPhotosQueue.Clean(imageView);

        PhotoToLoad p = new PhotoToLoad(filePath, imageView);

        synchronized (mPhotosQueue.mPhotosToLoad)
        {
            Debug.d("Adding to Queue");

            // A stack makes the worker serve the most recent request first, so rows just scrolled
            // into view load before older ones. notifyAll wakes the worker if it is blocked in
            // wait on this same object.
            mPhotosQueue.mPhotosToLoad.push(p);
            mPhotosQueue.mPhotosToLoad.notifyAll();
        }

        if (!mRunning)
        {
            mRunning = true;

            mPhotoLoaderThread = new PhotosLoader();

            // When the hardware flag is set the worker keeps the priority it inherited from the
            // creating thread; otherwise it runs at minimum priority.
            if (!SplashScreenActivity.sHardwareInfo.isNvidia)
                mPhotoLoaderThread.setPriority(Thread.MIN_PRIORITY);

            mPhotoLoaderThread.start();
        }
    }

    /**
     * Builds the cache directory path plus "/" + name + ".jpg"; for name 12 that is
     * <cacheDir>/12.jpg. Any exception yields an empty string.
     */
    private String getBitmapCachePath(String aName)
    {
        try
        {
            String path = mCachDir.getPath() + "/" + aName + ".jpg";

            return path;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * Returns the disk-cached bitmap for a name, or null when the file is absent, too old, or
     * fails to decode.
     */
    Bitmap getFromCache(String panorameName)
    {
        try
        {
            String path = getBitmapCachePath(panorameName);

            File file = new File(path);

            if (file.exists())
            {
                long fileTime = file.lastModified();

                Date fileDate = new Date(fileTime);

                Date now = new Date();

                long diff = now.getTime() - fileDate.getTime();

                Debug.d("Diff in MS" + diff);

                // Integer division truncates to whole days. An age of 47 hours gives 1, so the
                // file is kept; 49 hours gives 2, so it is deleted. Files therefore survive until
                // just under 48 hours old.
                diff = diff / (1000 * 60 * 60 * 24);

                Debug.d("Diff in Days" + diff);

                // Delete items in cache whose age in whole days exceeds 1
                if (diff > 1)
                {
                    Debug.d("Delete from Cache");

                    file.delete();

                    return null;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inDither = true; // Enable dithering
                // BitmapFactory treats values of 1 or less as 1, so the cached file, already
                // halved when downloaded, is decoded at full size.
                options.inSampleSize = 0;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inDensity = 0; // Disable bitmap density scaling

                Bitmap bitmap = BitmapFactory.decodeFile(path, options);

                return bitmap;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Overwrites any existing file, which also resets the age that getFromCache measures.
     */
    void putToCache(String aName, Bitmap aBitmap)
    {
        try
        {
            String bitmap_path = getBitmapCachePath(aName);

            FileOutputStream fos = new FileOutputStream(bitmap_path);
            // Closing the buffered stream here also closes fos.
            try (BufferedOutputStream bitmap_cache_fos = new BufferedOutputStream(fos))
            {
                aBitmap.compress(CompressFormat.JPEG, 100, bitmap_cache_fos);
                bitmap_cache_fos.flush();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // A partly written file would be served from the cache later.
            new File(getBitmapCachePath(aName)).delete();
        }
    }

    /**
     * Runs on the worker thread and tries the disk cache first, then the network. The download is
     * decoded with inSampleSize 2, halving each dimension of what the server sends, and that
     * halved bitmap is what goes to disk.
     */
    private Bitmap getBitmap(String panoramaName)
    {
        Bitmap bitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inDither = true; // Enable dithering
        options.inSampleSize = 2;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inDensity = 0; // Disable bitmap density scaling

        try
        {
            bitmap = getFromCache(panoramaName);

            if (bitmap != null)
            {
                Debug.d("Got web image from cache: " + panoramaName);

                return bitmap;
            }

            bitmap = PhotoStorage.loadBitmapFromUrl("https://www.photaf.com/thumb_pano.php?url=gallery/" + panoramaName
                    + ".jpg&sharpen=1&h=160", options);

            if (bitmap != null)
            {
                Debug.d("Got web image from website: " + panoramaName);

                putToCache(panoramaName, bitmap);
            }
            else
                Debug.e("Error getting web image from website!");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Interrupting either wakes the worker from wait, which throws and ends run through its catch,
     * or is seen by the interrupted check after the current item. With mRunning false again, the
     * next displayImage starts a fresh worker. Views whose requests are cleared here get no
     * result.
     */
    public void stopThread()
    {
        Debug.d("Stop Thread Called!");

        if (mRunning)
        {
            mRunning = false;

            mPhotoLoaderThread.interrupt();
            mPhotoLoaderThread = null;
        }

        m_Cache.clear();
        mPhotosQueue.clear();
    }

    // stores list of images to download
    class PhotosQueue
    {
        /**
         * Holds the pending requests, newest on top. The stack also serves as the monitor for wait
         * and notifyAll.
         */
        private Stack<PhotoToLoad> mPhotosToLoad = new Stack<PhotoToLoad>();

        // removes all instances of this ImageView
        public void Clean(ImageView view)
        {
            synchronized (mPhotosToLoad)
            {
                // The index advances only when nothing is removed, because a removal shifts the
                // next element into slot j.
                for (int j = 0; j < mPhotosToLoad.size();)
                    if (mPhotosToLoad.get(j).m_ImageView == view)
                        mPhotosToLoad.remove(j);
                    else
                        ++j;
            }
        }

        public void clear()
        {
            mPhotosToLoad.clear();
        }
    }

    class PhotosLoader extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                while (true)
                {
                    synchronized (mPhotosQueue.mPhotosToLoad)
                    {
                        // wait releases the lock until queuePhoto's notifyAll; an interrupt here
                        // throws and ends the loop.
                        if (mPhotosQueue.mPhotosToLoad.size() == 0)
                        {
                            mPhotosQueue.mPhotosToLoad.wait();
                        }
                    }

                    if (mPhotosQueue.mPhotosToLoad.size() != 0)
                    {
                        final PhotoToLoad photoToLoad;

                        synchronized (mPhotosQueue.mPhotosToLoad)
                        {
                            // Clean may have emptied the stack since the check above.
                            if (mPhotosQueue.mPhotosToLoad.size() == 0)
                                continue;
                            photoToLoad = mPhotosQueue.mPhotosToLoad.pop();
                        }

                        Debug.d("Pulled from Queue");

                        // Disk and network work run outside the lock, so queuePhoto can keep
                        // pushing meanwhile.
                        final Bitmap bmp = getBitmap(photoToLoad.m_FilePath);

                        if (bmp != null) // Update cache
                        {
                            // After adding, entries are evicted in the map's iteration order, not
                            // by age, until eight or fewer remain. With nine entries exactly one
                            // key goes, possibly the one just added; displayImage would then queue
                            // that path again.
                            m_Cache.put(photoToLoad.m_FilePath, new SoftReference<Bitmap>(bmp));

                            try
                            {
                                // don't bother if the cache is already smaller
                                if (m_Cache.size() > 8)
                                    for (Iterator<String> it = m_Cache.keySet().iterator(); it.hasNext();)
                                    {
                                        String currKey = it.next();

                                        m_Cache.remove(currKey);

                                        if (m_Cache.size() <= 8) // limit to 8 items
                                            break;
                                    }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        // The adapter tags each row's image view with the path it currently shows.
                        // If the view was recycled for another row meanwhile, the tags differ and
                        // this result is dropped so it cannot overwrite the newer row.
                        String tag = (String) photoToLoad.m_ImageView.getTag();

                        if (tag.equals(photoToLoad.m_FilePath))
                        {
                            // View changes must run on the handler's thread; bmp and photoToLoad
                            // are final so the runnable can capture them.
                            m_Handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (bmp != null) // Set the bitmap
                                    {
                                        photoToLoad.m_ImageView.setScaleType(ScaleType.FIT_CENTER);
                                        photoToLoad.m_ImageView.setImageBitmap(bmp);
                                    }
                                    else
                                    // Set error image
                                    {
                                        photoToLoad.m_ImageView.setScaleType(ScaleType.CENTER);
                                        photoToLoad.m_ImageView.setImageResource(R.drawable.error);
                                    }
                                }
                            });
                        }
                    }

                    // interrupted() also clears the flag; this catches interrupts that arrive
                    // while an item is processed rather than during wait.
                    if (Thread.interrupted())
                        break;
                }

                Debug.d("Thread interrupted!");
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
    }
}
