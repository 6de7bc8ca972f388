/*
 * A GL surface that hosts a panorama renderer and connects it to the host activity. The
 * constructor picks an OpenGL ES 1 or ES 2 renderer, installs it and routes touches both to a
 * gesture detector and to the renderer. Loading, HD switching and shutdown are queued to the GL
 * thread with queueEvent. Dialog and toast feedback is posted through a Handler so renderer
 * threads can request it. The host must implement ILoadDialog.
 */
package com.quarirex.photaf.ui.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.viewer.rendering.PhotoRenderer;
import com.quarirex.photaf.ui.viewer.rendering.PhotoRenderer2;
import com.quarirex.photaf.ui.viewer.rendering.PhotoRendererInterface;

import obg1.PhotafPro.R;

public class PhotoView extends GLSurfaceView implements SurfaceHolder.Callback, IPhotoView
{
	/**
	 * Also serves as the gesture listener, since it is passed to the GestureDetector.
	 */
	public PhotoRendererInterface mPhotoRenderer = null;
	private Context mContext = null;
	private ILoadDialog mMainActivity = null;
	/**
	 * Bound to the looper of the thread that constructs the view, and runs all dialog and toast
	 * work there.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Kept so a newer message cancels the previous one and finish() can cancel both.
	 */
	Toast mToastErrorLoad;
	Toast mToastLoad;
	long mElapsedTime;

	public PhotoView(Activity a, AttributeSet attrs, boolean useOpenGLES2)
	{
		super(a, attrs);

		mContext = a.getApplicationContext();
		// Throws ClassCastException if the activity does not implement ILoadDialog.
		mMainActivity = (ILoadDialog) a;
		PhotafSettings settings = new PhotafSettings(a);

		if (useOpenGLES2)
		{
			mPhotoRenderer = new PhotoRenderer2(mContext, this, settings.getDefaultViewInHQ());
		}
		else
		{
			mPhotoRenderer = new PhotoRenderer(mContext, this, settings.getDefaultViewInHQ());
		}
		// setRenderer starts the GL thread and may be called only once per view.
		setRenderer(mPhotoRenderer);

		mGestures = new GestureDetector(a, mPhotoRenderer);
		// Checks glGetError after each GL call and throws on error.
		setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);
		requestFocus();
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	public void setGL2()
	{
		// GLSurfaceView only honours this before setRenderer, which the constructors call.
		super.setEGLContextClientVersion(2);
	}

	/**
	 * Constructor used by layout inflation; always installs the ES 1 renderer, and the context
	 * must implement ILoadDialog.
	 */
	public PhotoView(Context a, AttributeSet attrs)
	{
		super(a, attrs);

		mContext = a.getApplicationContext();
		mMainActivity = (ILoadDialog) a;
		PhotafSettings settings = new PhotafSettings(a);

		mPhotoRenderer = new PhotoRenderer(mContext, this, settings.getDefaultViewInHQ());

		setRenderer(mPhotoRenderer);
		mGestures = new GestureDetector(a, mPhotoRenderer);
		requestFocus();
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect)
	{

		super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
		// Takes focus back whenever it is lost, so key and touch input stay with this view.
		if (hasFocus == false)
		{
			requestFocus();
		}
	}

	public void finish()
	{
		this.queueEvent(new Runnable()
		{
			public void run()
			{
				// Runs on the GL thread so the renderer can release GL resources with its context
				// current.
				mPhotoRenderer.finish();

				if (mToastErrorLoad != null)
					mToastErrorLoad.cancel();

				if (mToastLoad != null)
					mToastLoad.cancel();
			}
		});
	}

	public PhotoRendererInterface getPhotoRenderer()
	{
		return mPhotoRenderer;
	}

	public void loadFromFile(final String pathName)
	{
		this.queueEvent(new Runnable()
		{
			public void run()
			{
				// Queued so loading runs on the GL thread rather than the caller's thread.
				mPhotoRenderer.load(pathName);
			}
		});
	}

	public void loadFromWeb(final String url)
	{
		this.queueEvent(new Runnable()
		{
			public void run()
			{
				mPhotoRenderer.loadWeb(url);
			}
		});
	}

	public void setCompassMode(boolean newCompassMode)
	{
		// Unlike loading, this and the following calls go straight to the renderer on the caller's
		// thread.
		mPhotoRenderer.setCompressMode(newCompassMode);
	}
	public boolean isCompassMode()
	{
		return mPhotoRenderer.isCompassMode();
	}
	public boolean isHdMode()
	{
		return mPhotoRenderer.isHdMode();
	}

	private GestureDetector mGestures;

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every event reaches both the detector and the renderer, and returning true consumes all
		// touches.
		mGestures.onTouchEvent(event);
		mPhotoRenderer.onTouchEvent(event);
		return true;
	}

	/**
	 * Posting to the Handler lets renderer threads call this, with the dialog call running on the
	 * Handler's thread.
	 */
	public synchronized void showProgressBar(final String txt)
	{

		mHandler.post(new Runnable()
		{
			public void run()
			{
				mMainActivity.createLoadDialog(txt);
			}
		});
	}

	public synchronized void updateProgress(final int prog)
	{

		mHandler.post(new Runnable()
		{
			public void run()
			{
				mMainActivity.setLoadDialogProgress(prog);
			}
		});
	}

	@Override
	public synchronized void hideProgressBar()
	{

		mHandler.post(new Runnable()
		{
			public void run()
			{
				mMainActivity.hideLoadDialog();
			}
		});
	}

	public synchronized void afterErrorLoadMessage(final String fileName)
	{

		mHandler.post(new Runnable()
		{
			public void run()
			{
				// Cancel the previous toast so repeated loads don't stack messages.
				if (mToastErrorLoad != null)
					mToastErrorLoad.cancel();
				// The message is the error string followed directly by the file name.
				mToastErrorLoad = Toast.makeText(mContext, mContext.getString(R.string.photaf_panorma_error_loaded) + fileName, Toast.LENGTH_SHORT);
				mToastErrorLoad.show();
			}
		});
	}

	public synchronized void afterLoadMessage(final String fileName)
	{

		mHandler.post(new Runnable()
		{
			public void run()
			{
				if (mToastLoad != null)
					mToastLoad.cancel();
				mToastLoad = Toast.makeText(mContext, fileName + " " + mContext.getString(R.string.photaf_panorma_loaded), Toast.LENGTH_SHORT);
				mToastLoad.show();
			}
		});
	}

	public synchronized void completedLoadingAllImages()
	{

		mHandler.post(new Runnable()
		{
			public void run()
			{

				Toast toast = Toast.makeText(mContext, mContext.getString(R.string.photaf_complete_all_images), Toast.LENGTH_SHORT);
				// Shown centred, unlike the other toasts.
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

	public synchronized void showStartMsg()
	{
		mHandler.post(new Runnable()
		{
			public void run()
			{
				Toast toast = Toast.makeText(mContext, mContext.getString(R.string.photaf_toast_hold), Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	@Override
	public void onPause()
	{
		// super.onPause pauses the GL thread before the renderer is told.
		super.onPause();

		mPhotoRenderer.onPause();
	}

	public void setDeltaAngle(float angle)
	{
		mPhotoRenderer.setDeltaAngle(angle);
	}

	public void toggleHd()
	{
		// The flag flips at once on the caller's thread, while the texture switch itself is queued
		// to the GL thread.
		mPhotoRenderer.toggleHdFlag();
		this.queueEvent(new Runnable()
		{
			public void run()
			{
				mPhotoRenderer.toggleHd();
			}
		});
	}

	public void setPanoramaCoverage(float panoramaCoverage)
	{
		mPhotoRenderer.setPanoramaCoverage(panoramaCoverage);
	}

	public void setDemo(long mFilelength)
	{
		mElapsedTime = mFilelength;

		// A positive value turns demo mode on, and zero or a negative value leaves the renderer
		// untouched, so demo mode is never turned off here.
		if (mElapsedTime > 0)
		{
			mPhotoRenderer.setDemo(true);
		}
	}

}
