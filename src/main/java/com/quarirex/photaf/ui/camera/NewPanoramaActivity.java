/*
 * Runs the panorama capture screen: it wires the layout's camera preview, arrow, level and button
 * widgets to a CameraPreview, starts and binds a StitchingService, and shows the prompts and
 * progress dialogs the capture flow needs. CameraPreview calls back into the public methods here
 * to update the arrow, image counter, thumbnail, hint text and button state, and to show or hide
 * dialogs. The camera is opened and handed to the preview in onResume and released in onPause,
 * alongside the wake lock and system-sound muting. At startup, an optional GPS prompt and then an
 * auto-mode prompt decide whether shots are taken automatically or with the take-picture button.
 */
package com.quarirex.photaf.ui.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quarirex.photaf.stitching.ImageStitcher;
import com.quarirex.photaf.stitching.StitchingService;
import com.quarirex.photaf.stitching.StitchingService.LocalBinder;
import com.quarirex.photaf.ui.camera.CameraPreview.PhotoTakenCallaback;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.PhotoStorage;

import obg1.PhotafPro.R;

/**
 * Camera Activity showing the camera preview, stitching results and more.
 */
public class NewPanoramaActivity extends Activity {

	// Request code used when sending the user to the location settings.
	public static final int GPS_SETTINGS_CODE = 10;

	/**
	 * Dialog ids passed to showDialog and removeDialog and matched in onCreateDialog and
	 * onPrepareDialog; each id maps to one dialog built below.
	 */
	public static final int DIALOG_LOADING = 0;

	public static final int DIALOG_LOAD_PROGRESS = 1;

	public static final int DIALOG_ALERT_BEFORE_EXIT = 2;

	public static final int DIALOG_ALERT_AUTO = 3;

	public static final int DIALOG_ALERT_GPS = 4;

	public static final int DIALOG_ALERT_PROMPT_STITCH = 5;

	public static final int DIALOG_EXPOSURE = 6;

	/**
	 * Access to all the widgets used in this activity.
	 */
	private Camera mCamera = null;
	private CameraPreview mCameraPreview = null;
	private StitchImageView mStitchImageView = null;
	private ArrowView mImageViewArrow = null;
	private ImageButton mButtonFlashMode = null;
	private ImageButton mButtonToggleWhiteBalance = null;
	private Button mButtonStitchPicture = null;
	private Button mButtonTakePicture = null;
	private BubbleLevel mBubbleLevelHoriz = null;
	private BubbleLevel mBubbleLevelVert = null;
	private TextView mTextViewImageNumber = null;
	private TextView mTextViewDebug = null;
	private Button mButtonToggleExposure = null;

	/**
	 * Images for the arrow overlay: the camera icon marks "on target" and the other three arrows
	 * are rotations of the right arrow, built in onCreate.
	 */
	private Bitmap mImageCamera = null;
	private Bitmap mImageArrowRight = null;
	private Bitmap mImageArrowLeft = null;
	private Bitmap mImageArrowUp = null;
	private Bitmap mImageArrowDown = null;

	/**
	 * Photo file or folder name taken from the launching intent in onResume; it stays empty unless
	 * that intent has Action 1, and it is deleted when the user backs out without saving.
	 */
	private String mFileName = "";

	/**
	 * When false, the system stream is muted between onResume and onPause so the shutter makes no
	 * sound.
	 */
	private boolean mPlayShutterSound = true;
	private AudioManager mAudioManager;
	/**
	 * Cleared when the GPS-settings prompt is shown, so the auto-mode prompt is not shown on top
	 * of it; it is shown later through m_ShowAutoAlertDialog.
	 */
	boolean mShowGpsAutoPrompt = true;

	/**
	 * Keeps mStitchingService and mBound in step with the binding and passes the service to the
	 * preview, or null when it disconnects.
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mStitchingService = null;
			mBound = false;
			mCameraPreview.setStitchingService(mStitchingService);
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			mStitchingService = binder.getService();
			mBound = true;
			mCameraPreview.setStitchingService(mStitchingService);
		}
	};
	StitchingService mStitchingService;
	boolean mBound = false;

	PhotafSettings mSettings;
	WakeLock mWakeLock;

	private String m_LoadingMessage = "";
	private String m_LoadingProgressMessage = "";

	ProgressDialog m_ProgressDialog = null;
	ProgressDialog m_LoadingDialog = null;

	/**
	 * Set when the user returns from the location settings and consumed once in onResume to show
	 * the deferred auto-mode prompt.
	 */
	boolean m_ShowAutoAlertDialog = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The service is both started and, at the end of onCreate, bound with the same intent, so
		// it keeps running after the activity unbinds in onDestroy.
		Intent intent = new Intent(this, StitchingService.class);
		this.startService(intent);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		if (pm != null) {
			// Acquired in onResume and released in onPause, so the screen stays on only while the
			// activity is in front.
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Photaf");
		}

		super.onCreate(savedInstanceState);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mSettings = new PhotafSettings(this);

		mPlayShutterSound = mSettings.getShutterSound();

		setContentView(R.layout.camera);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mTextViewStill = (TextView) findViewById(R.id.TextViewStill);
		mTextViewStill.setVisibility(View.INVISIBLE);

		// Get access to the custom surface view control.
		mCameraPreview = (CameraPreview) findViewById(R.id.CameraPreview);
		mStitchImageView = (StitchImageView) findViewById(R.id.ImageViewAligned);
		mCameraPreview.setStitchImageView(mStitchImageView);
		mImageViewArrow = (ArrowView) findViewById(R.id.ImageViewArrow);
		// The arrow starts with the camera icon and no animation.
		updateArrowDirection(CameraPreview.Direction.DirectionOnTarget);

		mButtonFlashMode = (ImageButton) findViewById(R.id.ButtonFlashMode);
		mCameraPreview.setToggleFlashButton(mButtonFlashMode);

		mButtonTakePicture = (Button) findViewById(R.id.ButtonTakePicture);

		// In auto mode on a device with a compass, shots are triggered by the preview, so the
		// manual button is hidden; showAutoIfNeeded or the auto dialog reveals it again if the
		// user ends up in manual mode.
		if (!mSettings.getManualMode() && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
			mButtonTakePicture.setVisibility(View.INVISIBLE);
		}

		mButtonStitchPicture = (Button) findViewById(R.id.ButtonStitchPicture);
		mBubbleLevelHoriz = (BubbleLevel) findViewById(R.id.BubbleLevelHoriz);
		mBubbleLevelVert = (BubbleLevel) findViewById(R.id.BubbleLevelVert);
		mTextViewImageNumber = (TextView) findViewById(R.id.TextViewImageNumber);
		mTextViewDebug = (TextView) findViewById(R.id.TextViewDebug);
		mButtonToggleExposure = (Button) findViewById(R.id.ButtonToggleExposure);
		mCameraPreview.setToggleExposureButton(mButtonToggleExposure);
		mButtonToggleExposure.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_EXPOSURE);
			}
		});

		ImageButton buttonSceneMode = (ImageButton) findViewById(R.id.ButtonToggleSceneMode);
		buttonSceneMode.setVisibility(View.INVISIBLE);

		mButtonToggleWhiteBalance = (ImageButton) findViewById(R.id.ButtonWhiteBalanceMode);
		mCameraPreview.setToggleWhiteBalanceButton(mButtonToggleWhiteBalance);
		mButtonToggleWhiteBalance.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCameraPreview.toggleWhiteBalance();
			}
		});

		mTextViewDebug.setVisibility(View.INVISIBLE);

		mImageCamera = BitmapFactory.decodeResource(NewPanoramaActivity.this.getResources(), R.drawable.camera);

		mImageArrowRight = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);
		// Left, up and down arrows are the right arrow rotated by 180, -90 and 90 degrees.
		mImageArrowLeft = ImageStitcher.rotateBitmap(mImageArrowRight, 180);
		mImageArrowUp = ImageStitcher.rotateBitmap(mImageArrowRight, -90);
		mImageArrowDown = ImageStitcher.rotateBitmap(mImageArrowRight, 90);

		// With geotagging on, the auto-mode question waits until this dialog is answered; without
		// it, the question is asked at once.
		if (mSettings.getGeoTagging()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(getString(R.string.photaf_dialog_gps_warning_title));
			builder.setMessage(getString(R.string.photaf_dialog_gps_warning));
			builder.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mCameraPreview.startGeoTagging();
					LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
					if (service != null) {
						boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
						// Check if enabled and if not send user to the GPS
						// settings
						if (!enabled) {
							// Sends the user to the GPS prompt; its "yes" opens the location
							// settings and onActivityResult then arranges the auto-mode prompt for
							// onResume, and its "no" asks at once.
							showDialog(DIALOG_ALERT_GPS);
							mShowGpsAutoPrompt = false;
						}
					}

					if (mShowGpsAutoPrompt) {
						if (!mSettings.getManualMode()) {
							showAutoIfNeeded();
						}
					}
				}
			});
			builder.setNegativeButton(getString(R.string.photaf_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!mSettings.getManualMode()) {
						showAutoIfNeeded();
					}
				}
			});
			builder.show();
		} else {
			if (!mSettings.getManualMode()) {
				showAutoIfNeeded();
			}
		}

		mCameraPreview.setPhotoTakenCallback(new PhotoTakenCallaback() {

			public void onPhotoTakenCallaback(final Bitmap bmp) {

				// The callback can arrive off the UI thread, so the bitmap is set through the
				// handler, which was created on the activity's main thread.
				mHandler.post(new Runnable() {
					public void run() {
						mStitchImageView.setImageBitmap(bmp);
					}
				});
			}
		});

		mButtonTakePicture.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCameraPreview.takePicture();
			}
		});

		mButtonStitchPicture.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mCameraPreview.forceStitching();
			}
		});

		mButtonFlashMode.setImageResource(R.drawable.ic_viewfinder_flash_off);
		mButtonFlashMode.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				String newMode;
				try {
					newMode = mCameraPreview.toggleFlashMode();
					// Maps the mode string returned by the preview to an icon; any string other
					// than "auto" or "on" shows the flash-off icon.
					if (newMode.equals("auto")) {
						mButtonFlashMode.setImageResource(R.drawable.ic_viewfinder_flash_auto);
					} else if (newMode.equals("on")) {
						mButtonFlashMode.setImageResource(R.drawable.ic_viewfinder_flash_on);
					} else if (newMode.equals("off")) {
						mButtonFlashMode.setImageResource(R.drawable.ic_viewfinder_flash_off);
					} else {
						mButtonFlashMode.setImageResource(R.drawable.ic_viewfinder_flash_off);
					}
					mButtonFlashMode.invalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		// Shows the label followed by 1 for the first shot.
		updateImageNumber(0);
		mButtonStitchPicture.setVisibility(View.INVISIBLE);

		// Binding reaches onServiceConnected later, so mStitchingService stays null on the preview
		// until then.
		bindService(intent, mServiceConnection, BIND_AUTO_CREATE);

	}

	/**
	 * Without a compass, auto mode is switched off and the manual button shown with no prompt;
	 * otherwise the user chooses in DIALOG_ALERT_AUTO.
	 */
	private void showAutoIfNeeded() {
		if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
			mCameraPreview.setAutomode(false);
			mButtonTakePicture.setVisibility(View.VISIBLE);
		} else {
			showDialog(DIALOG_ALERT_AUTO);
		}
	}

	ImagePart mImagePart;

	private TextView mTextViewStill;

	TextView mTextViewExposureVal;

	SeekBar mSeekBarExposure = null;

	/**
	 * Only the first call creates the thumbnail view; later calls are ignored even with other
	 * sizes. The view is inserted at child index 3 of the camera layout, which sets its drawing
	 * order among the siblings.
	 */
	public void addImagePart(int x, int y, int w, int h) {
		if (mImagePart == null) {
			RelativeLayout cameraLayout = (RelativeLayout) findViewById(R.id.CameraLayout);
			mImagePart = new ImagePart(this);
			mImagePart.setXYWH(x, y, w, h);
			cameraLayout.addView(mImagePart, 3);
		}
	}

	/**
	 * Does nothing until addImagePart has run; the copy is posted to the UI-thread handler.
	 */
	public void updateLastTakenImage(final Bitmap bmp) {
		if (mImagePart != null) {
			mHandler.post(new Runnable() {
				public void run() {
					mImagePart.updateBitmap(bmp);
				}
			});
		}
	}

	/**
	 * Semi-transparent thumbnail drawn at a fixed offset; it owns an off-screen bitmap of the
	 * given size, and updateBitmap paints into it.
	 */
	class ImagePart extends View {
		Bitmap mBitmap;
		Canvas mCanvas;
		int mX = 0;
		int mY = 0;
		Paint mPaint = new Paint();

		public ImagePart(Context context) {
			super(context);
			setWillNotDraw(false);
			// Alpha 204 of 255 draws the thumbnail at 80 percent opacity.
			mPaint.setAlpha(204);
		}

		/**
		 * Allocates a new ARGB_8888 bitmap each call; w and h must be positive for createBitmap.
		 */
		public void setXYWH(int x, int y, int w, int h) {
			mX = x;
			mY = y;
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mBitmap != null) {
				canvas.drawBitmap(mBitmap, mX, mY, mPaint);
			}
		}

		/**
		 * A null source, or a call before setXYWH, drops the bitmap and canvas so nothing is drawn
		 * until setXYWH is called again.
		 */
		public void updateBitmap(final Bitmap source) {
			if ((mCanvas != null) && (source != null)) {
				Rect roi;

				// Take the right-most part of the source with the same aspect ratio as the thumbnail.
				final float NEW_IMAGE_RATIO = (float) mBitmap.getWidth() / (float) mBitmap.getHeight();
				// Example: a 80x60 thumbnail gives a ratio of about 1.333; for a 1280x480 source
				// newWidth is 640, so the region runs from x 640 to 1280 and is scaled into the
				// full thumbnail.
				int newWidth = (int) (NEW_IMAGE_RATIO * (float) source.getHeight());
				roi = new Rect(source.getWidth() - newWidth, 0, source.getWidth(), source.getHeight() - 1);

				Rect dest = new Rect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

				mCanvas.drawBitmap(source, roi, dest, null);
			} else {
				mCanvas = null;
				mBitmap = null;
			}
			// postInvalidate is used so the redraw request also works when called off the UI
			// thread.
			postInvalidate();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		// Only logs the display rotation; no layout change is made here.
		int rotationIndex = wm.getDefaultDisplay().getRotation();
		Debug.d("rotationIndex=" + rotationIndex);

	}

	/**
	 * The message is stored before showDialog because onCreateDialog reads it when building the
	 * dialog.
	 */
	public synchronized void createProgressDialog(String progressDialogMessage) {
		m_LoadingProgressMessage = progressDialogMessage;
		showDialog(DIALOG_LOAD_PROGRESS);
	}

	/**
	 * No-op until the progress dialog has been created.
	 */
	public synchronized void setProgressDialogProgress(int val) {
		if (m_ProgressDialog != null) {
			m_ProgressDialog.setProgress(val);
		}
	}

	public synchronized void hideProgressDialog() {
		// removeDialog, not dismissDialog, makes the next showDialog build a fresh dialog with the
		// current message, since Activity caches dialogs by id.
		removeDialog(DIALOG_LOAD_PROGRESS);
	}

	public synchronized void createLoadingDialog(String msg) {
		m_LoadingMessage = msg;
		showDialog(DIALOG_LOADING);

	}

	public synchronized void hideLoadingDialog() {
		removeDialog(DIALOG_LOADING);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the GPS settings request is handled; the actual GPS state is not checked on return.
		switch (requestCode) {
		case GPS_SETTINGS_CODE:
			m_ShowAutoAlertDialog = true;
			break;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_EXPOSURE:
			// The seek bar runs from 0 to max minus min and is offset by min. Example: with min -2
			// and max 2, the bar has max 4 and exposure 0 shows as progress 2. This relies on
			// onCreateDialog having set mSeekBarExposure, which Activity does before the first
			// onPrepareDialog.
			mSeekBarExposure.setMax(mCameraPreview.mMaxExposure - mCameraPreview.mMinExposure);
			mSeekBarExposure.setProgress(mCameraPreview.getExposure() - mCameraPreview.mMinExposure);
			break;
		default:
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;

		switch (id) {
		case DIALOG_LOADING:
			m_LoadingDialog = new ProgressDialog(this);
			m_LoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_LoadingDialog.setMessage(m_LoadingMessage);
			m_LoadingDialog.setCancelable(false);
			// Each dialog is shown here as well as returned to showDialog, which shows the
			// returned dialog again.
			m_LoadingDialog.show();
			return m_LoadingDialog;

		case DIALOG_LOAD_PROGRESS:
			m_ProgressDialog = new ProgressDialog(this);
			m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_ProgressDialog.setMessage(m_LoadingProgressMessage);
			m_ProgressDialog.setCancelable(false);
			m_ProgressDialog.show();
			return m_ProgressDialog;
		case DIALOG_ALERT_BEFORE_EXIT:
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.photaf_dialog_unsaved_title));
			builder.setMessage(getString(R.string.photaf_dialog_unsaved));
			builder.setPositiveButton(getString(R.string.photaf_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mCameraPreview.forceStitching();
				}
			});
			builder.setNegativeButton(getString(R.string.photaf_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Choosing not to stitch deletes the named photo file if one was given,
					// cancels stitching and closes the screen.
					if (!mFileName.equals("")) {
						PhotoStorage.deletePhotoFile(mFileName);
					}
					mCameraPreview.cancelStitch();

					NewPanoramaActivity.this.finish();
				}
			});
			dialog = builder.show();
			return dialog;
		case DIALOG_ALERT_AUTO:
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.photaf_dialog_automode_title));
			builder.setMessage(getString(R.string.photaf_dialog_automode));
			builder.setPositiveButton(getString(R.string.photaf_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Auto mode keeps the camera icon; manual mode points the arrow right and
					// reveals the take-picture button.
					updateArrowDirection(CameraPreview.Direction.DirectionOnTarget);
					mCameraPreview.setAutomode(true);
				}
			});
			builder.setNegativeButton(getString(R.string.photaf_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					updateArrowDirection(CameraPreview.Direction.DirectionGoRight);
					mCameraPreview.setAutomode(false);
					mButtonTakePicture.setVisibility(View.VISIBLE);
				}
			});
			dialog = builder.show();
			return dialog;
		case DIALOG_ALERT_GPS:
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.photaf_prompt_gps_title));
			builder.setMessage(getString(R.string.photaf_prompt_gps));
			builder.setPositiveButton(getString(R.string.photaf_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// The result comes back to onActivityResult with GPS_SETTINGS_CODE.
					startActivityForResult(intent, GPS_SETTINGS_CODE);
				}
			});
			builder.setNegativeButton(getString(R.string.photaf_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!mSettings.getManualMode()) {
						showAutoIfNeeded();
					}
				}
			});
			dialog = builder.show();
			return dialog;
		case DIALOG_ALERT_PROMPT_STITCH:
			builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getString(R.string.photaf_prompt_stitch_title));
			builder.setMessage(getString(R.string.photaf_prompt_stitch));
			builder.setPositiveButton(getString(R.string.photaf_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mCameraPreview.stitchPanorama();
				}
			});
			builder.setNegativeButton(getString(R.string.photaf_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Declining cancels stitching but saves the preview's configuration before
					// finishing.
					mCameraPreview.cancelStitch();
					mCameraPreview.saveConfiguration();
					NewPanoramaActivity.this.finish();
				}
			});
			dialog = builder.show();
			return dialog;
		case DIALOG_EXPOSURE:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.photaf_exposure_dialog_title));
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.exposure, null);
			builder.setView(layout);
			mSeekBarExposure = (SeekBar) layout.findViewById(R.id.seekBarExposure);
			mSeekBarExposure.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				// Displays the real exposure value: progress plus min, with a leading plus sign
				// above zero; example: min -2 and progress 3 shows "+1".
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					progress = progress + mCameraPreview.mMinExposure;
					String strVal = Integer.toString(progress);
					if (progress > 0)
						strVal = "+" + progress;
					mTextViewExposureVal.setText(strVal);
				}
			});
			mTextViewExposureVal = (TextView) layout.findViewById(R.id.textViewExposureVal);

			builder.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Converts the bar position back to an exposure value by adding min before
					// applying it.
					int iProgress = mSeekBarExposure.getProgress();
					iProgress = iProgress + mCameraPreview.mMinExposure;
					mCameraPreview.setExposure(iProgress);
				}
			});
			builder.setNegativeButton(getString(R.string.photaf_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancel just dismisses the dialog
				}
			});
			dialog = builder.show();
			return dialog;
		default:
			return super.onCreateDialog(id);
		}

	}

	public void updateImageNumber(int imageNumber) {
		mTextViewImageNumber.setText(getString(R.string.photaf_image_label) + (imageNumber + 1));
	}

	public void updateDebugText(String s) {
		mTextViewDebug.setText(s);
	}

	@Override
	public void onBackPressed() {
		// With shots taken, the user is asked whether to stitch before leaving; with none, any
		// named file is deleted and the activity closes normally.
		if (mCameraPreview.getNumberOfImages() > 0) {
			showDialog(DIALOG_ALERT_BEFORE_EXIT);
		} else {
			if (!mFileName.equals("")) {
				PhotoStorage.deletePhotoFile(mFileName);
				mCameraPreview.cancelStitch();
			}
			super.onBackPressed();

		}
	}

	@Override
	/** Called when the activity pauses */
	protected void onPause() {

		super.onPause();
		Debug.d("NewPanoramaActivity: OnPause");
		if (mWakeLock != null) {
			// Balances the acquire in onResume.
			mWakeLock.release();
		}

		// Restores system sounds muted in onResume.
		if (!mPlayShutterSound) {
			if (mAudioManager != null)
				try {
					mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
		}

		if (mCamera != null) {
			if (mCameraPreview != null)
				mCameraPreview.setCamera(null);
			mCamera.release();
			mCamera = null;
			Debug.d("NewPanoramaActivity: Camera Released");
		}
	}

	@Override
	/** Called when the activity is stopped */
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Returns the index of the first camera whose facing is CAMERA_FACING_BACK, or -1 when none
	 * matches.
	 */
	public static int getFrontCameraId() {
		CameraInfo ci = new CameraInfo();

		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, ci);
			if (ci.facing == CameraInfo.CAMERA_FACING_BACK)
				return i;
		}
		return -1;
	}

	@Override
	/** Called when the activity resumes */
	protected void onResume() {
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}

		if (!mPlayShutterSound) {
			if (mAudioManager != null)
				try {
					mAudioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
		}

		Debug.d("NewPanoramaActivity: onResume");

		super.onResume();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Action 1 carries a file name that the preview uses as its folder name.
			int action = bundle.getInt("Action", -1);
			if (action == 1) {
				mFileName = bundle.getString("FileName");
				mCameraPreview.setFolderName(mFileName);
			}
		}

		// The camera is opened on every resume because onPause releases it; a null result is only
		// logged.
		mCamera = Camera.open(getFrontCameraId());

		Debug.d("NewPanoramaActivity: Camera Opened");
		if (mCamera == null) {
			Debug.e("Camera Open fail!!!");
		}

		mCameraPreview.setCamera(mCamera);

		// Shows the auto-mode prompt deferred after a visit to the location settings, once per
		// return.
		if (m_ShowAutoAlertDialog) {
			m_ShowAutoAlertDialog = false;
			if (!mSettings.getManualMode()) {
				showAutoIfNeeded();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the preview, unbinds the service and unregisters the level sensors before the
		// activity is destroyed.
		if (this.mCameraPreview != null) {
			this.mCameraPreview.stop();

		}
		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
		}
		if (mBubbleLevelHoriz != null)
			mBubbleLevelHoriz.unregisterSensorEvents();
		if (mBubbleLevelVert != null)
			mBubbleLevelVert.unregisterSensorEvents();

		super.onDestroy();
	}

	/**
	 * Each widget is null-checked, so this can be called before onCreate has looked them up.
	 */
	public void setButtonsEnabled(boolean enabled) {
		if (mButtonFlashMode != null) {
			mButtonFlashMode.setEnabled(enabled);
		}
		if (mButtonStitchPicture != null) {
			mButtonStitchPicture.setEnabled(enabled);
		}
		if (mButtonTakePicture != null) {
			mButtonTakePicture.setEnabled(enabled);
		}
		if (mButtonToggleExposure != null) {
			mButtonToggleExposure.setEnabled(enabled);
		}
		if (mButtonToggleWhiteBalance != null) {
			mButtonToggleWhiteBalance.setEnabled(enabled);
		}

	}

	public void hideTakeImageButton() {
		if (mButtonTakePicture != null) {
			mButtonTakePicture.setVisibility(View.INVISIBLE);
		}
	}

	public void showTakeImageButton() {
		if (mButtonTakePicture != null) {
			mButtonTakePicture.setVisibility(View.VISIBLE);
		}
	}

	private Handler mHandler = new Handler();
	/**
	 * Shared by both hint methods; removing it before reposting keeps one pending hide, so only
	 * the latest timer counts. Example: "hold still" then "recommend finish" within a second hides
	 * the text 3 seconds after the second call.
	 */
	Runnable mHideStill = new Runnable() {
		public void run() {
			hideHoldStilMsg();
		}
	};

	public void showHoldStilMsg() {
		mTextViewStill.setText(R.string.photaf_hold_still);
		mTextViewStill.setVisibility(View.VISIBLE);

		mHandler.removeCallbacks(mHideStill);
		mHandler.postDelayed(mHideStill, 1 * 1000);

	}

	public void showRecommendFinish() {
		mTextViewStill.setText(R.string.photaf_recommend_finish);
		mTextViewStill.setVisibility(View.VISIBLE);

		mHandler.removeCallbacks(mHideStill);
		mHandler.postDelayed(mHideStill, 3 * 1000);

	}

	private void hideHoldStilMsg() {
		mTextViewStill.setVisibility(View.INVISIBLE);

	}

	/**
	 * Passes the factor to the arrow view, which uses it as a duration factor for its animation.
	 */
	public void updateDistanceFactor(float distanceFactor) {
		mImageViewArrow.updateDurationFactor(distanceFactor);
	}

	/**
	 * Each direction sets the matching bitmap and animation; on target shows the camera icon
	 * without animation, none clears the image, and any other value falls back to the right arrow.
	 */
	public void updateArrowDirection(CameraPreview.Direction newDirection) {
		switch (newDirection) {
		case DirectionGoLeft:
			mImageViewArrow.setImageBitmap(mImageArrowLeft);
			mImageViewArrow.animateLeft();
			break;
		case DirectionGoDown:
			mImageViewArrow.setImageBitmap(mImageArrowDown);
			mImageViewArrow.animateDown();
			break;
		case DirectionGoUp:
			mImageViewArrow.setImageBitmap(mImageArrowUp);
			mImageViewArrow.animateUp();
			break;
		case DirectionGoRight:
			mImageViewArrow.setImageBitmap(mImageArrowRight);
			mImageViewArrow.animateRight();
			break;
		case DirectionOnTarget:
			mImageViewArrow.setImageBitmap(mImageCamera);
			mImageViewArrow.stopAnimation();
			break;
		case DirectionNone:
			mImageViewArrow.setImageBitmap(null);
			mImageViewArrow.stopAnimation();
			break;
		default:
			mImageViewArrow.setImageBitmap(mImageArrowRight);
			mImageViewArrow.animateRight();
		}
		mImageViewArrow.invalidate();
	}

	public void showStitchButton() {
		mButtonStitchPicture.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_CAMERA:
			// Center and camera keys take a picture only in manual mode but are consumed in both
			// modes.
			if ((mCameraPreview != null) && !mCameraPreview.getAutoMode()) {
				mCameraPreview.takePicture();
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	public void recommendToStitch() {
		showRecommendFinish();
	}

	/**
	 * Uses the application context so the toast does not hold a reference to this activity.
	 */
	public void reportSensorInaccuracy() {
		Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.photaf_calibrate_compass), Toast.LENGTH_LONG).show();
	}

}
