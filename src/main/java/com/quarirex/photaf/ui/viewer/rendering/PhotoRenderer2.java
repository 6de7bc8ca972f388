/*
 * Renders a panoramic photo with OpenGL ES 2.0 by drawing one full-screen quad textured with a
 * single tile of the panorama, picked by the current yaw. The constructor prepares vertex memory
 * and starts the orientation filter. onSurfaceCreated builds the shader program. load and loadWeb
 * decode the image and split it into tiles through PanoTileTextureFactory. Each onDrawFrame then
 * calls setViewParameters to choose the tile and the horizontal UV offset. Yaw comes from the
 * orientation sensor in compass mode, from the automatic demo rotation, or from scroll and fling
 * gestures fed to onMove. mIsReady gates drawing: only a load sets it true, and finish, onPause or
 * a drawing exception clear it.
 */
package com.quarirex.photaf.ui.viewer.rendering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.quarirex.photaf.ui.viewer.IPhotoView;
import com.quarirex.photaf.ui.viewer.OrientationSensorFilter;
import com.quarirex.photaf.ui.viewer.OrientationUtil;
import com.quarirex.photaf.ui.viewer.rendering.opengl2.PanoTileTexture;
import com.quarirex.photaf.ui.viewer.rendering.opengl2.PanoTileTextureFactory;
import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import obg1.PhotafPro.R;

public class PhotoRenderer2 implements PhotoRendererInterface {

	private static final String TAG = "PhotoRenderer2";
	private static final boolean DEBUG_GL = false;
	private static final boolean DEBUG_PRINT = false;

	protected final static int FLOAT_SIZE_BYTES = 4;
	/**
	 * Each vertex is three floats (X, Y, Z), so consecutive vertices start 12 bytes apart.
	 */
	protected final static int VERTEX_DATA_STRIDE_BYTES = 3 * FLOAT_SIZE_BYTES;
	/**
	 * Passed as the heap memory limit to PanoTileTextureFactory.computeDownsamplingRate when the
	 * first inSampleSize is chosen.
	 */
	protected final static int DOWNSAMPLING_HEAP_MEMORY_THRESHOLD = 128;

	/**
	 * GL returns -1 for an attribute or uniform location it cannot find, and 0 for a shader or
	 * program it failed to create.
	 */
	protected final static int GLES_NOT_A_HANDLE = -1;
	protected final static int GLES_NOT_VALID = 0;
	protected static final float ZERO_FLOAT = 0.0f;
	protected static final float ONE_FLOAT = 1.0f;

	/**
	 * Tile width in pixels, replaced from result.tileSize.right on every load; it is the divisor
	 * in the UV offset formula.
	 */
	private int mTileWidth = 2048;

	private int mPanoWidth = 2048;
	private int mPanoHeight = 256;

	/**
	 * A value of -1 in mCurrTile makes the next setViewParameters scan every tile; each load
	 * resets it to -1.
	 */
	private int mNumTiles = -1;
	protected int mCurrTile = -1;
	private PanoTileTexture mTiles[] = null;

	private Context mContext = null;
	private IPhotoView mPhotoView = null;

	private OrientationSensorFilter mOrientation = null;
	public final float mDefaultYaw = 30.0f;
	/**
	 * Subtracted from the sensor yaw in compass mode; set through setDeltaAngle.
	 */
	private float mDeltaAngle = 0.0f;
	/**
	 * Clamped to [60, 360] by setPanoramaCoverage; onMove uses it to speed up horizontal drags.
	 */
	private float mPanoramaCoverage = 360.0f;

	/* orientation from compass */
	public float mYaw = 120.0f;

	/**
	 * Holds the unnormalized mYaw from the end of the last setViewParameters call.
	 */
	private float mPreviousYaw = 0.0f;
	public float mPitch = 0.0f;
	public float mRoll = 0.0f;
	private boolean mIsReady = false;

	/**
	 * Converts drag distance into yaw and pitch change before the zoom scale divides it.
	 */
	private final float mTouchFactor = 0.1f;

	/*
	 * Compass mode
	 */
	private boolean mCompassMode = false;

	/*
	 * HD mode
	 */
	private boolean mHdMode = false;
	public static final int GROW = 0;
	public static final int SHRINK = 1;

	/**
	 * Corners (-1,-1), (1,-1), (-1,1), (1,1) in triangle-strip order cover all of clip space, so
	 * four vertices fill the viewport.
	 */
	protected final float mVerticesData[] = {
			// X, Y, Z
			-1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, -1.0f, 1.0f, 0.0f, 1.0f,
			1.0f, 0.0f };

	/**
	 * Entries [0] and [1] hold the ratios from the tile factory and [2] the horizontal offset
	 * inside the current tile; all three go to the uUVParameters vec3 uniform.
	 */
	protected float mUVParameters[] = new float[3];

	/**
	 * Width divided by height from onSurfaceChanged, or 0 when the height is 0; both the
	 * downsampling and the tiling use it.
	 */
	protected float mAspectRatio = 1.0f;

	protected FloatBuffer mVertices = null;

	protected int mProgram = GLES_NOT_VALID;

	// shader IDs
	protected int muOrigRatioHandle = GLES_NOT_A_HANDLE;
	protected int muPanoTexHandle = GLES_NOT_A_HANDLE;
	protected int muUVOffsetHandle = GLES_NOT_A_HANDLE;
	protected int muUVParametersHandle = GLES_NOT_A_HANDLE;
	protected int maPosHandle = GLES_NOT_A_HANDLE;
	/**
	 * Timestamp of the previous demo-rotation step.
	 */
	long mLastTime = System.nanoTime();

	/**
	 * One-shot: onSurfaceChanged fires it once and then clears it.
	 */
	private PhotoRendererInterface.PhotoRendereReady mReadyCallback = null;

	/**
	 * Surface size in pixels, set by onSurfaceChanged; the initial 1 keeps mWidth / 2.0f in
	 * onTouchEvent nonzero before that.
	 */
	int mWidth = 1;
	int mHeight = 1;

	/**
	 * setGL2 is called on the view before anything else. The sensor filter starts at once, so
	 * readings exist by the first compass frame; finish stops it. The vertex buffer is client
	 * memory and needs no GL context here.
	 */
	public PhotoRenderer2(final Context context, final IPhotoView photoView,
			final boolean isHd) {
		super();
		photoView.setGL2();
		mOrientationUtil = new OrientationUtil(context);
		mHdMode = isHd;
		mContext = context;
		mPhotoView = photoView;
		mOrientation = new OrientationSensorFilter(context);
		mOrientation.start();
		initVertexMemory();
	}

	/**
	 * GL reads client-side vertex arrays from a direct buffer in native byte order. put moves the
	 * position to the end, so position(0) is needed before glVertexAttribPointer reads from it.
	 */
	public void initVertexMemory() {
		mVertices = ByteBuffer.allocateDirect(
				mVerticesData.length * FLOAT_SIZE_BYTES)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		mVertices.put(mVerticesData).position(0);
	}

	/**
	 * Needs a current GL context, so onSurfaceCreated calls it. It compiles photo_renderer.vert
	 * and photo_renderer.frag, links them and leaves the program in use. Every failure throws
	 * RuntimeException, after deleting the shader or program that failed.
	 */
	public void initShaderProgram() {

		int[] compiled = new int[1];

		int vShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		checkGlError("glCreateShader vertex");
		if (vShader != GLES_NOT_VALID) {
			GLES20.glShaderSource(vShader,
					GLES2ShaderUtil.readShaderSource(mContext,
							"photo_renderer.vert"));
			checkGlError("glShaderSource vertex");
			GLES20.glCompileShader(vShader);
			checkGlError("glCompileShader vertex");
			GLES20.glGetShaderiv(vShader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			checkGlError("glGetShaderiv vertex");
			// A status of 0 is GL_FALSE.
			if (compiled[0] == 0) {
				// compile failed
				String tmp = GLES20.glGetShaderInfoLog(vShader);
				checkGlError("glGetShaderInfoLog vertex");
				GLES20.glDeleteShader(vShader);
				checkGlError("glDeleteShader vertex");
				throw new RuntimeException(
						"ERROR: Could not compile vertex shader:\n" + tmp);
			}
		} else {
			throw new RuntimeException("ERROR: Could not create vertex shader");
		}

		int fShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		checkGlError("glCreateShader fragment");
		if (fShader != GLES_NOT_VALID) {
			GLES20.glShaderSource(fShader,
					GLES2ShaderUtil.readShaderSource(mContext,
							"photo_renderer.frag"));
			checkGlError("glShaderSource fragment");
			GLES20.glCompileShader(fShader);
			checkGlError("glCompileShader fragment");
			GLES20.glGetShaderiv(fShader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			checkGlError("glGetShaderiv fragment");
			if (compiled[0] == 0) {
				// compile failed
				String tmp = GLES20.glGetShaderInfoLog(fShader);
				checkGlError("glGetShaderInfoLog fragment");
				GLES20.glDeleteShader(fShader);
				checkGlError("glDeleteShader fragment");
				throw new RuntimeException(
						"ERROR: Could not compile fragment shader:\n" + tmp);
			}
		} else {
			throw new RuntimeException("ERROR: Could not create fragment shader");
		}

		mProgram = GLES20.glCreateProgram();
		checkGlError("glCreateProgram");
		if (mProgram != GLES_NOT_VALID) {
			GLES20.glAttachShader(mProgram, vShader);
			checkGlError("glAttachShader vertex");
			GLES20.glAttachShader(mProgram, fShader);
			checkGlError("glAttachShader fragment");
			GLES20.glLinkProgram(mProgram);
			checkGlError("glLinkProgram");
			int[] linked = new int[1];
			GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked, 0);
			checkGlError("glGetProgramiv");
			// glUseProgram runs only on a GL_TRUE link status. Nothing else binds another program,
			// so this one stays active for every later draw.
			if (linked[0] == 1) {
				GLES20.glUseProgram(mProgram);
				checkGlError("glUseProgram");
			} else {
				// link failed
				String tmp = GLES20.glGetProgramInfoLog(mProgram);
				checkGlError("glGetProgramInfoLog");
				GLES20.glDeleteProgram(mProgram);
				checkGlError("glDeleteProgram");
				throw new RuntimeException("ERROR: Could not link program\n"
						+ tmp);
			}
		} else {
			throw new RuntimeException("ERROR: Could not create program");
		}

		// get handles for variables we will modify
		maPosHandle = GLES20.glGetAttribLocation(mProgram, "aPos");
		checkGlError("glGetAttribLocation aPos");
		if (maPosHandle == -1) {
			throw new RuntimeException(
					"Could not get attrib location for aPos");
		}

		muPanoTexHandle = GLES20.glGetUniformLocation(mProgram, "uPanoTex");
		checkGlError("glGetUniformLocation uPanoTex");
		if (muPanoTexHandle == -1) {
			throw new RuntimeException(
					"Could not get attrib location for uPanoTex");
		}

		muUVParametersHandle = GLES20
				.glGetUniformLocation(mProgram, "uUVParameters");
		checkGlError("glGetUniformLocation uUVParameters");
		if (muUVParametersHandle == -1) {
			throw new RuntimeException(
					"Could not get attrib location for uUVParameters");
		}
	}

	/**
	 * mIsReady is cleared first, so onDrawFrame stops drawing before the tiles and vertex buffer
	 * are dropped; any exception here is only printed.
	 */
	public void finish() {
		try {
			mIsReady = false;
			mOrientation.stop();
			mTiles = null;
			mContext = null;
			mVertices = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isCompassMode() {
		return mCompassMode;
	}

	/**
	 * Leaving compass mode puts yaw, pitch and roll back to their initial field values of 120, 0
	 * and 0.
	 */
	public void setCompressMode(final boolean compassMode) {
		mCompassMode = compassMode;
		if (mCompassMode == false) {
			mYaw = 120.0f;
			mPitch = 0.0f;
			mRoll = 0.0f;
		}
	}

	long mTime;
	float mDistDelta;

	/**
	 * The frame is always cleared to the black set in onSurfaceCreated, even when nothing is
	 * ready. Any exception, such as the IllegalStateException from setViewParameters when no tile
	 * covers the yaw, stops drawing until the next load.
	 */
	@Override
	public void onDrawFrame(GL10 glUnused) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
				| GLES20.GL_DEPTH_BUFFER_BIT);
		checkGlError("glClear");
		if (mIsReady) {
			try {
				setViewParameters();
				// glVertexAttribPointer reads the Buffer from its current position, so the
				// position is reset on every frame.
				mVertices.position(0);
				GLES20.glVertexAttribPointer(maPosHandle, 3, GLES20.GL_FLOAT,
						false, VERTEX_DATA_STRIDE_BYTES, mVertices);

				checkGlError("glVertexAttribPointer maPosHandle");
				GLES20.glEnableVertexAttribArray(maPosHandle);
				checkGlError("glEnableVertexAttribArray maPosHandle");

				GLES20.glUniform3fv(muUVParametersHandle, 1, mUVParameters, 0);
				checkGlError("glUniform3fv uUVParameters");
				GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
				checkGlError("glDrawArrays");
			} catch (Exception e) {
				e.printStackTrace();
				mIsReady = false;
			}
		}
	}

	boolean mIsDemo = false;

	/**
	 * Computes the yaw from its current source, brings it into [0, 360), binds the tile whose span
	 * contains it, and stores the offset inside that tile in mUVParameters[2]. It throws
	 * IllegalStateException when no tile span contains the yaw.
	 */
	public void setViewParameters() throws IllegalStateException {
		float tmpYaw;

		if (mCompassMode) {
			// Example: azimuth 100, mDeltaAngle 10 and rotation 0 give 30 + 100 - 10 + 180 = 300;
			// the normalization below handles results outside [0, 360).
			mYaw = 30 + mOrientation.GetOrientation()[0] - mDeltaAngle;
			mPitch = mOrientation.GetOrientation()[1];
			switch (mOrientationUtil.getRotation()) {
			case 0:
				mYaw += 180;
				mRoll = mOrientation.GetOrientation()[2];
				break;
			case 1:
				mYaw -= 180;
				mRoll = 90 + mOrientation.GetOrientation()[2];
				break;
			case 2:
				mYaw += 90;
				mRoll = 180 + mOrientation.GetOrientation()[2];
				break;
			case 3:
				mYaw += 90;
				mRoll = 270 + mOrientation.GetOrientation()[2];
				break;
			default:
				break;
			}
		} else {
			if (mIsDemo) {
				final long time = System.nanoTime();
				// Yaw advances by the elapsed nanoseconds divided by 80,000,000, so a 16,000,000
				// ns frame adds 0.2 and values at or past 360 wrap.
				mYaw = (float) (mYaw + (time - mLastTime) / 80000000.0);
				if (mYaw >= 360) {
					mYaw = mYaw - 360;
				}
				mLastTime = time;

			}
		}

		// Normalize yaw to be in the range of [0, 360)
		tmpYaw = mYaw;
		// Examples: -30 becomes 330 and 725 becomes 5.
		while (tmpYaw < 0.0f) {
			tmpYaw = tmpYaw + 360.0f;
		}
		while (tmpYaw >= 360.0f) {
			tmpYaw = tmpYaw - 360.0f;
		}

		// If the calculated yaw is invalid, force it to zero
		if ((tmpYaw < 0.0f) || (tmpYaw >= 360.0f)) {
			tmpYaw = 0.0f;
		}

		// ////////////////////////////////////
		// STEP 1: Determine tile to draw
		// ////////////////////////////////////

		boolean gotIt;
		int nextTile;
		int prevTile;
		// Search order: keep the current tile if it still covers the yaw, then try its two
		// neighbours with wrap-around, then scan all tiles.
		switch (mCurrTile) {
		case -1:
			// If this is the first run, search for the appropriate span.
			for (int i = 0; i < mNumTiles; i++) {
				if (mTiles[i].isWithinAngularSpan(tmpYaw)) {
					Log.d(TAG, "First run, picking tile " + i);
					mCurrTile = i;
					break;
				}
			}
			if (mCurrTile == -1) {
				throw new IllegalStateException(
						"On first run, no span contains angle: adjustedYaw="
								+ tmpYaw);
			}
			break;
		default:
			// If this is not the first run, check if the current tile is still
			// appropriate.
			// Current tile still appropriate, so don't do anything. Otherwise,
			// check the
			// immediately previous and next tiles.
			if (mTiles[mCurrTile].isWithinAngularSpan(tmpYaw) == false) {
				// With 4 tiles, current tile 0 gives prev 3 and next 1, and current tile 3 gives
				// prev 2 and next 0.
				prevTile = (mCurrTile == 0) ? mNumTiles : mCurrTile;
				prevTile--;
				nextTile = (mCurrTile == mNumTiles - 1) ? 0 : (mCurrTile + 1);
				if (mTiles[prevTile].isWithinAngularSpan(tmpYaw)) {
					mCurrTile = prevTile;
				} else if (mTiles[nextTile].isWithinAngularSpan(tmpYaw)) {
					mCurrTile = nextTile;
				} else {
					gotIt = false;
					for (int i = 0; i < mNumTiles; i++) {
						if (mTiles[i].isWithinAngularSpan(tmpYaw)) {
							mCurrTile = i;
							gotIt = true;
							break;
						}
					}
					if (gotIt == false) {
						throw new IllegalStateException(
								"Neither current nor adjacent spans contain angle: adjustedYaw="
										+ tmpYaw);
					}
				}
			}
			break;
		}

		// The chosen tile's texture is bound on every frame, not only when the tile changes.
		mTiles[mCurrTile].bindTexture();

		// ////////////////////////////////////
		// STEP 1.A: Determine UV offset
		// ////////////////////////////////////

		// Determine the angular offset with respect to the current tile
		float tmpUVOffsetX;

		// The angle from the tile's left edge, times panorama width over 360, is a pixel column;
		// dividing by the tile width gives the UV offset. For example, width 8192, tile 2048, yaw
		// 100 and left angle 90 give 10 * 8192 / (2048 * 360) ≈ 0.111.
		tmpUVOffsetX = tmpYaw - mTiles[mCurrTile].getLeftAngle();

		// Map it to the UV offset
		tmpUVOffsetX = (tmpUVOffsetX * mPanoWidth) / (mTileWidth * 360.0f);

		// Pack and set uniforms
		mUVParameters[2] = tmpUVOffsetX;

		mPreviousYaw = mYaw;
	}

	/**
	 * For example, 1920 x 1080 gives an aspect ratio of about 1.78. The ready callback is cleared
	 * after it fires, so later resizes do not repeat it.
	 */
	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		mWidth = width;
		mHeight = height;
		if (mHeight != 0)
			mAspectRatio = (float) mWidth / mHeight;
		else
			mAspectRatio = 0.0f;
		GLES20.glViewport(0, 0, width, height);
		checkGlError("glViewport width height");

		if (mReadyCallback != null) {
			mReadyCallback.onReady();
			mReadyCallback = null;
		}
	}

	/**
	 * A new context needs the program built again. The ratios start at 1 and the offset at 0 until
	 * a load supplies the tile ratios.
	 */
	@Override
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {

		checkGlError("initial check");

		initShaderProgram();

		// Ratios
		mUVParameters[0] = ONE_FLOAT;
		mUVParameters[1] = ONE_FLOAT;

		// Offsets
		mUVParameters[2] = ZERO_FLOAT;

		GLES20.glClearColor(ZERO_FLOAT, ZERO_FLOAT, ZERO_FLOAT, ONE_FLOAT);
		checkGlError("glClearColor");
	}

	/**
	 * Returns false at once for an empty name. Otherwise it requires external storage to be
	 * mounted, read-only included. mHdMode only changes the log message. The progress bar is
	 * hidden and one result message is sent either way.
	 */
	@Override
	public boolean load(final String file) {

		Debug.d("Loading panorama:" + file);
		if (file.equals("")) {
			return false;
		}

		mPhotoView.showProgressBar(mContext
				.getString(R.string.photaf_loading_images));

		boolean ok = false;

		final String state = Environment.getExternalStorageState();
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED
				.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

		if (externalStorageAvailable) {
			if (mHdMode) {
				Debug.d("Using HD mode:" + file);
			} else {
				Debug.d("Using LQ mode:" + file);
			}
			ok = loadPanoramaToTexture(file, false);
		}
		mPhotoView.hideProgressBar();
		if (ok)
			mPhotoView.afterLoadMessage(file);
		else
			mPhotoView.afterErrorLoadMessage(file);
		return ok;
	}

	/**
	 * Cache state for loadPanoramaToTexture. The result is held weakly, so the garbage collector
	 * may drop it and force a full decode.
	 */
	String mLastLoadedFile = "";
	boolean mLastWeb = false;
	boolean mCache = false;
	WeakReference<PanoTileTextureFactory.Result> mCachedResult = null;
	int mLastNumberOfParts = 0;

	private boolean loadPanoramaToTexture(String path, final boolean web) {
		Bitmap btmp = null;
		boolean ok = false;
		// A cache hit needs caching on, the same path, the same web flag and a result that is
		// still reachable. Each tile reloads its textures before the tiles are adopted. This path
		// returns true even when mIsReady takes a false cache.success.
		if (mCache && mLastLoadedFile.equals(path) && mLastWeb == web
				&& mCachedResult != null) {
			Debug.d("loadPanoramaToTexture Cache:" + path);
			PanoTileTextureFactory.Result cache = mCachedResult.get();
			if (cache != null) {
				for (PanoTileTexture tile : cache.tiles) {
					tile.loadTextures();
				}

				Debug.d("loadPanoramaToTexture from Cache:" + path);
				mIsReady = cache.success;
				mTiles = cache.tiles;
				mNumTiles = cache.tiles.length;
				mCurrTile = -1; // searched again in the new tiles
				mTileWidth = cache.tileSize.right;
				mUVParameters[0] = cache.ratios[0];
				mUVParameters[1] = cache.ratios[1];
				return true;
			}
			Debug.d("Cache value is null");
		}

		Debug.d("loadPanoramaToTexture:" + path);
		String filePath = "";
		// Local loads prefer the HD stitched file when it exists; web loads leave filePath empty
		// and do not use it.
		if (!web) {
			File file = new File(PhotoStorage.getStitchedFilePathHd(path));
			if (file.exists()) {
				filePath = PhotoStorage.getStitchedFilePathHd(path);
			} else {
				filePath = PhotoStorage.getStitchedFilePath(path);
			}
		}

		try {
			System.gc();
			final BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inDither = true;
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opt.inDensity = 0;
			opt.inSampleSize = 1;
			// Web images are decoded in a single pass with inSampleSize 1; the bounds pass and
			// sample-factor logic apply only to local files.
			if (web) {
				String url = "https://www.panoviewer.example/thumb_pano.php?url=gallery/"
						+ path + ".jpg&sharpen=1&h=256";
				opt.inJustDecodeBounds = false;
				btmp = PhotoStorage.loadBitmapFromUrl(url, opt);
			} else {
				// The bounds-only pass fills outWidth and outHeight without allocating pixels; the
				// second decode below uses the chosen inSampleSize.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, opt);
				opt.inSampleSize = PanoTileTextureFactory.computeDownsamplingRate(
						opt.outWidth, opt.outHeight, mAspectRatio, DOWNSAMPLING_HEAP_MEMORY_THRESHOLD);
				
				float hRatio = 1.0f;
				int sampleFactor = 1;
				int rotationMode = -1;
				final WindowManager wm = (WindowManager) mContext
						.getApplicationContext().getSystemService(
								Context.WINDOW_SERVICE);
				rotationMode = wm.getDefaultDisplay().getOrientation();
				Log.d(TAG, "rotation is " + rotationMode);

				int tempHeight = mHeight;
				// Example: a 1080 x 1920 surface at rotation 0 compares against 1080, so an image
				// 2000 high gives hRatio ≈ 1.85 and doubles sampleFactor.
				if (rotationMode == 0) {
					tempHeight = mWidth;
				}

				if (tempHeight > 0) {
					hRatio = (float) opt.outHeight / tempHeight;

				} else {
					hRatio = 1.0f;
				}

				if (hRatio >= 1.5f) {
					Log.d(TAG, "hRatio >= 1.5f");
					sampleFactor *= 2;
				}

				if (tempHeight <= 512 && opt.outWidth > 4096) {
					Log.d(TAG, "m_Height <= 512 && opt.outWidth > 4096");
					// opt.outWidth / 4096 is integer division, so a width of 10000 yields 2 before
					// Math.round ever sees it.
					int tempSampleFactor = Math
							.round(opt.outWidth / 4096);
					sampleFactor *= tempSampleFactor;
				} else {
					Log.d(TAG, "Not! m_Height <= 512 && opt.outWidth > 4096");
				}

				// round the sampling factor up to a power of two
				int factor = 1;
				// Rounds up to a power of two, so a sampleFactor of 6 becomes 8; inSampleSize is
				// only raised, never lowered below the first estimate.
				while (factor < sampleFactor) {
					factor *= 2;
				}
				if (opt.inSampleSize < factor) {
					opt.inSampleSize = factor;
				}

				Log.d(TAG, "m_Width is " + mWidth);
				Log.d(TAG, "m_Height is " + mHeight);
				Log.d(TAG, "Width is " + opt.outWidth);
				Log.d(TAG, "Height is " + opt.outHeight);
				Log.d(TAG, "sampling factor is " + opt.inSampleSize);

				opt.inJustDecodeBounds = false;
				btmp = BitmapFactory.decodeFile(filePath, opt);
			}

			PanoTileTextureFactory.Result result = null;
			// After a decode that is not bounds-only, BitmapFactory reports the scaled output size
			// in outWidth and outHeight, so local loads store the subsampled dimensions.
			mPanoWidth = opt.outWidth;
			mPanoHeight = opt.outHeight;
			Debug.d("File Size: [" + mPanoWidth + ", " + mPanoHeight + "]");
			Debug.d("Bitmap loaded");
			result = PanoTileTextureFactory.createTiles(btmp, mAspectRatio,
					mCache);
			// Only a successful result is cached, and it is held weakly.
			if (mCache && result != null && result.success) {
				mCachedResult = new WeakReference<PanoTileTextureFactory.Result>(result);
				mLastLoadedFile = path;
				mLastWeb = web;
			}
			// A null result throws here and the catch leaves ok false.
			ok = result.success;
			mIsReady = ok;

			mTiles = result.tiles;
			mNumTiles = result.tiles.length;
			mCurrTile = -1; // searched again in the new tiles
			mTileWidth = result.tileSize.right;
			mUVParameters[0] = result.ratios[0];
			mUVParameters[1] = result.ratios[1];
			// The bitmap's pixel memory is released once createTiles has returned.
			btmp.recycle();
			System.gc();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}

	public void setChachingEnabled(boolean enabled) {
		mCache = enabled;
	}

	float mDistCurr;
	float mDistPre;

	/**
	 * A two-pointer move changes the zoom by the change in finger distance over half the width.
	 * For example, width 1080 and a 54 px spread add 0.1, clamped to [MIN_SCALE, MAX_SCALE].
	 * mDistPre of -1 means there is no previous distance yet, so the first such move only records
	 * one.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final int actionPointer = action & MotionEvent.ACTION_MASK;
		final int numOfPointerId = event.getPointerCount();
		switch (actionPointer) {

		case MotionEvent.ACTION_MOVE:

			mX1 = event.getX(0);
			mY1 = event.getY(0);

			if (numOfPointerId > 1) {
				mX2 = event.getX(1);
				mY2 = event.getY(1);
				mDistCurr = (float) Math.sqrt((Math.pow((mX2 - mX1), 2) + Math
						.pow((mY2 - mY1), 2)));
				if (mDistPre >= 0.0f) {

					float distDelta = mDistCurr - mDistPre;
					float xScale = distDelta / (mWidth / 2.0f);
					mXscale += xScale;
					mYscale += xScale;
					if (mXscale > MAX_SCALE) {
						mXscale = MAX_SCALE;
						mYscale = MAX_SCALE;
					}
					if (mXscale < MIN_SCALE) {
						mXscale = MIN_SCALE;
						mYscale = MIN_SCALE;
					}

				}
				mDistPre = mDistCurr;
				return true;
			} else {
				// A single-pointer move ends any pinch tracking and stops a running fling
				// animation.
				mDistPre = -1.0f;
				mHandler.removeCallbacks(mAccelRun);
				mSpeedX = 0;
				mSpeedY = 0;
			}
			break;

		case MotionEvent.ACTION_DOWN:
			// Any touch stops the demo rotation.
			mIsDemo = false;
			mDistPre = -1.0f;
			break;
		}

		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// The velocity is scaled by 0.5 / 2, a quarter, and negated to match onScroll, whose
		// distances run against the finger's direction.
		if (isCompassMode() == false) {
			final float velocityFactor = 0.5f;
			final float scaleFactor = 2.0f;
			onAnimateMove(-(velocityX * velocityFactor / scaleFactor),
					-(velocityY * velocityFactor / scaleFactor));
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	protected void checkGlError(String op) {
	}

	/**
	 * mAcceleration is how much speed each dt unit of onAnimateStep removes.
	 */
	float mSpeedX = 0, mSpeedY = 0, mAcceleration = 0.005f;
	Runnable mAccelRun = new Runnable() {
		public void run() {
			onAnimateStep();
		}
	};
	private Handler mHandler = new Handler();

	private OrientationUtil mOrientationUtil;

	/**
	 * Speed is velX over a quarter of the width, with 300 when the width is not positive. For
	 * example, width 1080 and velX -500 give about -1.85. Vertical fling speed is always 0.
	 */
	private void onAnimateMove(float velX, float velY) {
		mTime = System.nanoTime();
		mSpeedX = 0;
		mSpeedY = 0;
		mHandler.removeCallbacks(mAccelRun);

		float speedFactor = mWidth / 4.0f;
		if (speedFactor <= 0) {
			speedFactor = 300;
		}
		mSpeedX = velX / speedFactor;
		mSpeedY = 0;

		onAnimateStep();
	}

	/**
	 * dt is the elapsed nanoseconds divided by 3,000,000. Each step moves by speed * dt and cuts
	 * speed toward zero by mAcceleration * dt without passing zero. For example, dt 5 cuts 0.025.
	 * The step posts itself on mHandler while any speed remains.
	 */
	private void onAnimateStep() {
		long curr = System.nanoTime();
		float dt = (curr - mTime) / 3000000.0f;
		onMove(mSpeedX * dt, mSpeedY * dt);
		float delta = mAcceleration * dt;
		// mTime only advances when time has passed, so the next step measures from the last step
		// that moved.
		if (delta != 0) {
			mTime = curr;
		}
		if (mSpeedX < 0) {
			mSpeedX += delta;
			if (mSpeedX > 0) {
				mSpeedX = 0;
			}
		} else if (mSpeedX > 0) {
			mSpeedX -= delta;
			if (mSpeedX < 0) {
				mSpeedX = 0;
			}
		}
		if (mSpeedY < 0) {
			mSpeedY += delta;
			if (mSpeedY > 0) {
				mSpeedY = 0;
			}
		} else if (mSpeedY > 0) {
			mSpeedY -= delta;
			if (mSpeedY < 0) {
				mSpeedY = 0;
			}
		}

		if (Math.abs(mSpeedX) > 0 || Math.abs(mSpeedY) > 0) {
			mHandler.post(mAccelRun);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (isCompassMode() == false) {
			onMove(distanceX, distanceY);
		}
		return false;
	}

	/**
	 * Drags on panoramas under 360 degrees are scaled up, e.g. coverage 180 doubles them. The zoom
	 * scale divides the change, so zooming in slows movement.
	 */
	public void onMove(float distanceX, float distanceY) {
		// Scale horizontal movement for panoramas covering less than 360 degrees
		float pX = distanceX;
		if (mPanoramaCoverage < 360.0f && mPanoramaCoverage > 0) {
			pX = distanceX * (360.0f / mPanoramaCoverage);
		}

		mYaw = mYaw + (pX * mTouchFactor / mXscale);
		mPitch = mPitch + (distanceY * mTouchFactor / mYscale);

		// Pitch is kept within ±5 times the vertical scale, ±6 at the default 1.2.
		float pitchLowerBound = -5.0f * mYscale;
		float pitchUpperBound = 5.0f * mYscale;
		if (mPitch > pitchUpperBound) {
			mPitch = pitchUpperBound;
		} else {
			if (mPitch < pitchLowerBound) {
				mPitch = pitchLowerBound;
			}
		}
		// Java's % keeps the sign, so yaw can stay negative here; setViewParameters brings it into
		// [0, 360).
		mYaw = mYaw % 360;
		mPitch = mPitch % 360;

	}

	@Override
	public void setDeltaAngle(float deltaAngle) {
		mDeltaAngle = deltaAngle;
	}

	@Override
	public void toggleHd() {
	}

	@Override
	public void toggleHdFlag() {
		mHdMode = !mHdMode;
	}

	@Override
	public void setPanoramaCoverage(float panoramaCoverage) {
		mPanoramaCoverage = panoramaCoverage;
		// Examples: 400 becomes 360 and 30 becomes 60.
		if (mPanoramaCoverage > 360.0f) {
			mPanoramaCoverage = 360.0f;
		} else if (mPanoramaCoverage < 60.0f) {
			mPanoramaCoverage = 60.0f;
		}
		Debug.d("setPanoramaCoverage:" + mPanoramaCoverage);
	}

	@Override
	public boolean isHdMode() {
		return mHdMode;
	}

	@Override
	public void onPause() {
		// Drawing resumes only after a later load sets mIsReady again.
		mIsReady = false;

	}

	/**
	 * Unlike load, this does not check external storage before fetching.
	 */
	@Override
	public boolean loadWeb(final String file) {

		Debug.d("Loading panorama:" + file);
		if (file.equals("")) {
			return false;
		}

		mPhotoView.showProgressBar(mContext
				.getString(R.string.photaf_loading_images));

		boolean ok = false;

		ok = loadPanoramaToTexture(file, true);
		
		mPhotoView.hideProgressBar();
		if (ok)
			mPhotoView.afterLoadMessage(file);
		else
			mPhotoView.afterErrorLoadMessage(file);
		return ok;
	}

	/**
	 * The zoom starts at 1.2 and pinches keep it within [MIN_SCALE, MAX_SCALE]; onMove divides by
	 * it and scales the pitch limits with mYscale.
	 */
	public float mXscale = 1.2f, mYscale = 1.2f;
	public static final float MAX_SCALE = 5.0f;
	public static final float MIN_SCALE = 0.5f;
	public static final float ZOOM = 0.1f;
	float mX1, mY1, mX2, mY2;
	float mX1Pre = 0, mY1Pre = 0;

	@Override
	public void setScale(float scale) {
	}

	@Override
	public void setDemo(boolean demo) {
		mIsDemo = demo;
	}

	@Override
	public void setYaw(float yaw) {
		// Stored as given; setViewParameters normalizes it when it draws.
		mYaw = yaw;
	}

	@Override
	public void setReadyCallback(PhotoRendereReady callback) {
		// Runs at the next onSurfaceChanged, once.
		mReadyCallback = callback;
	}
}
