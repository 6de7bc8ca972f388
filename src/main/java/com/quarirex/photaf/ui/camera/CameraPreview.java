/*
 * Runs the capture of one panorama. It sets up the camera from the settings, follows the
 * orientation filter to point the user, or in auto mode to shoot, at the next window, and on each
 * JPEG writes the shot into the folder by index, updates the angles and queues a background job.
 * The first shot queues BG_START before its BG_ADD; stitchPanorama queues BG_FINISH and hands the
 * same configuration to the stitching screen, and cancelStitch queues BG_CANCEL. mTakingPicture
 * blocks overlapping shots between takePicture and the JPEG callback. The folder name and
 * StitchImageView must be set before orientation updates or shots arrive, and stop releases the
 * sensors.
 */
package com.quarirex.photaf.ui.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.quarirex.photaf.stitching.ImageStitcher;
import com.quarirex.photaf.stitching.StitchConfiguration;
import com.quarirex.photaf.stitching.StitchingService;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.stitching.StitchPanoramaActivity;
import com.quarirex.photaf.ui.viewer.OrientationSensorFilter;
import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The camera preview of the capture screen. It follows the compass, guides the user from one shot
 * to the next, writes each shot into the panorama's folder and feeds the stitching service's
 * background job as the shots come in.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback,
		OrientationSensorFilter.OrientationUpdate, SensorEventListener {

	/**
	 * This class sets only GoLeft, GoRight and OnTarget; DirectionNone is the start value, so the
	 * first guided update always reports its direction.
	 */
	public enum Direction {
		DirectionGoLeft, DirectionGoRight, DirectionGoUp, DirectionGoDown, DirectionOnTarget, DirectionNone
	}

	public interface PhotoTakenCallaback {
		public void onPhotoTakenCallaback(Bitmap bmp);
	}

	/**
	 * The exposure compensation range read in setCamera; when both bounds are equal the exposure
	 * button is hidden.
	 */
	public int mMinExposure = 0;
	public int mMaxExposure = 0;

	/**
	 * The constructor casts the context to this type, so the view works only inside a
	 * NewPanoramaActivity.
	 */
	private final NewPanoramaActivity mActivity;
	private final PhotafSettings mSettings;
	private final OrientationSensorFilter mOrientation;
	private final SensorManager mSensorManager;
	private Camera mCamera;
	private StitchingService mStitchingService;
	private StitchImageView mStitchImageView;
	private View mFlashButton;
	private View mExposureButton;
	private View mWhiteBalanceButton;
	private PhotoTakenCallaback mPhotoTakenCallback;
	private String mFolderName = "";
	private boolean mAutoMode = false;
	private boolean mTakingPicture = false;
	/**
	 * Set once coverage reaches 360 degrees; after that, orientation updates neither guide nor
	 * shoot.
	 */
	private boolean mPromptedStitch = false;
	/**
	 * The field of view along the sweep, in degrees: the settings' value until setCamera reads the
	 * camera's angle, which is the vertical one in portrait.
	 */
	private float mHFov;
	private Direction mDirection = Direction.DirectionNone;

	private int mNumberOfImages = 0;
	/** Compass angle of the first shot, the panorama's m_Angle. */
	private float mFirstAngle = 0;
	private float mLastShotAngle = 0;
	/**
	 * Taken when takePicture starts, so a shot is credited to the heading at the press and not to
	 * the heading when the JPEG arrives.
	 */
	private float mShotAngle = 0;
	/** Degrees turned from the first shot to the last one. */
	private float mTravelled = 0;

	private LocationManager mLocationManager;
	private Location mLocation;
	private final LocationListener mLocationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			mLocation = location;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mActivity = (NewPanoramaActivity) context;
		mSettings = new PhotafSettings(context);
		mHFov = mSettings.getHFOV();
		getHolder().addCallback(this);

		mOrientation = new OrientationSensorFilter(context);
		mOrientation.setOrientationUpdateCallback(this);
		mOrientation.start();
		// Only the compass accuracy is listened to here; the filter gets the readings.
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_UI);
	}

	private boolean isPortrait() {
		return mActivity instanceof NewPanoramaActivityPortrait;
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
		// A null camera is stored as well, so later calls such as takePicture and getExposure see
		// that there is no camera.
		if (mCamera == null) {
			return;
		}
		try {
			Camera.Parameters parameters = mCamera.getParameters();
			int sizePreference = mSettings.getPictureSize();
			// The size is chosen by its index; the settings give 640 by 480 when no size was
			// stored for that index.
			parameters.setPictureSize(mSettings.getCameraResWidth(sizePreference),
					mSettings.getCameraResHeight(sizePreference));
			parameters.setPictureFormat(android.graphics.ImageFormat.JPEG);
			mCamera.setParameters(parameters);

			List<String> flashModes = parameters.getSupportedFlashModes();
			// A toggle button is shown only when there is a choice, meaning more than one mode.
			setVisible(mFlashButton, flashModes != null && flashModes.size() > 1);
			List<String> whiteBalance = parameters.getSupportedWhiteBalance();
			setVisible(mWhiteBalanceButton, whiteBalance != null && whiteBalance.size() > 1);
			mMinExposure = parameters.getMinExposureCompensation();
			mMaxExposure = parameters.getMaxExposureCompensation();
			setVisible(mExposureButton, mMinExposure != mMaxExposure);

			float angle = isPortrait() ? parameters.getVerticalViewAngle() : parameters.getHorizontalViewAngle();
			if (angle > 0) {
				mHFov = angle;
			}
		} catch (Exception e) {
			// A camera that reports no view angle or sizes keeps the settings' values.
			e.printStackTrace();
		}
		if (mStitchImageView != null) {
			mStitchImageView.updatePhotoHorizontalFOV(mHFov);
		}
		if (isPortrait()) {
			// Only the preview is turned to match the portrait screen; the saved shots are turned
			// separately in onShot.
			mCamera.setDisplayOrientation(90);
		}
		// If the surface already exists, its created callback has already fired, so the preview
		// for this camera is started here.
		if (getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
			surfaceCreated(getHolder());
		}
	}

	private static void setVisible(View view, boolean visible) {
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	public void setFolderName(String folderName) {
		mFolderName = folderName;
	}

	public void setStitchingService(StitchingService stitchingService) {
		mStitchingService = stitchingService;
	}

	public void setStitchImageView(StitchImageView stitchImageView) {
		mStitchImageView = stitchImageView;
	}

	public void setToggleFlashButton(View button) {
		mFlashButton = button;
	}

	public void setToggleExposureButton(View button) {
		mExposureButton = button;
	}

	public void setToggleWhiteBalanceButton(View button) {
		mWhiteBalanceButton = button;
	}

	public void setPhotoTakenCallback(PhotoTakenCallaback callback) {
		mPhotoTakenCallback = callback;
	}

	public void setAutomode(boolean autoMode) {
		mAutoMode = autoMode;
	}

	public boolean getAutoMode() {
		return mAutoMode;
	}

	public int getNumberOfImages() {
		return mNumberOfImages;
	}

	private float getCurrentAngle() {
		// The filter's first value, folded into [0, 360); for example -30 % 360 is -30, which
		// becomes 330.
		float angle = mOrientation.GetOrientation()[0] % 360.0f;
		return angle < 0 ? angle + 360.0f : angle;
	}

	/** The signed difference a - b, folded into [-180, 180). */
	private static float angleDifference(float a, float b) {
		// For a = 10 and b = 350: 10 - 350 = -340, below -180, so the result is 20. For a = 350
		// and b = 10: 340 becomes -20.
		float d = (a - b) % 360.0f;
		if (d < -180.0f) {
			d += 360.0f;
		} else if (d >= 180.0f) {
			d -= 360.0f;
		}
		return d;
	}

	/** The covered angle: the turn from the first shot to the last, plus one field of view. */
	private float getCoverage() {
		// With a 60 degree view and 250 degrees travelled the result is 310; it is capped at 360
		// once the sweep closes.
		return Math.min(360.0f, mTravelled + mHFov);
	}

	/**
	 * Guides the user to the next shot: the window is 20 to 40% of the field of view short of one
	 * field of view past the last shot, as StitchImageView draws it.
	 */
	public void onOrientationUpdate() {
		// Before the first shot there is no window: auto mode shoots at once, and manual mode
		// waits for the button.
		if (mNumberOfImages == 0) {
			if (mAutoMode) {
				takePicture();
			}
			return;
		}
		if (mTakingPicture || mPromptedStitch) {
			return;
		}
		// distance is the signed turn from the point one field of view past the last shot. With a
		// 60 degree view, the last shot at 0 and overlaps of 0.4 and 0.2, the window is -24 to
		// -12, which means headings 36 to 48.
		float distance = angleDifference(getCurrentAngle(), mLastShotAngle + mHFov);
		float windowStart = -mHFov * mStitchImageView.mMaxOverlapPercentage;
		float windowEnd = -mHFov * mStitchImageView.mMinOverlapPercentage;
		Direction direction;
		// Short of the window: the factor is the gap as a fraction of the view. In the example,
		// heading 30 gives a distance of -30, a gap of 6 and a factor of 0.1.
		if (distance < windowStart) {
			direction = Direction.DirectionGoRight;
			mActivity.updateDistanceFactor((windowStart - distance) / mHFov);
		} else if (distance > windowEnd) {
			direction = Direction.DirectionGoLeft;
			mActivity.updateDistanceFactor((distance - windowEnd) / mHFov);
		} else {
			direction = Direction.DirectionOnTarget;
		}
		// The arrow is sent only when the direction changes, so the activity hears of each change
		// once.
		if (direction != mDirection) {
			mDirection = direction;
			mActivity.updateArrowDirection(direction);
		}
		// Auto mode shoots as soon as the heading enters the window; while that shot is pending,
		// mTakingPicture makes further updates return early.
		if (direction == Direction.DirectionOnTarget && mAutoMode) {
			mActivity.showHoldStilMsg();
			takePicture();
		}
	}

	public void onSensorChanged(SensorEvent event) {
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Unreliable and low accuracy are both reported, on each such callback.
		if (accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE || accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
			mActivity.reportSensorInaccuracy();
		}
	}

	public void takePicture() {
		// A second press while a shot is still pending is dropped.
		if (mCamera == null || mTakingPicture) {
			return;
		}
		mTakingPicture = true;
		mActivity.setButtonsEnabled(false);
		mShotAngle = getCurrentAngle();
		mStitchImageView.onBeforePictureTaken();
		try {
			mCamera.takePicture(null, null, mJpegCallback);
		} catch (Exception e) {
			e.printStackTrace();
			mTakingPicture = false;
			// The lock and buttons are released here; otherwise the JPEG callback releases them.
			mActivity.setButtonsEnabled(true);
		}
	}

	private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				// A failed save is only logged, and the preview restart and unlock below still
				// run, so a failed save does not leave the screen locked.
				onShot(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Camera.takePicture stops the preview, so it has to be started again before the
				// next shot.
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mTakingPicture = false;
			mActivity.setButtonsEnabled(true);
		}
	};

	private void onShot(byte[] data) throws Exception {
		Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (picture == null) {
			Debug.e("No picture data");
			return;
		}
		// The file index is the count before this shot, so the files are numbered 0, 1, 2 and so
		// on in shooting order.
		String path = PhotoStorage.getFilePathByIndex(mFolderName, mNumberOfImages);
		FileOutputStream out = new FileOutputStream(path);
		// Portrait shots are decoded, turned 90 degrees and encoded again at quality 90; landscape
		// shots keep the camera's JPEG bytes unchanged.
		if (isPortrait()) {
			picture = ImageStitcher.rotateBitmap(picture, 90);
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} else {
			out.write(data);
		}
		out.close();
		mStitchImageView.onAfterPictureTaken();

		// The first shot fixes the panorama's angle and starts the background job before the shot
		// is added. Each later shot adds its signed turn, so turning back lowers mTravelled.
		if (mNumberOfImages == 0) {
			mFirstAngle = mShotAngle;
			queueBackgroundJob(StitchConfiguration.BackgroundState.BG_START, null);
		} else {
			mTravelled += angleDifference(mShotAngle, mLastShotAngle);
		}
		mLastShotAngle = mShotAngle;
		mNumberOfImages++;
		// mNumberOfImages was already increased, so this job's configuration counts the shot.
		queueBackgroundJob(StitchConfiguration.BackgroundState.BG_ADD, path);

		// A preview 320 pixels wide that keeps the aspect ratio, with a height of at least 1; for
		// example 2048 by 1536 gives 320 by 240.
		Bitmap small = Bitmap.createScaledBitmap(picture, 320, Math.max(1, 320 * picture.getHeight() / picture.getWidth()), true);
		if (mPhotoTakenCallback != null) {
			mPhotoTakenCallback.onPhotoTakenCallaback(small);
		}
		mActivity.addImagePart(0, 0, Math.max(1, (int) (getWidth() * 0.3f)), Math.max(1, getHeight()));
		mActivity.updateLastTakenImage(small);
		mActivity.updateImageNumber(mNumberOfImages);
		// After a shot the next window lies ahead of the camera, so the arrow starts as go right.
		mDirection = Direction.DirectionGoRight;
		mActivity.updateArrowDirection(mDirection);
		if (mNumberOfImages >= 2) {
			mActivity.showStitchButton();
		}
		// The prompt comes once; with a 60 degree view, 300 degrees travelled gives 360 degrees of
		// coverage.
		if (getCoverage() >= 360.0f && !mPromptedStitch) {
			mPromptedStitch = true;
			mActivity.recommendToStitch();
			mActivity.showDialog(NewPanoramaActivity.DIALOG_ALERT_PROMPT_STITCH);
		}
	}

	/** The configuration of this panorama as it stands. */
	private StitchConfiguration getConfiguration() {
		StitchConfiguration configuration = new StitchConfiguration();
		configuration.m_FolderName = mFolderName;
		// The count of shots taken, which is also the index the next shot would get.
		configuration.m_CurrentBitmapIndex = mNumberOfImages;
		configuration.m_PanoramaCoverage = getCoverage();
		configuration.m_Angle = mFirstAngle;
		// GPS is recorded only when a fix was last known or has been received.
		if (mLocation != null) {
			configuration.m_HasGps = true;
			configuration.m_Latitude = mLocation.getLatitude();
			configuration.m_Longitude = mLocation.getLongitude();
		}
		return configuration;
	}

	/**
	 * Each job carries a fresh snapshot of the configuration. Without a service the configuration
	 * is still built and returned, and stitchPanorama puts that configuration into its intent.
	 */
	private StitchConfiguration queueBackgroundJob(StitchConfiguration.BackgroundState state, String fileName) {
		StitchConfiguration configuration = getConfiguration();
		configuration.m_BackgroundJob = true;
		configuration.mState = state;
		if (fileName != null) {
			configuration.mFileName = fileName;
		}
		if (mStitchingService != null) {
			mStitchingService.addToQueue(configuration, null);
		}
		return configuration;
	}

	/** Stitches what has been shot so far. */
	public void forceStitching() {
		if (mNumberOfImages > 0) {
			stitchPanorama();
		}
	}

	/** Finishes the background job and shows its progress on the stitching screen. */
	public void stitchPanorama() {
		// BG_FINISH is queued before the stitching screen starts, and the capture screen then
		// finishes.
		StitchConfiguration configuration = queueBackgroundJob(StitchConfiguration.BackgroundState.BG_FINISH, null);
		Intent intent = new Intent(mActivity, StitchPanoramaActivity.class);
		StitchingService.fillExtra(intent, configuration);
		mActivity.startActivity(intent);
		mActivity.finish();
	}

	public void cancelStitch() {
		// With no shots, no background job was started, so nothing is cancelled.
		if (mNumberOfImages > 0) {
			queueBackgroundJob(StitchConfiguration.BackgroundState.BG_CANCEL, null);
		}
	}

	/** Writes the configuration of the unstitched shots, so the viewer can restitch them. */
	public void saveConfiguration() {
		StitchConfiguration configuration = getConfiguration();
		configuration.m_IsStitched = false;
		StitchingService.saveToJsonObject(PhotoStorage.getStitchedConfigFilePath(mFolderName), configuration);
	}

	public void startGeoTagging() {
		mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		try {
			// The last known fix is used until updates arrive, and updates come on the main looper
			// every second at most. Without permission, the exception is only logged.
			mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener,
					Looper.getMainLooper());
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/** Cycles the flash through the camera's modes among off, auto and on; returns the new mode. */
	public String toggleFlashMode() {
		// This needs a camera. The cycle steps from the current mode to the next supported one;
		// for example, from off with only off and on supported, auto is skipped and on is chosen.
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> supported = parameters.getSupportedFlashModes();
		String[] modes = { Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_AUTO,
				Camera.Parameters.FLASH_MODE_ON };
		String current = parameters.getFlashMode();
		// A current mode outside the three counts as off.
		int index = 0;
		for (int i = 0; i < modes.length; i++) {
			if (modes[i].equals(current)) {
				index = i;
			}
		}
		for (int i = 1; i <= modes.length; i++) {
			String mode = modes[(index + i) % modes.length];
			if (supported != null && supported.contains(mode)) {
				parameters.setFlashMode(mode);
				mCamera.setParameters(parameters);
				return mode;
			}
		}
		// Reached only when the camera supports none of the three modes.
		return Camera.Parameters.FLASH_MODE_OFF;
	}

	/** Moves to the camera's next white balance mode. */
	public void toggleWhiteBalance() {
		Camera.Parameters parameters = mCamera.getParameters();
		List<String> supported = parameters.getSupportedWhiteBalance();
		if (supported != null && !supported.isEmpty()) {
			// A current mode missing from the list gives index -1, so the first supported mode is
			// chosen.
			int index = supported.indexOf(parameters.getWhiteBalance());
			parameters.setWhiteBalance(supported.get((index + 1) % supported.size()));
			mCamera.setParameters(parameters);
		}
	}

	public int getExposure() {
		return mCamera != null ? mCamera.getParameters().getExposureCompensation() : 0;
	}

	public void setExposure(int exposure) {
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setExposureCompensation(exposure);
			mCamera.setParameters(parameters);
		}
	}

	public void stop() {
		// Releases the orientation filter, the compass accuracy listener and GPS updates; the
		// camera itself is not touched here.
		mOrientation.stop();
		mSensorManager.unregisterListener(this);
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mLocationListener);
		}
	}
}
