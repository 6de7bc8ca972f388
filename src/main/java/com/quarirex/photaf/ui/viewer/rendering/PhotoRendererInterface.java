/*
 * Joins GLSurfaceView drawing callbacks and gesture callbacks with the viewer's controls: loading
 * local or web panoramas and switching compass, HD, caching and demo modes.
 */
package com.quarirex.photaf.ui.viewer.rendering;

import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;

public interface PhotoRendererInterface  extends GLSurfaceView.Renderer,
	GestureDetector.OnGestureListener {
	public boolean load(String fileCode);
	void setReadyCallback(PhotoRendereReady callbackObj);
	public void setScale (float scale);
	public boolean onTouchEvent (MotionEvent event);
	public void finish ();
	public boolean isCompassMode();
	public void setCompressMode(boolean compressMode);
	public void setChachingEnabled (boolean isEnabled);
	public void setDeltaAngle(float deltaAngle);
	public void toggleHdFlag();
	public void toggleHd();
	public void setPanoramaCoverage (float panoramaCoverage);
	public boolean isHdMode();
	public void onPause();
	public void setYaw (float yaw);
	public boolean loadWeb(String fileCode);
	public void setDemo (boolean isDemo);
	
	/**
	 * Notified by the renderer when its surface is first sized after the callback is set.
	 */
	public interface PhotoRendereReady {
		void onReady();
	}
}
