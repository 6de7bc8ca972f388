/*
 * Shows progress while a background service stitches a panorama, then hands the result to a viewer
 * activity. onCreate starts and binds StitchingService; once it connects, handleStitchingCommand
 * loads the launch extras into a StitchConfiguration and either queues a new stitch or reattaches
 * to a running one. The service reports back through onPreExecute, progressCallback and
 * onPostExecute, while two timers refresh an elapsed-time label each second and cross-fade
 * rotating tips. onPause detaches from the service and onResume reattaches, or opens the viewer at
 * once if the service went idle in between. After completion a rename dialog, skipped on a
 * restitch, leads to viewStitchedPanorama, which finishes this activity.
 */
package com.quarirex.photaf.ui.stitching;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarirex.photaf.stitching.StitchConfiguration;
import com.quarirex.photaf.stitching.StitchingService;
import com.quarirex.photaf.ui.menu.MainMenuActivity;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivityMap;
import com.quarirex.photaf.utils.Debug;
import com.quarirex.photaf.utils.PhotoStorage;

import java.util.Timer;
import java.util.TimerTask;

import obg1.PhotafPro.R;

public class StitchPanoramaActivity extends Activity {
	/**
	 * Set only in the connection callbacks, so it is null before binding completes and after a
	 * disconnect; later uses test it for that reason.
	 */
	StitchingService mStitchingService;

	AlphaTextView mTipsTextView1;
	AlphaTextView mTipsTextView2;
	UpdateTimeTask mUpdateTimeTask;
	UpdateTipsTask mUpdateTipsTask;
	/**
	 * Filled from the intent extras in handleStitchingCommand and queued with the service; its
	 * folder name changes only after a successful rename.
	 */
	StitchConfiguration m_StitchConfiguration = new StitchConfiguration();

	Handler m_Handler = new Handler();

	/**
	 * A cancelled Timer rejects new tasks, so both timers are cancelled only in onDestroy, while
	 * onPause cancels just the individual tasks.
	 */
	Timer mTimer = new Timer();

	Timer mTimerTips = new Timer();

	/**
	 * Index of the tip text, cycling 0 to 4 in mUpdateTips.
	 */
	int mCurrentTip = 0;
	/**
	 * Selects which of the two stacked tip views receives the next text; flipped on every tip
	 * switch.
	 */
	boolean mFirstTextTip = true;

	/**
	 * Reused on every tip switch; onCreate gives each a 1000 ms duration and fill-after so the end
	 * alpha is kept.
	 */
	final Animation mFadeOut = new AlphaAnimation(1.0f, 0.0f);
	final Animation mFadeIn = new AlphaAnimation(0.0f, 1.0f);

	TextView m_TextViewProgress;
	/**
	 * When true, onPostExecute skips the rename dialog and opens the viewer directly.
	 */
	boolean m_Restitch = false;

	/**
	 * Acquired in onResume and released in onPause so the calls stay paired and the screen stays
	 * on only while visible.
	 */
	PowerManager.WakeLock m_WakeLock;
	PhotafSettings m_Settings;

	/**
	 * Replaced by the localized resource in onCreate; the format must take one integer, the whole
	 * seconds.
	 */
	String mElapsedTimeString = "Elapsed Time: %d Seconds";
	TextView m_TextViewTimer;

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast works only for the in-process binder returned by StitchingService.
			mStitchingService = ((StitchingService.LocalBinder) service).getService();
			mBound = true;
			// Commands wait for the connection because the resume and stitch branches both call
			// the service.
			handleStitchingCommand();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Uses the same lock as the blocks in onResume and onPause that test
			// mStitchingService.
			synchronized (StitchPanoramaActivity.this) {
				mStitchingService = null;
			}
			mBound = false;
			// While the rename dialog is up the activity is kept so the user can finish naming;
			// otherwise losing the service ends the screen.
			if (!mShowingRenameDialog) {
				finish();
			}
		}
	};
	boolean mBound = false;
	boolean mStitchedCalled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debug.d("StitchPanoramaActivity onCreate");

		mElapsedTimeString = getString(R.string.photaf_elapsed_time);

		Intent intent = new Intent(this, StitchingService.class);
		// Starting the service as well as binding keeps it running after onDestroy unbinds.
		startService(intent);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			m_WakeLock = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK,
					"Photaf");
		}
		m_Settings = new PhotafSettings(this);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.stitch);

		mTipsTextView1 = (AlphaTextView) findViewById(R.id.textViewTips1);
		mTipsTextView2 = (AlphaTextView) findViewById(R.id.textViewTips2);
		// Initial alphas match mFirstTextTip being true: the first view visible, the second
		// hidden.
		mTipsTextView1.setAlpha(1.0f);
		mTipsTextView2.setAlpha(0.0f);

		mFadeOut.setFillAfter(true);
		mFadeIn.setFillAfter(true);
		mFadeOut.setDuration(1000);
		mFadeIn.setDuration(1000);

		m_TextViewTimer = (TextView) findViewById(R.id.TextViewTimer);

		m_TextViewProgress = (TextView) findViewById(R.id.TextViewProgress);

		// Bind to the service
		bindService(intent, mServiceConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	}

	/**
	 * Each extra is copied only when present, so StitchConfiguration keeps its defaults for
	 * missing keys. With a true resume flag, an idle service means the stitch already ended, so
	 * the viewer opens; otherwise the activity attaches to the running job. Without extras it
	 * returns to the main menu, unless the rename dialog is showing.
	 */
	protected void handleStitchingCommand() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("restitch")) {
				m_Restitch = extras.getBoolean("restitch");
			}
			if (extras.containsKey("m_CurrentBitmapIndex")) {
				m_StitchConfiguration.m_CurrentBitmapIndex = extras
						.getInt("m_CurrentBitmapIndex");
			}
			if (extras.containsKey("m_FolderName")) {
				m_StitchConfiguration.m_FolderName = extras
						.getString("m_FolderName");
			}
			if (extras.containsKey("m_PanoramaCoverage")) {
				m_StitchConfiguration.m_PanoramaCoverage = extras
						.getFloat("m_PanoramaCoverage");
			}
			
			if (extras.containsKey("m_Angle")) {
				m_StitchConfiguration.m_Angle = extras.getFloat("m_Angle");
			}
			
			// GPS counts only when both coordinates are present; a lone latitude leaves m_HasGps
			// false.
			if (extras.containsKey("m_Latitude") &&
					extras.containsKey("m_Longitude") ) {
				m_StitchConfiguration.m_HasGps = true;
				m_StitchConfiguration.m_Latitude = extras.getDouble("m_Latitude");
				m_StitchConfiguration.m_Longitude = extras.getDouble("m_Longitude");
			}
			else {
				m_StitchConfiguration.m_HasGps = false;
			}

			// A missing resume key reads as false, so a launch with other extras starts a new
			// stitch.
			boolean resume = extras.getBoolean("resume", false);
			if (resume) {
				if (mStitchingService.isIdle()) {
					mStitchingService.clearNotifications();
					viewStitchedPanorama();
				} else {
					// A false return from the attach call sends the user straight to the viewer.
					if (!mStitchingService.attachStitchPanoramaActivity(this)) {
						viewStitchedPanorama();
					}
				}
			} else {
				stitchPanorama();
			}
		} else {
			if (!mShowingRenameDialog) {
				startActivity(new Intent(this, MainMenuActivity.class));
				finish();
			}
		}
	}

	private void stitchPanorama() {
		// onServiceConnected can run again after a reconnect; the flag keeps the same
		// configuration from being queued twice.
		if (!mStitchedCalled) {
			mStitchedCalled = true;
			mStitchingService.addToQueue(m_StitchConfiguration, this);
		}
	}

	protected void onDestroy() {
		super.onDestroy();

		Debug.d("StitchPanoramaActivity onDestroy");

		// Unbinding a connection that is not bound throws IllegalArgumentException, hence the flag
		// check.
		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
		}
		mTimer.cancel();
		mTimerTips.cancel();
	}

	protected void onResume() {
		super.onResume();

		if (m_WakeLock != null) {
			m_WakeLock.acquire();
		}

		// Fresh TimerTasks are needed on each resume because onPause cancelled the old ones; once
		// stitching is finished none are scheduled and the labels stop changing.
		if (!mFinishedStitching) {
			mUpdateTimeTask = new UpdateTimeTask();
			mTimer.scheduleAtFixedRate(mUpdateTimeTask, 0, 1000);

			mUpdateTipsTask = new UpdateTipsTask();
			// First tip switch after 4500 ms, then every 4500 ms.
			mTimerTips.scheduleAtFixedRate(mUpdateTipsTask, SWITCH_TEXT_INTERVAL,
					SWITCH_TEXT_INTERVAL);
		}

		synchronized (this) {
			// Once onPostExecute has run, the rename dialog opens the viewer.
			if (mStitchingService != null && !mFinishedStitching) {
				// An idle service while this activity has not seen completion means the stitch
				// ended while paused, so the service is given null instead of this activity and
				// the viewer opens.
				if (mStitchingService.isIdle()) {
					mStitchingService.attachStitchPanoramaActivity(null);
					viewStitchedPanorama();
				} else {
					// Reattach only after onPause detached; on the first resume the service is
					// usually not connected yet, and handleStitchingCommand does the attaching.
					if (mWasDetached) {
						mStitchingService.attachStitchPanoramaActivity(this);
						mWasDetached = false;
					}
				}
			}
		}
	}

	protected void onPause() {
		super.onPause();

		// Wake locks are reference counted by default, so each release must match one acquire from
		// onResume.
		if (m_WakeLock != null) {
			m_WakeLock.release();
		}

		if (mUpdateTimeTask != null) {
			mUpdateTimeTask.cancel();
			mUpdateTimeTask = null;
		}

		if (mUpdateTipsTask != null) {
			mUpdateTipsTask.cancel();
			mUpdateTipsTask = null;
		}

		synchronized (this) {
			if (mStitchingService != null) {
				// mWasDetached records this detach so onResume attaches again.
				mStitchingService.removeStitchPanoramaActivity(this);
				mWasDetached = true;
			}
		}
	}

	/**
	 * Unlike progressCallback this does not post through m_Handler, so it must be called on the UI
	 * thread.
	 */
	public void onPreExecute() {
		m_TextViewProgress.setText("0%");
	}

	/**
	 * Posting to m_Handler, created on the UI thread, lets the service report from a worker
	 * thread; a progress of 42 shows as "42%".
	 */
	public void progressCallback(int progress) {
		m_Handler.post(new Runnable() {

			public void run() {
				m_TextViewProgress.setText(progress + "%");
			}
		});

	}

	boolean mFinishedStitching = false;

	public void onPostExecute(Object result) {
		// Set first so a later onResume neither restarts the timers nor redirects to the viewer.
		mFinishedStitching = true;

		// Stopping the elapsed-time task freezes mElapsedTime at its last computed value; the tips
		// task keeps running until pause or destroy.
		if (mUpdateTimeTask != null) {
			mUpdateTimeTask.cancel();
			mUpdateTimeTask = null;
		}

		new AlertDialog.Builder(this)
				.setMessage(
						String.format(
								getString(R.string.photaf_stitch_complete),
								mElapsedTime / 1000))
				.setIcon(R.drawable.menu_about)
				.setCancelable(false)
				.setTitle(getString(R.string.photaf_stitch_complete_title))
				.setPositiveButton(getString(R.string.photaf_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								viewStitchedPanorama();
							}
						});

		if (mStitchingService != null) {
			// clear any notifications
			mStitchingService.clearNotifications();
		}

		// The flag set before the rename dialog stops a service disconnect or a missing-extras
		// path from finishing the activity underneath it.
		if (m_Restitch) {
			viewStitchedPanorama();
		} else {
			mShowingRenameDialog = true;
			showDialog(DIALOG_RENAME_PANORAMA);
		}

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case (DIALOG_RENAME_PANORAMA): {
			EditText input = (EditText) dialog
					.findViewById(R.id.EditTextFileName);
			input.setText(m_StitchConfiguration.m_FolderName);
			input.selectAll();
			break;
		}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case (DIALOG_RENAME_PANORAMA): {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.photaf_rename_stitch_dialog_title));
			LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout sync_panorama_rename_dialog = (LinearLayout) factory
					.inflate(R.layout.new_panorama, null);

			final EditText input = (EditText) sync_panorama_rename_dialog
					.findViewById(R.id.EditTextFileName);
			builder.setIcon(R.drawable.icon_create);
			builder.setView(sync_panorama_rename_dialog);
			builder.setCancelable(false);

			input.setText(m_StitchConfiguration.m_FolderName);
			input.selectAll();
			builder.setPositiveButton(getString(R.string.photaf_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The text is compared as typed, without trimming, so added spaces
							// count as a different name.
							String newName = input.getText().toString();

							// same name we'll just keep the old one.
							if (!newName
									.equals(m_StitchConfiguration.m_FolderName)) {
								// A rename is attempted only when the current name is non-empty
								// and the new one valid. An existing target folder is reported as
								// an invalid name.
								if (!m_StitchConfiguration.m_FolderName
										.equals("")
										&& PhotoStorage
												.isFilenameValid(newName)) {
									if (!PhotoStorage.folderExists(newName)) {
										if (PhotoStorage
												.renameFolder(
														m_StitchConfiguration.m_FolderName,
														newName,
														getApplicationContext())) {
											// Only a successful rename updates the configuration,
											// so the viewer below opens whichever folder name now
											// holds.
											m_StitchConfiguration.m_FolderName = newName;
										} else {
											showDialog(DIALOG_INVALID_NAME);
										}
									} else {
										showDialog(DIALOG_INVALID_NAME);
									}
								}
							}
							// The viewer opens in every branch, including after an invalid-name
							// dialog is requested.
							viewStitchedPanorama();
						}
					});

			builder.setNegativeButton(getString(R.string.photaf_cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Cancel keeps the original folder name.
							viewStitchedPanorama();
							// Canceled.
						}
					});

			return (builder.show());
		}
		case (DIALOG_INVALID_NAME): {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.photaf_rename_error_dialog_title));
			builder.setMessage(getString(R.string.photaf_rename_error_dialog));
			builder.setPositiveButton(getString(R.string.photaf_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			return (builder.show());
		}
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Loading the maps class by name picks the map viewer; any exception, such as
	 * ClassNotFoundException, falls back to the plain viewer. finish right after starting the
	 * viewer keeps Back from returning here, and the notification is cancelled by the
	 * configuration's id.
	 */
	protected void viewStitchedPanorama() {
		boolean hasMapsInstalled = false;
		try {
			Class.forName("com.google.android.maps.MapActivity");
			hasMapsInstalled = true;
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		Intent intent;
		if (hasMapsInstalled) {
			intent = new Intent(this, ViewPanoramaActivityMap.class);
		} else {
			intent = new Intent(this, ViewPanoramaActivity.class);
		}

		Bundle extras = new Bundle();
		extras.putInt("Action", 2);
		extras.putString("FileName", m_StitchConfiguration.m_FolderName);
		intent.putExtras(extras);

		startActivityForResult(intent, 2);
		finish();

		if (mStitchingService != null) {
			mStitchingService.cancelNotification(m_StitchConfiguration.m_Id);
		}
	}

	/**
	 * Back is ignored for the whole life of the activity, so leaving goes through the dialogs or
	 * the viewer.
	 */
	@Override
	public void onBackPressed() {
		// do nothing - don't want to go back while stitching.
	}

	/**
	 * TimerTasks run on the timer's thread, so view work is posted to mHandler.
	 */
	class UpdateTipsTask extends TimerTask {
		public void run() {
			mHandler.post(mUpdateTips);
		}
	}

	class UpdateTimeTask extends TimerTask {
		public void run() {
			// Computed from the service's start time, so the value stays right across pause,
			// resume or recreation; with no service the last value is shown again.
			if (mStitchingService != null) {
				long startTime = mStitchingService.getStartTime();
				mElapsedTime = System.currentTimeMillis() - startTime;
			}
			mHandler.post(mUpdateTime);
		}
	}

	/**
	 * Milliseconds since the service's start time, last computed by UpdateTimeTask and shown as
	 * whole seconds.
	 */
	long mElapsedTime = 0;

	Handler mHandler = new Handler();

	Runnable mUpdateTime = new Runnable() {
		public void run() {
			m_TextViewTimer
					.setText(String.format(mElapsedTimeString, mElapsedTime / 1000));
		}
	};

	/**
	 * Interval in ms between tip switches; with 1000 ms fades each tip rests for 3500 ms.
	 */
	final long SWITCH_TEXT_INTERVAL = 4500;

	Runnable mUpdateTips = new Runnable() {
		public void run() {

			// Flipping first picks the view that will fade in and receive the new text. Example:
			// from true, the first run flips to false, puts tip index 1 into the second view,
			// fades it in and fades the first out.
			mFirstTextTip = !mFirstTextTip;
			mCurrentTip++;
			if (mCurrentTip > 4) {
				mCurrentTip = 0;
			}

			AlphaTextView textView;
			if (mFirstTextTip) {
				textView = mTipsTextView1;
			} else {
				textView = mTipsTextView2;
			}

			switch (mCurrentTip) {
			case 0:
				textView.setText(R.string.photaf_tip1);
				break;
			case 1:
				textView.setText(R.string.photaf_tip2);
				break;
			case 2:
				textView.setText(R.string.photaf_tip3);
				break;
			case 3:
				textView.setText(R.string.photaf_tip4);
				break;
			case 4:
				textView.setText(R.string.photaf_tip5);
				break;
			}

			// Animation.cancel exists only from API level 8; older versions fall back to reset.
			if (android.os.Build.VERSION.SDK_INT >= 8) {
				mFadeIn.cancel();
				mFadeOut.cancel();
			} else {
				mFadeIn.reset();
				mFadeOut.reset();
			}
			// Both views are cleared and set to alpha 1 so visibility comes only from the new
			// animations, whose fill-after holds the end state.
			mTipsTextView1.clearAnimation();
			mTipsTextView2.clearAnimation();

			mTipsTextView1.setAlpha(1.0f);
			mTipsTextView2.setAlpha(1.0f);

			if (!mFirstTextTip) {
				mTipsTextView2.startAnimation(mFadeIn);
				mTipsTextView1.startAnimation(mFadeOut);

			} else {
				mTipsTextView1.startAnimation(mFadeIn);
				mTipsTextView2.startAnimation(mFadeOut);
			}

		}
	};

	/**
	 * Set by onPause after detaching; onResume reattaches only when it is true.
	 */
	boolean mWasDetached = false;
	/**
	 * Ids passed to showDialog and resolved in onCreateDialog and onPrepareDialog.
	 */
	public final int DIALOG_RENAME_PANORAMA = 1;
	public final int DIALOG_INVALID_NAME = 2;
	/**
	 * While true, a disconnect or missing extras does not finish or redirect, leaving the rename
	 * dialog in control.
	 */
	boolean mShowingRenameDialog = false;
}
