/*
 * Shows a stitched or downloaded panorama in a full-screen PhotoView, with a menu to switch
 * compass or touch mode, toggle HD, share, restitch or quit. onCreate builds the layout and the
 * view. onResume calls init, which reads the launching Intent's "Action" extra: 2 means a local
 * file and 3 means a web image. init then registers a renderer-ready callback that posts the load
 * onto the UI handler; for local files the angle and coverage are first read from a JSON config.
 * When m_ViewPanoramaActivityMap is set, this object is a helper driven by that map activity:
 * mThis points at the host, and calls to super are skipped.
 */
package com.quarirex.photaf.ui.viewer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarirex.photaf.ui.actions.facebook.FacebookActivity;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.stitching.StitchPanoramaActivity;
import com.quarirex.photaf.ui.viewer.rendering.PhotoRendererInterface;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import obg1.PhotafPro.R;

import org.json.JSONObject;

public class ViewPanoramaActivity extends Activity implements ILoadDialog {
	public static String FORCE_VIEW_MODE = "force_view_mode";

	/**
	 * These ids are the switch keys in onOptionsItemSelected; 4 is taken by the map activity's
	 * MENU_MAP, so new ids here must not reuse it.
	 */
	private static final int MENU_TOGGLE_VIEW_MODE = 0;
	private static final int MENU_SHARE = 1;
	private static final int MENU_STITCH = 2;
	private static final int MENU_HD = 3;
	private static final int MENU_CORES = 5;
	private static final int MENU_FB_POST = 6;
	private static final int MENU_TOGGLE_VIEW = 7;
	private static final int MENU_QUIT = 8;

	/**
	 * When this is non-null, the instance was created with new by the map activity. Every
	 * lifecycle override checks it so that super is not called on an activity the framework never
	 * attached.
	 */
	public ViewPanoramaActivityMap m_ViewPanoramaActivityMap;

	private FrameLayout mMainLayout = null;
	private PhotoView mPhotoView = null;
	private Handler mHandler = new Handler();
	private String mFileName = "";
	/**
	 * The defaults (0 degrees, full 360 coverage) stay in force if the JSON config can't be read.
	 * restitch forwards both values.
	 */
	float mAngleTaken = 0.f;
	float mPanoramaCoverage = 360.f;
	/**
	 * All window, view, dialog and resource calls go through this reference, so in hosted mode
	 * they land on the map activity.
	 */
	public Activity mThis = this;
	/**
	 * Set for Action 3. It disables share and stitch, makes toggleHd reload from the web, and
	 * makes the view toggle relaunch with Action 3.
	 */
	boolean m_WebView = false;

	public boolean mIsDemo = false;

	/**
	 * Stitching time in milliseconds; a non-zero value puts the viewer in demo mode.
	 */
	public long mElapsedTime = 0;
	
	String	 mCaption = "";

	ActionBar mActionBar;

	PhotafSettings mSetting;

	/**
	 * Stays at -1 when the thread count is neither 2 nor 4. On OK, any value other than 0 stores 4
	 * threads.
	 */
	int mCoresSelectedItem = -1;

	/**
	 * Called when the activity is first created.
	 * 
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Set Full Screen:
		mThis.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
		// In hosted mode the map activity has already called its own super.onCreate before
		// delegating here.
		if (m_ViewPanoramaActivityMap == null) {
			super.onCreate(savedInstanceState);
		}

		mSetting = new PhotafSettings(mThis);

		// Set the main layout
		mThis.setContentView(R.layout.main);

		// Get the main layout
		mMainLayout = (FrameLayout) mThis.findViewById(R.id.MainLayout);

		// The view is inserted at index 0 so that later overlays, such as the demo label and the
		// map controls, draw above it.
		mPhotoView = new PhotoView(mThis, null);
		mMainLayout.addView(mPhotoView, 0);

		AlertDialog.Builder builder = new AlertDialog.Builder(mThis);

		LayoutInflater inflater = (LayoutInflater) mThis
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.about,
				null);

		TextView text = (TextView) view.findViewById(R.id.AboutText);

		text.setText(Html.fromHtml((String) mThis
				.getText(R.string.photaf_about)));

		text.setMovementMethod(LinkMovementMethod.getInstance());

		builder.setView(view)
				.setCancelable(false)
				.setTitle(mThis.getString(R.string.photaf_about_title))
				.setPositiveButton(mThis.getString(R.string.photaf_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int id) {
								// Do nothing ...
							}
						});

		// Hide ICS Navigation-Buttons (Soft navigation bar)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Low-profile mode only dims the system bars; hideICSButtons hides the navigation bar
			// as well, but only in compass mode.
			mMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			mActionBar = mThis.getActionBar();
			if (mActionBar != null) {
				mActionBar.setDisplayShowCustomEnabled(false);
				mActionBar.setDisplayShowHomeEnabled(false);
				mActionBar.setDisplayShowTitleEnabled(false);
				mActionBar.setDisplayUseLogoEnabled(false);
			}

			hideICSButtons();
		}
	}

	TextView mDemoTextView = null;

	/**
	 * Runs on every resume, so the ready callback is registered again each time. mDemoTextView
	 * keeps the demo label from being added twice. Action values other than 2 and 3 load nothing.
	 */
	private void init() {
		Bundle extras = mThis.getIntent().getExtras();
		if (extras != null) {
			int nAction = extras.getInt("Action", -1);

			if (nAction == 2) {
				mFileName = extras.getString("FileName");

				mElapsedTime = extras.getLong("mElapsedTime");
				mIsDemo = mElapsedTime != 0;
				// Added once; later resumes keep the label already shown.
				if (mIsDemo && mDemoTextView == null) {

					TextView textView = (TextView) mThis.getLayoutInflater()
							.inflate(R.layout.demo_text, null);
					String postfix = "";
					int numberOfThreads = mSetting.getNumberOfThreads();
					// Only 2 or 4 threads get a suffix; any other count shows the bare time.
					if (numberOfThreads == 2) {
						postfix = " Dual Core.";
					} else if (numberOfThreads == 4) {
						postfix = " Quad Core.";
					}

					String Text = "Total Stitching time: %.2f Seconds"
							+ postfix;
					// For example, 12340 ms formats as "Total Stitching time: 12.34 Seconds Dual
					// Core." with 2 threads. The default locale decides the decimal separator.
					textView.setText(String.format(Text,
							((double) mElapsedTime) / 1000.0));

					textView.setGravity(Gravity.BOTTOM | Gravity.LEFT);
					textView.setPadding(5, 5, 5, 5);
					mMainLayout.addView(textView);
					mDemoTextView = textView;
				}

				// The renderer may not be ready yet, so loading waits for this callback. The work
				// is then posted to mHandler so that the view calls run on the looper of the
				// thread that built this object.
				mPhotoView.getPhotoRenderer().setReadyCallback(
						new PhotoRendererInterface.PhotoRendereReady() {
							public void onReady() {
								if ((mFileName != null)
										&& !mFileName.equals("")) {
									mHandler.post(new Runnable() {
										public void run() {
											// Load JSON into angle and
											// coverage
											final String ConfigFilePath = PhotoStorage
													.getStitchedConfigFilePath(mFileName);
											// The config must be read before loadFromFile so the
											// view gets the stored angle and coverage. Reading it
											// also reports any geo point to the map activity.
											loadFromJsonObject(ConfigFilePath);
											mPhotoView
													.setDeltaAngle(mAngleTaken);
											mPhotoView
													.setPanoramaCoverage(mPanoramaCoverage);
											mPhotoView
													.loadFromFile(mFileName);

											mPhotoView
													.setDemo(mElapsedTime);
										}
									});
								}
							}
						});

			} else if (nAction == 3) {

				m_WebView = true;
				mCaption = extras.getString("Caption");
				// A missing caption becomes "" because the caption is later forwarded to the view
				// toggle bundle and to postToFacebookWall.
				if (mCaption == null){
					mCaption = "";
				}

				mFileName = extras.getString("FileName");
				
				mPhotoView.getPhotoRenderer().setReadyCallback(
						new PhotoRendererInterface.PhotoRendereReady() {
							public void onReady() {
								if ((mFileName != null)
										&& !mFileName.equals("")) {
									mHandler.post(new Runnable() {
										public void run() {
											// Web images have no config file, so they always use a
											// zero angle and full 360 coverage.
											mPhotoView.setDeltaAngle(0);
											mPhotoView
													.setPanoramaCoverage(360);
											mPhotoView.loadFromWeb(mFileName);
										}
									});
								}
							}
						});
			}
		}
	}

	@Override
	protected void onResume() {
		if (m_ViewPanoramaActivityMap == null) {
			super.onResume();
		}

		if (mPhotoView != null) {
			// The view is resumed before init so that the ready callback registered next can fire
			// on a running renderer.
			mPhotoView.onResume();
		}

		init();
	}

	@Override
	protected void onPause() {
		if (m_ViewPanoramaActivityMap == null) {
			super.onPause();
		}

		if (mPhotoView != null) {
			mPhotoView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		if (m_ViewPanoramaActivityMap == null) {
			super.onDestroy();
		}

		if (mPhotoView != null) {
			// finish releases the PhotoView, after which the view must not be used again.
			mPhotoView.finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back always closes this viewer.
		mThis.finish();
	}

	/**
	 * Override for removing search key
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}

	/**
	 * Dialog id passed to showDialog; onCreateDialog builds the spinner for it.
	 */
	public final int DIALOG_LOAD = 0;
	private String m_LoadMessage = "";

	public synchronized void createLoadDialog(final String message) {
		// The message has to be stored before showDialog, because onCreateDialog reads
		// m_LoadMessage when it builds the dialog.
		m_LoadMessage = message;
		mThis.showDialog(DIALOG_LOAD);
	}

	public synchronized void setLoadDialogProgress(final int nNewProgress) {
		// Before the first createLoadDialog, mProgressDialog is null and the progress value is
		// dropped.
		if (mProgressDialog != null) {
			mProgressDialog.setProgress(nNewProgress);
		}
	}

	public synchronized void hideLoadDialog() {
		// removeDialog discards the cached dialog, so the next createLoadDialog builds a new one
		// with the new message. The navigation bar hiding is then applied again.
		mThis.removeDialog(DIALOG_LOAD);
		hideICSButtons();
	}

	ProgressDialog mProgressDialog = null;

	@SuppressLint("NewApi")
	public void hideICSButtons() {
		// Hide ICS Navigation-Buttons (Soft navigation bar)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Outside compass mode the current UI flags are left as they are.
			if ((mPhotoView != null) && mPhotoView.isCompassMode()) {
				// Hide navigation bottom panel only in compass mode:
				mMainLayout
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case DIALOG_LOAD:
			mProgressDialog = new ProgressDialog(mThis);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setMessage(m_LoadMessage);
			// Not cancelable, so the user can't close it; only hideLoadDialog removes it.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

			return mProgressDialog;
		default: // use base class
			if (m_ViewPanoramaActivityMap == null) {
				return super.onCreateDialog(id);
			} else {
				// Returning null in hosted mode lets the map activity fall back to its own
				// super.onCreateDialog.
				return null;
			}
		}
	}

	MenuItem mMenuShare;
	MenuItem mMenuStitch;
	MenuItem mMenuFBPost;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		if (m_ViewPanoramaActivityMap == null) {
			super.onCreateOptionsMenu(menu);
		}

		MenuItem itemCompassMode = menu.add(0, MENU_TOGGLE_VIEW_MODE, 0,
				mThis.getString(R.string.photaf_menu_toggle_compass));
		// The title names the mode the item will switch to: in compass mode it offers touch,
		// otherwise compass.
		if ((mPhotoView != null) && mPhotoView.isCompassMode()) {
			itemCompassMode.setIcon(android.R.drawable.ic_menu_rotate);
			itemCompassMode.setTitle(mThis
					.getString(R.string.photaf_menu_toggle_touch));
		} else {
			itemCompassMode.setIcon(android.R.drawable.ic_menu_compass);
			itemCompassMode.setTitle(mThis
					.getString(R.string.photaf_menu_toggle_compass));
		}

		mMenuShare = menu.add(0, MENU_SHARE, 1,
				mThis.getString(R.string.photaf_menu_share));
		mMenuShare.setIcon(android.R.drawable.ic_menu_share);

		mMenuStitch = menu.add(0, MENU_STITCH, 2,
				mThis.getString(R.string.photaf_menu_stitch));
		mMenuStitch.setIcon(android.R.drawable.ic_menu_gallery);

		MenuItem itemHd = menu.add(0, MENU_HD, 3,
				mThis.getString(R.string.photaf_menu_hd));
		itemHd.setIcon(android.R.drawable.ic_menu_slideshow);
		// The item offers HD only when the view exists and is not in HD. Otherwise, including when
		// there is no view, it offers normal.
		if ((mPhotoView != null) && !mPhotoView.isHdMode()) {
			itemHd.setIcon(android.R.drawable.ic_menu_slideshow);
			itemHd.setTitle(mThis.getString(R.string.photaf_menu_hd));
		} else {
			itemHd.setIcon(android.R.drawable.ic_menu_crop);
			itemHd.setTitle(mThis.getString(R.string.photaf_menu_normal));
		}

		menu.add(0, MENU_QUIT, 8, mThis.getString(R.string.photaf_menu_quit))
				.setIcon(android.R.drawable.ic_menu_revert);
		// Share and stitch use mFileName as a local path, so they are turned off for web images.
		if (m_WebView) {
			mMenuShare.setEnabled(false);
			mMenuStitch.setEnabled(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TOGGLE_VIEW_MODE:
			// Toggle View mode
			if (mPhotoView != null) {
				// The item is updated in place. The navigation bar is hidden again only when
				// entering compass mode.
				if (!mPhotoView.isCompassMode()) {
					item.setIcon(android.R.drawable.ic_menu_rotate);
					item.setTitle(mThis
							.getString(R.string.photaf_menu_toggle_touch));
					mPhotoView.setCompassMode(true);
					hideICSButtons();
				} else {
					item.setIcon(android.R.drawable.ic_menu_compass);
					item.setTitle(mThis
							.getString(R.string.photaf_menu_toggle_compass));
					mPhotoView.setCompassMode(false);
				}
			}
			return true;
		case MENU_FB_POST:
			ViewPanoramaActivity.postToFacebookWall(mThis,mFileName, m_WebView, mCaption);
			return true;
		case MENU_SHARE:
			PhotoStorage.shareImage(mThis, mFileName);
			return true;
		case MENU_STITCH:
			restitch();
			return true;
		case MENU_HD:
			// Toggle between Normal and HD

			toggleHd();

			// The item is read back after toggleHd so that it matches the view's new state.
			if ((mPhotoView != null) && !mPhotoView.isHdMode()) {
				item.setIcon(android.R.drawable.ic_menu_slideshow);
				item.setTitle(mThis.getString(R.string.photaf_menu_hd));
			} else {
				item.setIcon(android.R.drawable.ic_menu_crop);
				item.setTitle(mThis.getString(R.string.photaf_menu_normal));
			}
			return true;
		case MENU_CORES:
			// Let the user choose the number of stitching threads
			AlertDialog.Builder builder = new AlertDialog.Builder(mThis);
			builder.setTitle("Choose:");
			int numberOfThreads = mSetting.getNumberOfThreads();
			// The stored thread count maps 2 to item 0 and 4 to item 1; any other count leaves
			// nothing checked.
			int selected = -1;
			if (numberOfThreads == 2) {
				selected = 0;
			} else if (numberOfThreads == 4) {
				selected = 1;
			}
			mCoresSelectedItem = selected;
			builder.setSingleChoiceItems(new CharSequence[] { "Dual Core", "Quad Core" }, selected,
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int which) {
							mCoresSelectedItem = which;
						}
					});
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int which) {
							if (mCoresSelectedItem == 0) {
								mSetting.setNumberOfThreads(2);
							} else {
								mSetting.setNumberOfThreads(4);
							}
						}
					});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int which) {
							dialog.cancel();
						}
					});
			builder.create().show();
			return true;
			case MENU_TOGGLE_VIEW:
				
				// Toggle views: Got-Bitmap <-> View-map
				Intent intent = new Intent(mThis, mThis.getClass());
				Bundle bundle = new Bundle();
				
				if (m_WebView) {
					bundle.putInt("Action", 3);
					bundle.putString("Caption", mCaption);
				} else {
					bundle.putInt("Action", 2);
				}
				
				bundle.putString("FileName", mFileName);

				intent.putExtras(bundle);

				mThis.startActivity(intent);
				mThis.finish();
			return true;
		case MENU_QUIT:
			mThis.finish();
			return true;

		}
		// Unknown ids return false so the caller can handle them.
		return false;
	}

	/**
	 * The file is joined line by line into one string; dropping the line breaks does not affect
	 * the JSON parse. m_Angle and m_PanoramaCoverage are required, and any failure keeps the
	 * earlier values and only prints the trace. If m_Angle parses but m_PanoramaCoverage doesn't,
	 * only the angle changes.
	 */
	private void loadFromJsonObject(final String jsonFile) {
		try {
			File file = new File(jsonFile);
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			StringBuilder stringBuilder = new StringBuilder();
			String line = bufferedReader.readLine();
			while (line != null) {
				stringBuilder.append(line);
				line = bufferedReader.readLine();
			}
			bufferedReader.close();

			JSONObject jsonObject = new JSONObject(stringBuilder.toString());

			mAngleTaken = (float) jsonObject.getDouble("m_Angle");
			mPanoramaCoverage = (float) jsonObject
					.getDouble("m_PanoramaCoverage");

			try {
				// Coordinates are optional: if either key is missing, the map activity is told
				// there is no geo point.
				double Lat = jsonObject.getDouble("m_Latitude");
				double Long = jsonObject.getDouble("m_Longitude");

				if(m_ViewPanoramaActivityMap != null){
					m_ViewPanoramaActivityMap.setGeoPoint(Lat, Long);
				}
			} catch (Exception e) {
				if(m_ViewPanoramaActivityMap != null){
					m_ViewPanoramaActivityMap.noGeoPoint();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The view toggles its mode and then reloads the same source. Any exception closes the
	 * activity.
	 */
	private void toggleHd() {
		try {
			mPhotoView.toggleHd();

			if (m_WebView) {
				mPhotoView.loadFromWeb(mFileName);
			} else {
				mPhotoView.loadFromFile(mFileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mThis.finish();
		}
	}

	private void restitch() {
		System.gc();

		Intent intent = new Intent(mThis, StitchPanoramaActivity.class);
		Bundle bundle = new Bundle();

		// Counts consecutive source images from index 0 up to the first missing one, with a cap of
		// 16. For example, if files 0 to 4 exist and 5 does not, index becomes 5 and is passed as
		// m_CurrentBitmapIndex.
		int index = 0;
		while (true) {
			// At most 16 source images are looked up
			if (index >= 16) {
				break;
			}
			String filename = PhotoStorage.getFilePathByIndex(mFileName, index);
			File file = new File(filename);
			if (!file.exists()) {
				break;
			}
			index++;
		}
		// With no source images the viewer stays open and nothing is started.
		if (index > 0) {
			bundle.putInt("m_CurrentBitmapIndex", index);
			bundle.putString("m_FolderName", mFileName);
			bundle.putFloat("m_PanoramaCoverage", mPanoramaCoverage);
			bundle.putFloat("m_Angle", mAngleTaken);
			bundle.putBoolean("restitch", true);
			intent.putExtras(bundle);

			mThis.startActivity(intent);
			mThis.finish();
		}

	}

	/**
	 * Static, so callers without a viewer instance can start the posting screen. The extra keys
	 * are lowercase, unlike the viewer's own bundle keys.
	 */
	public static void postToFacebookWall(Context ctx, 
										  String filename, 
										  boolean webView, 
										  String caption){
		Intent intent = new Intent(
				ctx,
				FacebookActivity.class);

		intent.putExtra("filename", filename);
		intent.putExtra("webView", webView);
		intent.putExtra("caption", caption);

		ctx.startActivity(intent);
	}
}
