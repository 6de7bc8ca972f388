/*
 * Cross-fades through the user's saved stitched photos as a Drawable. start shows a bundled
 * sample, then an AsyncTask lists saved files, keeping those whose HD stitched file exists. The
 * first one that decodes is cropped into an mW by mH bitmap and fades in. draw steps a small state
 * machine, invalidating each frame until the fade ends, then promotes the new image and posts
 * showNextImage after a delay; stop cancels the listing and pending step and drops both images.
 */
package com.quarirex.photaf.ui.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.util.ArrayList;

import obg1.PhotafPro.R;

public class FadeImageDrawable extends Drawable {

    int mW = 0;
    int mH = 0;
    ArrayList<String> mImageList = new ArrayList<String>();
    int mCurrentImageIndex = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this drawable and runs
     * the delayed showNextImage calls there.
     */
    Handler mHandler = new Handler();

    /**
     * mBitmap1 is the image on screen and mBitmap2 the one fading in; mBitmap2 is null outside a
     * fade.
     */
    Drawable mBitmap1 = null;
    Drawable mBitmap2 = null;

    Context mContext;

    public FadeImageDrawable(Context context, int w, int h) {
        super();
        mContext = context.getApplicationContext();
        mW = w;
        mH = h;
    }

    ///////////////// Image cycle logic
    private static final int TRANSITION_STARTING = 0;

    private static final int TRANSITION_RUNNING = 1;

    private static final int TRANSITION_NONE = 2;

    static final long DURATION = 2000L;

    private long mStartTimeMillis;

    private int mTransitionState = TRANSITION_NONE;

    int mAlpha = 0xFF;

    /**
     * A fade runs mFrom to mTo over mFadeDuration ms, then mNextImageDelay ms pass before the next
     * image is tried.
     */
    private int mFadeDuration = 3000;

    private int mFrom = 0xFF;

    private int mTo = 0x0;

    private int mNextImageDelay = 2000;

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    Runnable mNextImageRunnable = new Runnable() {
        @Override
        public void run() {
            showNextImage();
        }

    };

    /**
     * Advances the index, wrapping to 0 past the end, and tries each image from there until one
     * decodes and starts a fade. If every image from that index to the end fails, the index resets
     * to 0 and nothing further is scheduled, since only a finished fade in draw posts the next
     * step.
     */
    protected void showNextImage() {
        mCurrentImageIndex++;
        if (mCurrentImageIndex >= mImageList.size()) {
            mCurrentImageIndex = 0;
        }
        if (mCurrentImageIndex < mImageList.size()) {
            do {
                if (replaceAndAnimateImage(mImageList.get(mCurrentImageIndex)))
                    return;
                else
                    mCurrentImageIndex++;
            }
            while (mCurrentImageIndex < mImageList.size());
            mCurrentImageIndex = 0;

        }
    }

    /**
     * Calls stop first so an earlier listing task or pending step cannot overlap the new run.
     */
    public void start() {
        stop();

        mBitmap1 = mContext.getResources().getDrawable(R.drawable.pano_sample);
        mBitmap2 = null;

        mLoadImageList = new LoadImageList();
        mLoadImageList.execute();
    }

    public void stop() {
        if (mLoadImageList != null) {
            mLoadImageList.cancel(true);
            mLoadImageList = null;
        }
        mHandler.removeCallbacks(mNextImageRunnable);
        mBitmap1 = null;
        mBitmap2 = null;
    }

    /**
     * Scales the bounds from the origin so the bitmap covers the clip area, and the excess falls
     * off the right or bottom. For a 1000×500 clip, a 4000×1000 bitmap (aspect 4 > 2) gets
     * 2000×500, while a 1000×1000 bitmap gets 1000×1000.
     */
    void updateDrawableBounds(BitmapDrawable bd, Canvas canvas) {
        if (bd != null) {
            if (bd.getBitmap() != null) {
                int nw = canvas.getWidth(), nh = canvas.getHeight();
                Rect clipBounds = canvas.getClipBounds();
                if (clipBounds != null) {
                    nw = clipBounds.right - clipBounds.left;
                    nh = clipBounds.bottom - clipBounds.top;
                }

                int bitmapWidth = bd.getBitmap().getWidth();
                int bitmapHeight = bd.getBitmap().getHeight();

                // fill the visible area while keeping the bitmap's aspect ratio
                float bitmapAspect = bitmapWidth / (float) bitmapHeight;
                float maxAspectBitmap = (float) nw / (float) nh;
                if (bitmapAspect > maxAspectBitmap) {
                    nw = (int) (nh * bitmapAspect);
                } else {
                    nh = (int) (nw / bitmapAspect);
                }
                bd.setBounds(0, 0, nw, nh);
            }
        }

    }

    /**
     * Returns false when the file cannot be sized or decoded, so callers move on to the next path.
     * On success it installs the result as mBitmap2 and starts a fade.
     */
    private boolean replaceAndAnimateImage(String photoUrl) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 0;
        options.outHeight = 0;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoUrl, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return false;
        // inSampleSize
        float totalPixels = options.outWidth * options.outHeight;
        // Picks a power-of-two inSampleSize above the rounded pixel ratio. For 8000×4000,
        // 32000000/4194304 rounds to 8, and doubling from 2 stops at 16, so each side decodes at
        // 1/16.
        float maxTotalPixels = 4096 * 1024;

        if (totalPixels > maxTotalPixels) {
            int scale = Math.round(totalPixels / maxTotalPixels);
            int inSampleSize = 2;
            while (inSampleSize <= scale) {
                inSampleSize *= 2;
            }
            options.inSampleSize = inSampleSize;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        int desiredHeight = mH;
        int desiredWidth = mW;

        Bitmap bm = BitmapFactory.decodeFile(photoUrl, options);
        if (bm == null) {
            return false;

        } else {

            int MAX_HEIGHT = 1024;
            int MAX_WIDTH = 1024;
            if (SplashScreenActivity.sHardwareInfo.isNvidia) {
                MAX_HEIGHT = 2048;
                MAX_WIDTH = 2048;
            }
            // limit the output size
            if (desiredWidth > MAX_WIDTH) {
                desiredHeight = (int) (desiredHeight * MAX_WIDTH / desiredWidth);
                desiredWidth = MAX_WIDTH;
            }
            if (desiredHeight > MAX_HEIGHT) {
                desiredWidth = (int) (desiredWidth * MAX_HEIGHT / desiredHeight);
                desiredHeight = MAX_HEIGHT;
            }
            Bitmap outputBitmap = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outputBitmap);

            int width = bm.getWidth();
            int height = bm.getHeight();

            // The source rectangle is shrunk to the target aspect, anchored at the left edge and
            // centred vertically. A 2000×500 decode into 1024×576 uses its left 888×500; a
            // 1000×1000 decode keeps full width and 562 rows from y=219.
            float bitmapAspect = width / (float) height;
            float maxAspect = (float) desiredWidth / (float) desiredHeight;
            if (bitmapAspect > maxAspect) {
                width = (int) (height * maxAspect);
            } else {
                height = (int) (width / maxAspect);
            }

            int dY = (bm.getHeight() - height) / 2;
            Rect src = new Rect(0, dY, width, height + dY);
            Rect dest = new Rect(0, 0, desiredWidth, desiredHeight);

            canvas.drawBitmap(bm, src, dest, null);

            bm.recycle();

            mBitmap2 = new BitmapDrawable(mContext.getResources(), outputBitmap);

            // START FADE ANIMATION

            mAlpha = 0xFF;
            // Starts with the current image opaque and the incoming one transparent; the start
            // time is taken on the next draw, which invalidateSelf requests.
            if (mBitmap1 != null) {
                mBitmap1.setAlpha(mAlpha);
            }
            if (mBitmap2 != null) {
                mBitmap2.setAlpha(0XFF - mAlpha);
            }
            mTransitionState = TRANSITION_STARTING;
            invalidateSelf();

            return true;

        }

    }

    /**
     * STARTING stamps the start time and keeps animating; RUNNING interpolates mAlpha; NONE leaves
     * done true. Halfway through a 3000 ms fade, normalized is 0.5 and mAlpha is 255 − 127.5,
     * truncated to 127, with the incoming image at 128.
     */
    @Override
    public void draw(Canvas canvas) {
        boolean done = true;
        if (mBitmap1 != null) {
            switch (mTransitionState) {
            case TRANSITION_STARTING:
                mStartTimeMillis = SystemClock.uptimeMillis();
                done = false;
                mTransitionState = TRANSITION_RUNNING;
                break;

            case TRANSITION_RUNNING:
                if (mStartTimeMillis >= 0) {
                    float normalized = (float) (SystemClock.uptimeMillis() - mStartTimeMillis) / (float) mFadeDuration;
                    done = normalized >= 1.0f;
                    float alpha = Math.min(normalized, 1.0f);
                    mAlpha = (int) (mFrom + (mTo - mFrom) * alpha);
                }
                break;
            }

            // The incoming image is drawn first so the outgoing one fades out on top of it.
            if (mBitmap2 != null) {
                mBitmap2.setAlpha(0XFF - mAlpha);
                updateDrawableBounds((BitmapDrawable) mBitmap2, canvas);
                mBitmap2.draw(canvas);

            }
            mBitmap1.setAlpha(mAlpha);
            updateDrawableBounds((BitmapDrawable) mBitmap1, canvas);
            mBitmap1.draw(canvas);
        }

        // When the fade ends, the incoming image replaces the current one at full alpha and the
        // next step is posted; a frame outside a fade has no incoming image and posts nothing.
        if (!done) {
            invalidateSelf();

        } else {
            if (mBitmap2 != null) {
                mBitmap1 = mBitmap2;
                mBitmap1.setAlpha(0XFF);
                mBitmap2 = null;
                mAlpha = 0XFF;
                mTransitionState = TRANSITION_NONE;
                mHandler.postDelayed(mNextImageRunnable, mNextImageDelay);
            }
        }

    }

    LoadImageList mLoadImageList;

    String mNextImagePath;

    /**
     * Lists saved files off the UI thread. Back on the UI thread, it keeps only those whose HD
     * stitched file exists and starts the first fade with the first one that decodes.
     */
    class LoadImageList extends AsyncTask<Object, Integer, String[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mCurrentImageIndex = 0;
        }

        @Override
        protected String[] doInBackground(Object... params) {
            return PhotoStorage.getSavedFilesList();
        }

        @Override
        protected void onPostExecute(String[] result) {
            super.onPostExecute(result);
            mImageList.clear();
            mCurrentImageIndex = 0;

            if (!isCancelled()) {

                for (int i = 0; i < result.length; i++) {
                    String resultMediumPath = PhotoStorage.getStitchedFilePathHd(result[i]);
                    File file = new File(resultMediumPath);
                    if (file.exists()) {
                        mImageList.add(resultMediumPath);
                    }
                }

                if (mCurrentImageIndex < mImageList.size()) {
                    do {
                        if (replaceAndAnimateImage(mImageList.get(mCurrentImageIndex)))
                            return;
                        else
                            mCurrentImageIndex++;
                    }
                    while (mCurrentImageIndex < mImageList.size());
                    mCurrentImageIndex = 0;
                }
            }
        }
    }

}
