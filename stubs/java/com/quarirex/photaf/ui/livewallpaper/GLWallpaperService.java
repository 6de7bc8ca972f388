// Stand-in for the GL wallpaper library: no EGL surface is made. Each engine runs its renderer's
// surface events, queued events and render requests on a thread of its own, with a GL10 that
// accepts every call and draws nothing.
package com.quarirex.photaf.ui.livewallpaper;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {
    public static final GL10 NO_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class }, (proxy, method, args) -> method.getReturnType() == boolean.class ? false
                    : method.getReturnType().isPrimitive() && method.getReturnType() != void.class ? 0 : null);

    public class GLEngine extends Engine {
        private final ExecutorService mGLThread = Executors.newSingleThreadExecutor();
        private GLSurfaceView.Renderer mRenderer;

        public void setRenderer(GLSurfaceView.Renderer renderer) {
            mRenderer = renderer;
        }

        public void setRenderMode(int renderMode) {
        }

        public void queueEvent(Runnable r) {
            mGLThread.execute(r);
        }

        public void requestRender() {
            mGLThread.execute(() -> mRenderer.onDrawFrame(NO_GL));
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            mGLThread.execute(() -> mRenderer.onSurfaceCreated(NO_GL, null));
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mGLThread.execute(() -> mRenderer.onSurfaceChanged(NO_GL, width, height));
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mGLThread.shutdown();
        }
    }
}
