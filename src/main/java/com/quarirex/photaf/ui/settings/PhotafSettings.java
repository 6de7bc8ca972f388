/*
 * Reads and writes the app's settings in the default SharedPreferences, each getter with its own
 * default. Numeric settings are stored as strings and parsed by getFloat, which falls back to the
 * default on text that does not parse. Camera sizes are stored as ints for each size index, and
 * isFirstRun compares and stores the installed version code.
 */
package com.quarirex.photaf.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences. The keys are the ones the settings
 * screen (res/xml/preferences.xml) edits; list and text preferences are stored as strings.
 */
public class PhotafSettings {
	public static final String KEY_MANUAL_MODE = "manual_mode";
	public static final String KEY_GEOTAGGING = "geotagging";
	public static final String KEY_SHUTTER_SOUND = "shutter_sound";
	public static final String KEY_PORTRAIT_MODE = "portrait_mode";
	public static final String KEY_HD_VIEW = "hd_view";
	public static final String KEY_FORCE_ENGLISH = "force_english";
	public static final String KEY_PICTURE_SIZE = "picture_size";
	public static final String KEY_HFOV = "hfov";
	public static final String KEY_THREADS = "threads";
	public static final String KEY_BLEND_WINDOW = "blend_window";
	public static final String KEY_BRIGHTNESS = "brightness";
	public static final String KEY_DEVIGNETTING = "devignetting";
	public static final String KEY_LIMIT_RESOLUTION = "limit_resolution";
	public static final String KEY_ROTATE_SWAP = "rotate_swap";
	static final String KEY_ASKED_RATE = "asked_rate";
	static final String KEY_LAST_RUN_VERSION = "last_run_version";
	/**
	 * The size index is appended to these prefixes, for example camera_res_width_1.
	 */
	static final String KEY_CAMERA_RES_WIDTH = "camera_res_width_";
	static final String KEY_CAMERA_RES_HEIGHT = "camera_res_height_";

	private final Context mContext;
	private final SharedPreferences mPrefs;

	public PhotafSettings(Context context) {
		mContext = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private float getFloat(String key, float defaultValue) {
		try {
			// The default is turned into text so that a missing key parses back to it; a stored
			// non-number also gives the default.
			return Float.parseFloat(mPrefs.getString(key, Float.toString(defaultValue)));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public boolean getManualMode() { return mPrefs.getBoolean(KEY_MANUAL_MODE, false); }
	public boolean getGeoTagging() { return mPrefs.getBoolean(KEY_GEOTAGGING, false); }
	public boolean getShutterSound() { return mPrefs.getBoolean(KEY_SHUTTER_SOUND, true); }
	public boolean getPortraitMode() { return mPrefs.getBoolean(KEY_PORTRAIT_MODE, false); }
	public boolean getDefaultViewInHQ() { return mPrefs.getBoolean(KEY_HD_VIEW, false); }
	public boolean getForceUseEnglish() { return mPrefs.getBoolean(KEY_FORCE_ENGLISH, false); }
	public boolean getAdjustBrigthness() { return mPrefs.getBoolean(KEY_BRIGHTNESS, true); }
	public boolean getDeVignetting() { return mPrefs.getBoolean(KEY_DEVIGNETTING, true); }
	public boolean getLimitResolution() { return mPrefs.getBoolean(KEY_LIMIT_RESOLUTION, true); }
	public boolean getDefyHack() { return mPrefs.getBoolean(KEY_ROTATE_SWAP, false); }
	public boolean getAskedRate() { return mPrefs.getBoolean(KEY_ASKED_RATE, false); }

	public void setAskedRate(boolean asked) {
		mPrefs.edit().putBoolean(KEY_ASKED_RATE, asked).commit();
	}

	/** 0, 1 or 2: the index of the camera size the splash stored. */
	public int getPictureSize() { return (int) getFloat(KEY_PICTURE_SIZE, 0); }
	public float getHFOV() { return getFloat(KEY_HFOV, 60.0f); }
	public float getMaxBlendWindow() { return getFloat(KEY_BLEND_WINDOW, 10.0f); }
	/**
	 * Stored as text; 0 when unset, and the cast truncates, so "2.9" gives 2.
	 */
	public int getNumberOfThreads() { return (int) getFloat(KEY_THREADS, 0); }

	public void setNumberOfThreads(int numberOfThreads) {
		// Written as a string so that getFloat can read it back.
		mPrefs.edit().putString(KEY_THREADS, Integer.toString(numberOfThreads)).commit();
	}

	/**
	 * Sizes default to 640 by 480 for an index the splash has not stored.
	 */
	public int getCameraResWidth(int sizePreference) { return mPrefs.getInt(KEY_CAMERA_RES_WIDTH + sizePreference, 640); }
	public int getCameraResHeight(int sizePreference) { return mPrefs.getInt(KEY_CAMERA_RES_HEIGHT + sizePreference, 480); }

	public void setCameraResWidth(int sizePreference, int width) {
		mPrefs.edit().putInt(KEY_CAMERA_RES_WIDTH + sizePreference, width).commit();
	}

	public void setCameraResHeight(int sizePreference, int height) {
		mPrefs.edit().putInt(KEY_CAMERA_RES_HEIGHT + sizePreference, height).commit();
	}

	public int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package cannot be found, isFirstRun compares against 0.
			return 0;
		}
	}

	/** True on the first call after each new version is installed. */
	public boolean isFirstRun() {
		int versionCode = getVersionCode();
		// -1 means the app has never run. Any difference, a downgrade included, counts as a first
		// run.
		if (mPrefs.getInt(KEY_LAST_RUN_VERSION, -1) == versionCode) {
			return false;
		}
		// The version is stored before true is returned, so later calls return false until another
		// version runs.
		mPrefs.edit().putInt(KEY_LAST_RUN_VERSION, versionCode).commit();
		return true;
	}
}
