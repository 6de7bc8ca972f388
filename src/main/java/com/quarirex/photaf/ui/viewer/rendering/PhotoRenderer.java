/*
 * Shows a panorama on a sphere cut into vertical slices under OpenGL ES 1.x, each slice drawn with
 * its own texture atlas, and turns the view from touch gestures, flings, a demo spin or the
 * orientation sensor. A load decodes a stitched image from storage or a URL, stretches it to full
 * 360 degrees, scales or crops it into every slice's bitmap and uploads the textures. onDrawFrame
 * draws only after a load has succeeded. Gesture callbacks write the yaw, pitch and scale fields
 * that onDrawFrame reads. The GL object is captured in the surface callbacks and reused by loads
 * and mode changes.
 */
package com.quarirex.photaf.ui.viewer.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLU;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;

import com.quarirex.photaf.ui.splashscreen.SplashScreenActivity;
import com.quarirex.photaf.ui.viewer.IPhotoView;
import com.quarirex.photaf.ui.viewer.OrientationSensorFilter;
import com.quarirex.photaf.ui.viewer.OrientationUtil;
import com.quarirex.photaf.ui.viewer.rendering.opengl.TextureAtlas;
import com.quarirex.photaf.ui.viewer.rendering.opengl.TexturedSphere;
import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import obg1.PhotafPro.R;

public class PhotoRenderer  
	implements PhotoRendererInterface {
	
	public static final int GROW = 0;
	public static final int SHRINK = 1;

	public static final float ZOOM = 0.1f;

	/**
	 * Pinch zoom is clamped to this range; MAX_SCALE also sets the pitch limit in onMove.
	 */
	public final static float MAX_SCALE = 5.0f;
	public final static float MIN_SCALE = 0.5f;

	/**
	 * Full HD texture size; each slice's atlas is this width divided by the slice count, e.g.
	 * 4096/4 = 1024 pixels.
	 */
	private final int mTextureWidthHd = 4096;
	private final int mTextureHeightHd = 512;	
	
	private int mTextureWidth=2048;
	private int mTextureHeight=256;
	private int mTextureWidthNormal=2048;
	private int mTextureHeightNormal=256;
	
	/**
	 * Slice count, chosen by initViewMode from the HD flag and the hardware info.
	 */
	private int mNumberOfParts = 2;

	
	
	/**
	 * Parallel arrays indexed by slice: sphere slice i is drawn with atlas i.
	 */
	private TexturedSphere[] mSphare = null;
	private TextureAtlas[] mTextureAtlas = null;

	private Context mContext = null;
	private IPhotoView mPhotoView = null;
	
	private OrientationSensorFilter mOrientation = null;
	/**
	 * Yaw offset added to the sensor azimuth in compass mode.
	 */
	public final float mDefaultYaw = 30.0f;
	private float mDeltaAngle=0;
	/**
	 * Horizontal degrees the panorama covers, clamped to 60..360; a load stretches the image width
	 * by 360 over this.
	 */
	private float mPanoramaCoverage = 360.0f;
	
	/**
	 * View angles in degrees fed to glRotatef; 120/0/0 is also the view restored when compass mode
	 * is turned off.
	 */
	public float mYaw = 120.0f;
	public float mPitch = 0.0f;
	public float mRoll = 0.0f;
	/**
	 * Null until a surface callback runs; loads and initViewMode upload textures through it.
	 */
	private GL10 mGl = null;
	/**
	 * Set only when a load finishes and cleared by onPause; onDrawFrame skips the scene while
	 * false.
	 */
	private boolean mIsReady = false;
	
	/**
	 * Degrees of turn per pixel of scroll, divided by the current scale.
	 */
	private final float mTouchFactor = 0.1f;
	private boolean mCompassMode = false;
	private boolean mHdMode = false;
	
	/**
	 * mTime marks the start of the current fling interval; mLastTime is the previous demo frame.
	 */
	long mTime;
	long mLastTime = System.nanoTime();

	float m_DistDelta;

	private PhotoRendereReady m_ReadyCallback = null;
	int mWidth = 1;
	int m_Height = 1;
	
	/**
	 * Cache key of the last successful load: file code, web or local, and slice count.
	 */
	String mLastLoadedFile = "";
	boolean mLastWeb = false;
	boolean mCache = false;
	int mLastNumberOfParts = 0;

	float mX1=0,mY1=0;
	float mX2=0,mY2=0;
	float m_x1Pre=0,m_y1Pre=0;
	/**
	 * Zoom factors passed to glScalef; every writer sets both to the same value.
	 */
	public float mXscale=1.2f,mYscale=1.2f;	
	/**
	 * -1 means no previous two-finger distance, so a pinch's first move sets a baseline instead of
	 * jumping.
	 */
	float mDistCurr=-1,mDistPre=-1;
	

	/**
	 * Fling speed and its decay per time unit of onAnimateStep; only the horizontal speed is ever
	 * set nonzero.
	 */
	float mSpeedX=0;
	float mSpeedY=0;
	float mAcceleration=0.005f;

	/**
	 * Reposted through mHandler by onAnimateStep while the fling speed is nonzero.
	 */
	Runnable mAccelRun = new Runnable() {
		@Override
		public void run() {
			onAnimateStep();
		}
	};	
	
	private Handler mHandler = new Handler();	
	
	/**
	 * Demo spin; a touch down turns it off.
	 */
	boolean mIsDemo  = false;
	
	private OrientationUtil mOrientationUtil;	

	/**
	 * The sensor starts here and slices are built, but textures are uploaded only once a GL object
	 * exists.
	 */
	public PhotoRenderer (Context context, IPhotoView iPhotoView, boolean hdMode) {
		super();
		mOrientationUtil = new OrientationUtil(context);
		mHdMode = hdMode;
		mContext = context;
		mPhotoView = iPhotoView;
		
		mOrientation = new OrientationSensorFilter(mContext);
		mOrientation.start();
		initViewMode();
	}
	
	@Override
	public void setScale(float scale) {
		mXscale=scale;
		mYscale=scale;		
	}
	
	@Override
	public void setYaw (float yaw) {
		mYaw = yaw;
	}
	
	/**
	 * Releases the current atlases, then picks the slice layout: HD uses 4096x512 in 2 slices on
	 * Nvidia hardware and 4 elsewhere, normal uses 2048x256 in 1 or 2. The new atlases hold no
	 * panorama until the next load.
	 */
	private void initViewMode () {
		if (mTextureAtlas!=null) {
			for(int j = 0; j < mTextureAtlas.length; j++) {
				if (mTextureAtlas[j]!=null) {
					mTextureAtlas[j].purgeBitmap();
					mTextureAtlas[j].unloadTextures(mGl);
				}
			}
		}
		
		if (mHdMode) {
			if (SplashScreenActivity.sHardwareInfo.isNvidia)
				mNumberOfParts=2;
			else
				mNumberOfParts=4;	
			mTextureWidth=mTextureWidthHd;
			mTextureHeight=mTextureHeightHd;
		} else {
			if (SplashScreenActivity.sHardwareInfo.isNvidia)
				mNumberOfParts=1;
			else
				mNumberOfParts=2;
			mTextureWidth=mTextureWidthNormal;
			mTextureHeight=mTextureHeightNormal;
		}
		mSphare = new TexturedSphere[mNumberOfParts]; 
		mTextureAtlas = new TextureAtlas[mNumberOfParts];
		for (int i=0; i<mNumberOfParts; i++)	 {
			mTextureAtlas[i] = new TextureAtlas(mTextureWidth/mNumberOfParts, mTextureHeight, 1);
			mSphare[i] = new TexturedSphere(i,mNumberOfParts);
			if (mGl!=null) {
				mTextureAtlas[i].loadTextures(mGl);
			}
		}		
	}
	
	/**
	 * Stops the sensor and drops the atlas and context references.
	 */
	@Override
	public void finish() {
    	try {
    		mOrientation.stop();
    		mTextureAtlas=null;
    		mContext=null;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}	

	@Override
	public boolean isCompassMode() {
		return mCompassMode;
	}

	/**
	 * Leaving compass mode resets the angles to the default view.
	 */
	@Override
	public void setCompressMode(boolean compressMode) {
		mCompassMode = compressMode;
		if (!mCompassMode) {
			mYaw = 120.0f;
			mPitch = 0.0f;
			mRoll = 0.0f;
		}
	}	

	@Override
	public void onDrawFrame(GL10 gl) {
		if (gl == null)
			return;
		
	    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	    gl.glLoadIdentity();
	    gl.glScalef(mXscale, mYscale, 1);
	    if (mIsReady) {
			if (mCompassMode) {
				// Compass yaw is 30 plus the azimuth minus the delta angle, then corrected for
				// screen rotation; e.g. azimuth 10, delta 0 at ROTATION_0 gives 30+10+180 = 220.
				mYaw = mDefaultYaw+mOrientation.GetOrientation()[0]-mDeltaAngle;
				mPitch  = mOrientation.GetOrientation()[1];
				
				switch (mOrientationUtil.getRotation()) {
				case Surface.ROTATION_90:
					mYaw-=180;
					mRoll = mOrientation.GetOrientation()[2]+90.0f;
					break;
				case Surface.ROTATION_270:
					mYaw+=90;
					mRoll = mOrientation.GetOrientation()[2]+270;
					break;
				case Surface.ROTATION_180:
					mYaw+=90;
					mRoll = mOrientation.GetOrientation()[2]+180;
					break;
				case Surface.ROTATION_0:
					mYaw+=180.0f;
					mRoll = mOrientation.GetOrientation()[2];
					break;					
				}
				
	     	} else {
	     		if (mIsDemo) {
					long curTime = System.nanoTime();
					long diffTime= curTime-mLastTime;
					// Nanoseconds divided by 80,000,000 turns the view 12.5 degrees per second.
					mYaw+=diffTime/80000000.0;				
					mLastTime=curTime;
	     		}
			}
	     	
			
	     	
	    	
		    // The last rotation given is applied to vertices first, so yaw about Y comes before
		    // pitch and roll.
		    gl.glRotatef(mRoll, 0.0f, 0.0f, 1.0f);
		    gl.glRotatef(mPitch, 1.0f, 0.0f, 0.0f);
		    gl.glRotatef(mYaw, 0.0f, 1.0f, 0.0f);

		    drawCameraPhotosObjects(gl);
	    }
	    
	}   	
	
	private void drawCameraPhotosObjects (GL10 gl) {
		for(int i = 0; i < mNumberOfParts; i++) {
			mTextureAtlas[i].bindTexture(gl);
			mSphare[i].draw(gl);
		}		
	}	
	
	
	@Override
	public void setReadyCallback(PhotoRendereReady callbackObj) {
		m_ReadyCallback = callbackObj;
		
	}

	/**
	 * Sets the viewport and a 45 degree perspective with near 0.1 and far 10, then fires the ready
	 * callback once and clears it.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (gl == null)
			return;
		mGl = gl;
		
		mWidth = width;
		m_Height = height;
		
	   	float fScaleX = 1;
    	float fScaleY = 1;
		  	
	    gl.glViewport(0, 0, (int) (width * fScaleX), (int) (height * fScaleY));
	   
	    gl.glMatrixMode(GL10.GL_PROJECTION);
	    gl.glLoadIdentity();
	    
	    // The float casts keep the aspect ratio from being an integer division.
	    GLU.gluPerspective(gl, 45.0f, ((float) width)/((float) height), 0.1f, 10.0f); 
	
	    gl.glMatrixMode(GL10.GL_MODELVIEW);
	    gl.glLoadIdentity();
        
        if(m_ReadyCallback != null) {
        	m_ReadyCallback.onReady();
        	m_ReadyCallback=null;
        }
        
        
	}

	/**
	 * Clockwise faces are front faces and back faces are culled; vertex and texture-coordinate
	 * arrays are enabled for the sphere draw calls.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (gl == null)
			return;
		mGl = gl;
		
		gl.glClearColor(0,0,0,1);
	    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
	    gl.glFrontFace(GL10.GL_CW);
	    gl.glEnable(GL10.GL_CULL_FACE);
	    gl.glCullFace(GL10.GL_BACK);

	    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	    gl.glEnable(GL10.GL_TEXTURE_2D);
	    
	    gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
	   
	    
	}

	@Override
	public boolean load(String fileCode) {
		Debug.d("Loading panorama:"+fileCode);
		if(fileCode.equals(""))
			return false;
		
        mPhotoView.showProgressBar(mContext.getString(R.string.photaf_loading_images));
        boolean res = false;
    	String state = Environment.getExternalStorageState();
    	if(Environment.MEDIA_MOUNTED.equals(state)
        		|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    		if (mHdMode) {
    			Debug.d("Using HD mode:"+fileCode);
    		} else {
    			Debug.d("Using LQ mode:"+fileCode);	
    		}
        	if (loadPanoramaToTexture(fileCode, false)) {
        		res =  true;
        	}
        	
    	}
    	mPhotoView.hideProgressBar();
    	if (res) {
    		mPhotoView.afterLoadMessage(fileCode);
    	} else {
    		mPhotoView.afterErrorLoadMessage(fileCode);
    	}
    	
    	return res;
	}

	@Override
	public void setChachingEnabled (boolean isEnabled) {
		mCache = isEnabled;
	}
	
	/**
	 * Fills every slice's atlas from one panorama and returns true on success. With caching on,
	 * the same code, source and slice count reuse the retained bitmaps without decoding.
	 */
	private boolean loadPanoramaToTexture(String fileCode, boolean fromWeb)
	{
		boolean res = true;
		if (mCache && mLastLoadedFile.equals(fileCode) 
				&& (mLastWeb == fromWeb) && (mLastNumberOfParts == mNumberOfParts)) {
			Debug.d("loadPanoramaToTexture from Cache:"+fileCode);
			
			for (int i = 0; i < mNumberOfParts; i++) {
				mTextureAtlas[i].loadTextures(mGl);
				mTextureAtlas[i].bindTexture(mGl);
			}		
			mIsReady = true;
			mLastLoadedFile = fileCode;
			mLastWeb = fromWeb;
			return true;
		} else {
			Debug.d("loadPanoramaToTexture:"+fileCode);
		}
		String localFileName = "";
		// Prefers the HD stitched file and falls back to the normal one; web loads use no local
		// path.
		if (!fromWeb) {
			localFileName = PhotoStorage.getStitchedFilePathHd(fileCode);
			File hdLocalFile = new File(localFileName);
			if (!hdLocalFile.exists()) {
				localFileName = PhotoStorage.getStitchedFilePath(fileCode);
			}			
		}
		
		Bitmap tempBitmap=null;
		try {
			// Without caching, the previous slice bitmaps are freed before the new image is
			// decoded.
			if (!mCache) {
				for (int i = 0; i < mNumberOfParts; i++) {
					mTextureAtlas[i].purgeBitmap();
				}
			}		

		    System.gc();
		    
		    
			BitmapFactory.Options options = new BitmapFactory.Options(); 
	        options.inDither =true;
	        options.inSampleSize = 0;		                    
	        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	        options.inDensity = 0;
	        // The first local decode reads only the image size for the sample-size calculation.
	        options.inJustDecodeBounds = true;
	        
	        if (fromWeb) {
	        	// The web thumbnail is asked for at height 256 and decoded in one pass.
	        	String urlStr = "https://www.pano-host.example/thumb_pano.php?url=gallery/"+fileCode+".jpg&sharpen=1&h=256";
                options.inJustDecodeBounds = false;
	        	tempBitmap = PhotoStorage.loadBitmapFromUrl(urlStr, options);
	        } else {
				BitmapFactory.decodeFile(localFileName, options); 
				Debug.d("File Size:"+options.outWidth+" "+options.outHeight);
		        float imageWidth = (float)options.outWidth; 
		        float imageHeight = (float)options.outHeight; 				
				// Each ratio is at least 1 and the larger rounded one becomes the sample size;
				// e.g. 8000x1000 on 2048x256 gives 3.9 and 3.9, so 4.
				float scaleW = imageWidth/(mTextureWidth);
				float scaleH = imageHeight/(float)mTextureHeight;
		        if (scaleW < 1){
		        	scaleW = 1;
		        }
		        if (scaleH < 1){
		        	scaleH = 1;
		        }
	            options.inSampleSize = (int)Math.max(Math.round(scaleW), Math.round(scaleH));
	            Debug.d("inSampleSize:"+options.inSampleSize);
				options.inJustDecodeBounds = false;                    
				tempBitmap=BitmapFactory.decodeFile(localFileName, options); 
	        }
	        Debug.d("Bitmap loaded");
			
			int bitmapWidth = tempBitmap.getWidth();			
			int bitmapHeight = tempBitmap.getHeight();						
			// Example: width 2000 at 180 degrees coverage becomes 4000, so the image fills only
			// half the sphere.
			int newWidth = (int)(360.0f*bitmapWidth/mPanoramaCoverage);
			
			Bitmap textureBitmap = null;
			Paint paint = new Paint();
			paint.setDither(true);
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			for (int i=0; i<mNumberOfParts; i++) {
				Debug.d("Loading part..."+i);
				textureBitmap = mTextureAtlas[i].getBitmap();
				// A cached part still holds the last panorama; skipped parts and bands stay empty.
				textureBitmap.eraseColor(0);
				Canvas c = new Canvas(textureBitmap);
				
				// Compares the stretched image's aspect with the texture's aspect, which is 8 in
				// both modes.
				float widthFactor = ((float)newWidth)/((float)bitmapHeight);
				float heightFactor = ((float)mTextureWidth)/((float)mTextureHeight);
				if (widthFactor > heightFactor) {
					// Panorama is wider than the texture: center it vertically in the texture
					int newHeight = mTextureWidth*bitmapHeight/newWidth;				
					// Example: newWidth 4000, height 250, 2 slices: band rows 64..192, sources
					// 0..2000 and 2000..4000; the second starts at bitmapWidth 2000 and is
					// skipped, so it stays blank.
					int sourceLeft = i*newWidth/mNumberOfParts;
					int sourceRight = (i+1)*newWidth/mNumberOfParts;

					if (sourceLeft < bitmapWidth) {
						c.drawBitmap(tempBitmap, 
								new Rect(sourceLeft, 0, sourceRight, bitmapHeight),
								new Rect(0, (mTextureHeight-newHeight)/2, mTextureWidth/mNumberOfParts, newHeight+(mTextureHeight-newHeight)/2),
								paint);	
					}
				} else {
					// Panorama is taller than the texture: crop its vertical center
					int newHeight = Math.round(((float)newWidth)*mTextureHeight/mTextureWidth);
					
					// Example: newWidth 2000, height 500 on 2048x256: aspect 4 is below 8, so 250
					// rows are kept, rows 125..375.
					int sourceLeft = 	newWidth/mNumberOfParts*i;
					int sourceRight = (i+1)*(newWidth/mNumberOfParts);
					
					if (sourceLeft < bitmapWidth) {
						c.drawBitmap(tempBitmap, 
								new Rect(sourceLeft, (bitmapHeight-newHeight)/2, sourceRight, (bitmapHeight-newHeight)/2+newHeight),
								new Rect(0, 0, mTextureWidth/mNumberOfParts, mTextureHeight),
								paint);	
					}					
				}
					
				// Each slice is uploaded as soon as it is drawn and, without caching, its bitmap
				// is freed before the next slice.
				mTextureAtlas[i].loadTextures(mGl);
				mTextureAtlas[i].bindTexture(mGl);
				
				if (!mCache) {
					mTextureAtlas[i].purgeBitmap();
				}
				
				System.gc();
			}

			mIsReady = true;

		} catch(Exception e) {
			e.printStackTrace();
			res = false;
			return res;
		}
		
		try {            
        	// The cache key is written only after every slice has loaded; the source bitmap is
        	// then recycled.
        	mLastLoadedFile = fileCode;
        	mLastWeb = fromWeb;
        	mLastNumberOfParts = mNumberOfParts;
        
            tempBitmap.recycle();
	        System.gc();			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}	
	
	/**
	 * Touch down ends the demo spin and resets the pinch baseline. A two-finger move zooms by the
	 * change in finger distance over half the view width, e.g. spreading 54 pixels on a 1080-wide
	 * view adds 0.1; a one-finger move stops any fling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		action = action & MotionEvent.ACTION_MASK;
		int pointerCount = event.getPointerCount();
		
		
	    switch (action) {
		case MotionEvent.ACTION_DOWN:
			mIsDemo  = false;
			mDistPre = -1;
			return false;
	      case MotionEvent.ACTION_MOVE:
	    	mX1  = event.getX(0);
	  		mY1  = event.getY(0);
	  		
	  		if (pointerCount>1) {
		  		mX2  = event.getX(1);
		  		mY2  = event.getY(1);	
		  		mDistCurr = (float) Math.sqrt(
		  				Math.pow(mX2-mX1, 2) + Math.pow(mY2-mY1, 2) );// distance between the two fingers
		  		
		  		if (mDistPre>=0) {
		  			float distDelta = (float)((mDistCurr-mDistPre)/(mWidth/2.0f)); 
		  	    	mXscale += distDelta;
		  	    	mYscale += distDelta; 
		  	    	
		  	    	if(mXscale>MAX_SCALE){
		  	    		mXscale = MAX_SCALE;
		  	    		mYscale = MAX_SCALE; 
		  	    	}
		  	    	if(mXscale<MIN_SCALE){
		  	    		mXscale = MIN_SCALE;
		  	    		mYscale = MIN_SCALE; 
		  	    	}
		  		}
		  		mDistPre = mDistCurr;
		  		return true;
	  		} else {
	  			mDistPre = -1;
		  		mHandler.removeCallbacks(mAccelRun);
		  		mSpeedX = 0;
		  		mSpeedY = 0;	  			
	  		}
	        return false;
	      }
	      return false;

	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Outside compass mode the fling velocity is quartered and negated, e.g. 2000 becomes -500.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
	
		if (!isCompassMode()) {
			onAnimateMove (-(velocityX*0.5f/2), -(velocityY*0.5f/2));
		}

		return false;
	}
	
	
	/**
	 * Speed is velocity over a quarter of the view width, e.g. -500 / 270 is about -1.85 on a
	 * 1080-wide view.
	 */
	private void onAnimateMove (float velocityX,  float velocityY) {
		mTime = System.nanoTime();
	  	mSpeedX = 0;
		mSpeedY = 0;
		mHandler.removeCallbacks(mAccelRun);
		float width  = (float) mWidth/4.0f;
		if (width<=0)
			width = 300;
		mSpeedX = velocityX/width;
		mSpeedY = 0;
		onAnimateStep();		
	}
	
	/**
	 * Time is counted in 3 ms units; each step moves by speed times elapsed units, lowers the
	 * speed toward zero by 0.005 per unit without crossing it, and reposts itself while still
	 * moving.
	 */
	private void onAnimateStep() {
		long curTime = System.nanoTime();
		float elapsedMillSecs = (curTime - mTime) / (3  * 1000 * 1000f);
		onMove(mSpeedX * elapsedMillSecs, mSpeedY * elapsedMillSecs);
		
		float decDelta = mAcceleration * elapsedMillSecs;
		if (decDelta!=0) mTime = curTime;
		if (mSpeedX<0) {
			mSpeedX = mSpeedX + decDelta;
			if (mSpeedX > 0) {
				mSpeedX = 0;
			}
		} else if (mSpeedX>0) {
			mSpeedX = mSpeedX - decDelta;
			if (mSpeedX < 0) {
				mSpeedX = 0;
			}
		}

		if (mSpeedY<0) {
			mSpeedY = mSpeedY + decDelta;
			if (mSpeedY > 0) {
				mSpeedY = 0;
			}
		} else if (mSpeedY>0) {
			mSpeedY = mSpeedY - decDelta;
			if (mSpeedY < 0) {
				mSpeedY = 0;
			}
		}			

		if (Math.abs(mSpeedX) > 0 || Math.abs(mSpeedY) > 0) {
			mHandler.post(mAccelRun);
		}

	}
	
	@Override
	public void onLongPress(MotionEvent event) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
	
		if (!isCompassMode()) {
			onMove(distanceX, distanceY);
		}
		return false;
	}
	
	/**
	 * Example: 100 pixels at scale 1.2 add 8.33 degrees of yaw; pitch is held to plus or minus
	 * MAX_SCALE times scale, 6 at 1.2, and the remainder by 360 keeps the sign.
	 */
	private void onMove (float distanceX, float distanceY) {
		mYaw+= distanceX*mTouchFactor/mXscale;
		mPitch+= distanceY*mTouchFactor/mYscale;
		float fieldWidth = MAX_SCALE*mYscale;
	  	if(mPitch > fieldWidth ){
	  		mPitch = fieldWidth; 
	    } else if(mPitch < -fieldWidth ){
	    	mPitch =- fieldWidth; 
	    }	
	  	
		mYaw = mYaw%360;
		mPitch = mPitch%360;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		return false;
	}

	/**
	 * Subtracted from the sensor yaw in compass mode.
	 */
	@Override
	public void setDeltaAngle(float deltaAngle) {
		mDeltaAngle = deltaAngle;	
	}

	/**
	 * Only flips the flag; toggleHd then rebuilds the slices for it.
	 */
	@Override
	public void toggleHdFlag() {
		mHdMode = !mHdMode;
	}
	
	@Override
	public void toggleHd() {
		initViewMode();
	}

	/**
	 * Affects only the next load.
	 */
	@Override
	public void setPanoramaCoverage(float panoramaCoverage) {
		mPanoramaCoverage = panoramaCoverage;
		if (mPanoramaCoverage>360.0f) {
			mPanoramaCoverage = 360.0f;
		} else if (mPanoramaCoverage<60.0f) {
			mPanoramaCoverage = 60.0f;		
			}
		Debug.d("setPanoramaCoverage:"+mPanoramaCoverage);		
	}

	@Override
	public boolean isHdMode() {
		return mHdMode;
	}

	/**
	 * Drawing stays off until the next load succeeds.
	 */
	@Override
	public void onPause() {
		mIsReady = false;
	}

	/**
	 * Same flow as load, but with no storage-state check.
	 */
	@Override
	public boolean loadWeb(String fileCode) {
		Debug.d("Loading panorama:"+fileCode);
		if(fileCode.equals(""))
			return false;
        mPhotoView.showProgressBar(mContext.getString(R.string.photaf_loading_images));
        boolean res = loadPanoramaToTexture(fileCode, true);
    	mPhotoView.hideProgressBar();
    	if (res) {
    		mPhotoView.afterLoadMessage(fileCode);
    	} else {
    		mPhotoView.afterErrorLoadMessage(fileCode);
    	}
    	
    	return res;
	}
	
	@Override
	public void setDemo (boolean isDemo) {
		mIsDemo = isDemo;
	}

}
