/*
 * Shows one stored photo as a GL live wallpaper through a PhotoRenderer, and turns it as the home
 * screen scrolls. Each engine reads the chosen file name from the shared preferences file and
 * listens for changes, so a new choice reloads the photo. Loads are queued to the GL thread only
 * once the surface is sized and the wallpaper is visible, tracked by two flags the lifecycle
 * callbacks keep. Hiding, surface loss and preference changes pause the renderer and queue one
 * render.
 */
package com.quarirex.photaf.ui.livewallpaper;

import android.content.SharedPreferences;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.quarirex.photaf.ui.viewer.IPhotoView;
import com.quarirex.photaf.ui.viewer.rendering.PhotoRenderer;
import com.quarirex.photaf.ui.viewer.rendering.PhotoRendererInterface;
import com.quarirex.photaf.utils.Debug;

public class PhotoWallpaper extends GLWallpaperService {

    /**
     * Preferences file shared with the settings activity, which writes the chosen photo under the
     * key loadFromPreference reads.
     */
    public static final String SHARED_PREFS_NAME = "PhotoWallpaperSettings"; 
    
    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    class WallpaperEngine extends
        GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener, PhotoRendererInterface.PhotoRendereReady, IPhotoView {

        private PhotoRendererInterface mPhotoRenderer;

        private SharedPreferences mPrefs;

        private boolean mIsVisible = false;

        /**
         * True from the first surface size until the surface is destroyed; with mIsVisible it
         * gates loads and offset updates in the lifecycle callbacks.
         */
        private boolean mIsReady = false;

        private String mFileName = "";

        public WallpaperEngine() {
            super();
            mPrefs = PhotoWallpaper.this.getSharedPreferences(SHARED_PREFS_NAME, 0);
            mPrefs.registerOnSharedPreferenceChangeListener(this);

            mPhotoRenderer = new PhotoRenderer(PhotoWallpaper.this, this, true);
            mPhotoRenderer.setChachingEnabled(true);
            mPhotoRenderer.setScale(0.6f);
            mPhotoRenderer.setCompressMode(false);

            // Set the Renderer for drawing on the GLSurfaceView
            setRenderer(mPhotoRenderer);

            // render only when requested
            setRenderMode(0);

            mPhotoRenderer.setReadyCallback(this);

            loadFromPreference(mPrefs);
        }

        /**
         * The renderer field is nulled last, and mLoadRunnable and onSharedPreferenceChanged check
         * it before use.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
            mPhotoRenderer.onPause();
            mPhotoRenderer.finish();
            mPhotoRenderer = null;
        }
        
        /**
         * Any key change rereads the file name, pauses the renderer and queues one render. The new
         * file is queued for loading only while visible; otherwise the next visible callback on a
         * ready surface loads it.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            loadFromPreference(prefs);
            Debug.d("onSharedPreferenceChanged");
            if (mPhotoRenderer != null) {
                mPhotoRenderer.onPause();
                queueEvent(mRenderRunnable);
                if (mIsVisible) 
                    queueEvent(mLoadRunnable);
            }
        }

        private void loadFromPreference(SharedPreferences prefs) {
            mFileName = prefs.getString("wallpaperFileName", "");
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            m_Width = width;

            Debug.d("onSurfaceChanged");

            mIsReady = true;

            // mIsReady was just set, so this load depends only on visibility; a hidden wallpaper
            // loads later in onVisibilityChanged.
            if (mIsReady && mIsVisible) {
                queueEvent(mLoadRunnable);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mIsReady = false;
            mPhotoRenderer.onPause();
            queueEvent(mRenderRunnable);

            Debug.d("onSurfaceDestroyed");
        }

        /**
         * Issued through queueEvent so requestRender comes from the GL thread's queue, producing
         * the single frame the request-only render mode allows.
         */
        Runnable mRenderRunnable = new Runnable() {
            @Override
            public void run() {
                requestRender();
            }
        };

        int m_Width = 1;

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            Debug.d("onVisibilityChanged " + visible);

            mIsVisible = visible;

            // Each return to visibility on a ready surface loads mFileName again.
            if (!mIsVisible) {
                mPhotoRenderer.onPause();
                queueEvent(mRenderRunnable);
            } else if (mIsReady && mIsVisible) {
                queueEvent(mLoadRunnable);
            }

        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset,
                int yPixelOffset) {
            // xOffset maps linearly to yaw degrees: 0 gives 0, 0.5 gives 180, 1 gives 360.
            if (mIsReady && mIsVisible) {
                mPhotoRenderer.setYaw(xOffset * 360);
                queueEvent(mRenderRunnable);
            }

        }

        @Override
        public void showProgressBar(String string) {
        }

        @Override
        public void hideProgressBar() {
        }

        @Override
        public void afterLoadMessage(String msg) {
        }

        @Override
        public void afterErrorLoadMessage(String msg) {
            Debug.d("afterErrorLoadMessage: " + msg);
        }

        /**
         * Reads mFileName when it runs, so a load queued before a preference change uses the newer
         * name; the null check covers a load that runs after onDestroy.
         */
        Runnable mLoadRunnable = new Runnable() {
            @Override
            public void run() {
                if (mPhotoRenderer != null) {
                    mPhotoRenderer.load(mFileName);
                    requestRender();
                }
            }
        };

        @Override
        public void setGL2() {
        }

        /**
         * Invoked by the renderer through setReadyCallback; it runs the load directly on the
         * calling thread instead of queueing it.
         */
        @Override
        public void onReady() {
            Debug.d("onReady");
            if (mIsReady && mIsVisible) {
                mLoadRunnable.run();
            }
        }

    }

}
