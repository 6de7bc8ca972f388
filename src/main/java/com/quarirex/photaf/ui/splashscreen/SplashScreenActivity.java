/*
 * Shows a splash screen for a fixed delay while probing the device, then finishes and opens the
 * main menu. A background thread opens the camera, stores three picture sizes in the settings,
 * then idles until the GL renderer's surface callback has read hardware info and stored a thread
 * count, or until polling is stopped. A delayed runnable on the UI thread calls exitSplash, which
 * stops that thread on a worker thread and posts the switch to the main menu back to the UI
 * thread. Before any of this, onCreate applies the saved language choice to the app resources.
 */
package com.quarirex.photaf.ui.splashscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import com.quarirex.photaf.stitching.ImageStitcher;
import com.quarirex.photaf.ui.menu.MainMenuActivity;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.utils.CameraResolution;
import com.quarirex.photaf.utils.Debug;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import obg1.PhotafPro.R;

public class SplashScreenActivity extends Activity {
	/**
	 * Each outcome records that the check has finished; only a denial clears mLicenseOk and
	 * mKakaStitching, which otherwise stay true.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		@Override
		public void allow(int reason) {
			mCheckedLicense = true;
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			
			Debug.d("App is licensed");
		}
		@Override
		public void dontAllow(int reason) {
			mCheckedLicense = true;
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			mLicenseOk = false;
			Debug.d("App not licensed");
			mKakaStitching = false;
		}

		@Override
		public void applicationError(int errorCode) {
			mCheckedLicense = true;
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			Debug.d("Application Error");
		}
	}
	
	private static final String BASE64_PUBLIC_KEY =
			"YOUR_BASE64_PUBLIC_KEY";
	private static final String ANDROIDPIT_PUBLIC_KEY =
			"YOUR_ANDROIDPIT_PUBLIC_KEY";
	
	private static final byte[] SALT = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0
    };
	

	/**
	 * Changes both the process default locale and the application resources, using a new
	 * Configuration that carries only the locale, so strings loaded afterwards come from the
	 * resources for lang.
	 */
	public static void switchToLocal(String lang, Context context) {
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		context.getApplicationContext().getResources()
				.updateConfiguration(config, null);
	}
   
	public static String getDefaultLocal(){
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * Static, so it outlives this activity and keeps the language seen before any switch, letting
	 * a later launch return to it once forcing English is turned off.
	 */
	public static String DEFAULT_LOCAL = "";
	
	@SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		try {
			// Filled only while the field still holds its initial value, so a later switch to
			// English never replaces the remembered language.
			if (DEFAULT_LOCAL.equals(""))
				DEFAULT_LOCAL = getDefaultLocal();
			PhotafSettings settings = new PhotafSettings(this);
			if (settings.getForceUseEnglish()) {
				if (!getDefaultLocal().equalsIgnoreCase("en")) {
					switchToLocal("en",this);
				}
			}
			else if (!DEFAULT_LOCAL.equalsIgnoreCase(getDefaultLocal())) {
				switchToLocal(DEFAULT_LOCAL,this);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// Started before the exit delay is scheduled, so camera probing runs alongside the GL
		// surface setup.
		mChecksPolling.start();
		// setLayerType only exists from API 11, hence the version guard.
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				View view = (View)findViewById(R.id.SplashScreenLayout); 
				if (view!=null) view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		GLSurfaceView sv = (GLSurfaceView) findViewById(R.id.glsurfaceview);
		
		
		
		sv.setRenderer(new GLSurfaceView.Renderer(){

			@Override
			public void onDrawFrame(GL10 gl) {
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
			}

			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				// Runs on the GL thread once the surface exists. The thread count is 0 unless the
				// device is Nvidia, a Galaxy Nexus or made by Samsung; for example a 4-core
				// Samsung gets 4, any non-Nvidia device from another maker gets 0, and a
				// qualifying 8-core device keeps its previous setting.
				PhotafSettings settings = new PhotafSettings(SplashScreenActivity.this);
				ImageStitcher.readHardwareInfo(sHardwareInfo);
				Debug.d("numberOfCores"+sHardwareInfo.numberOfCores);
				Debug.d("totalMemory"+sHardwareInfo.totalMemory);
				Debug.d("isNvidia"+sHardwareInfo.isNvidia);
				if (!sHardwareInfo.isNvidia && !Build.MODEL.equals("Galaxy Nexus") && !Build.MANUFACTURER.toLowerCase().contains("samsung")) {
					settings.setNumberOfThreads(0);
				}
				else if (sHardwareInfo.numberOfCores == 2) {
					settings.setNumberOfThreads(2);
				}
				else if (sHardwareInfo.numberOfCores == 4) {
					settings.setNumberOfThreads(4);
				}
				// This volatile flag ends the polling thread's sleep loop.
				mCheckedNvidia = true;
				return;
			}});
	
        m_ExitRunnable = new Runnable() {
	        @Override
			public void run() {
	        	exitSplash();
	        }
	    };
        mExitHandler = new Handler();
        // After m_SplashTime (2000 ms), exitSplash runs on the UI thread unless the back key or
        // onStop removes the callback first.
        mExitHandler.postDelayed(m_ExitRunnable, m_SplashTime);
    }
    
    private LicenseChecker mChecker;
    private void doCheck() {
        if (mChecker != null) mChecker.checkAccess(mLicenseCheckerCallback);
    }
    private LicenseCheckerCallback mLicenseCheckerCallback;
    @Override
	protected void onDestroy() {
        super.onDestroy();
        if (mChecker != null) mChecker.onDestroy();
    }
    
    public static ImageStitcher.HardwareInfo sHardwareInfo;
	static {
		sHardwareInfo = new ImageStitcher.HardwareInfo();
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Removing the pending exit keeps the main menu from opening after the user has backed
			// out.
			mExitHandler.removeCallbacks(m_ExitRunnable);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		mExitHandler.removeCallbacks(m_ExitRunnable);
		// Once the splash is no longer visible it is finished rather than kept in the back stack.
		if (isFinishing() == false) {
			finish();
		}
	}
	
	/**
	 * Clearing mPollingRunning ends the sleep loop; the polling thread then calls wait(), which
	 * releases mSync, so this block can take the lock and notify it, and join returns. Setting the
	 * field to null makes repeat calls, such as finish() after exitSplash, do nothing.
	 */
	private synchronized void stopPollingThread() {
		if (mChecksPolling != null) {
			mPollingRunning = false;
		
			synchronized(mSync) {
				mSync.notify();
			}
			
			try {
				mChecksPolling.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mChecksPolling = null;
		}
	}

	private void exitSplash() {
		// The join can take as long as camera probing plus one 500 ms sleep, so it happens on a
		// worker thread rather than the UI thread.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				stopPollingThread();
								
				// mHandler was created while the activity was constructed on the UI thread, so
				// finish and startActivity run there.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						
						new Date().before(new Date(112,6,1));
						
			    		if(isFinishing() == false) {
			    			finish();
			    		}
			    		Intent main = new Intent(SplashScreenActivity.this, MainMenuActivity.class);
			        	try {
			        			startActivity(main);
			        	}
			        	catch (Exception ex) {
			        		ex.printStackTrace();
			        	}
					}
					
				});
				
			}
			
		});
		thread.start();
	}

	@Override
	public void finish() {
		super.finish();
		// Also reached from onStop, the back key and the dialog button; on those paths the join
		// runs on the calling thread.
		stopPollingThread();
	}

	volatile boolean mPollingRunning = true;
	protected int m_SplashTime = 2000; // time to display the splash screen in
										// ms
	protected Handler mExitHandler = null;
	protected Runnable m_ExitRunnable = null;
    volatile boolean mCheckedNvidia = false;
    boolean mCheckedLicense = false;
    boolean mKakaStitching = true;
    public boolean mLicenseOk = true;
    
    Object mSync = new Object();
    Thread mChecksPolling = new Thread(new Runnable() { 
	        @Override
			public void run() {
	        	
	        	// The monitor is held for the whole run and released only inside wait(), so
	        	// stopPollingThread's notify cannot come before this thread is waiting.
	        	synchronized (mSync) {
	        		try {
	        			Camera camera;
		        		camera = Camera.open();
		        		if (camera != null) {
		        			List<Camera.Size> supportedPicSizes = new ArrayList<Camera.Size>();
		    			
		    				Camera.Parameters parameters = camera.getParameters();
		    				supportedPicSizes.addAll(parameters.getSupportedPictureSizes());
		    				
		    								
		    				for (Camera.Size s : supportedPicSizes) {
		    					Debug.d("Supported Camera Picture Sizes:" + s.width + " " + s.height);
		    				}    				
		    				PhotafSettings settings = new PhotafSettings(SplashScreenActivity.this);
		    				
		    				// Indices 0 to 2 each get the width and height that
		    				// CameraResolution.findBestSize picks for that index from the
		    				// supported sizes.
		    				for (int i = 0 ; i < 3 ; ++i) {
		    					CameraResolution.PictureSize resolution = CameraResolution.findBestSize(supportedPicSizes, i);
		    					settings.setCameraResWidth(i, resolution.width);
		    					settings.setCameraResHeight(i, resolution.height);
		    				}
		    				
		    				// The camera is released as soon as the sizes are stored, before the
		    				// thread starts idling.
		    				camera.release();
		    				camera = null;
		        		}
	        			
	        		}
	        		catch (Exception ex) {
	        			ex.printStackTrace();
	        		}
		        
		        	// Exits when the renderer sets mCheckedNvidia or stopPollingThread clears
		        	// mPollingRunning, checking every 500 ms.
		        	while (mPollingRunning == true && 
		        			!mCheckedNvidia) {
		        		try {
							Thread.sleep(500);
						} catch (Exception e) {
							e.printStackTrace();
						}
		        	}
		        	try {
		        		// Blocks until stopPollingThread notifies, after which run returns and the
		        		// join completes.
		        		mSync.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        	}
	        }
     });
    
	static final int DIALOG_NOT_LICENSED = 2;
	
    Handler mHandler = new Handler();
    
	@Override
	protected Dialog onCreateDialog(int id) {
	    // Only DIALOG_NOT_LICENSED is built here; other ids fall through to the default handling.
	    switch (id) {
	        case DIALOG_NOT_LICENSED:
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            
	            builder
	                .setCancelable(false)
	                .setMessage(getString(R.string.photaf_not_licensed))
	                .setIcon(R.drawable.menu_about)
	                .setCancelable(false)
	                .setTitle(getString(R.string.photaf_not_licensed_title))
	                .setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	        					SplashScreenActivity.this.finish();
	                        }
	                });
	            // show() displays the dialog at once as well as returning it; its OK button
	            // finishes the activity, which also stops polling.
	            return builder.show();
	    }
	
	    return super.onCreateDialog(id);
	}
}
