/*
 * Builds the settings screen from its XML and wires the export and clear items to a FilesTask.
 * Each click starts a new task. The task shows a cancelable progress dialog titled with the item,
 * runs the PhotoStorage job off the main thread with the task itself passed in, and dismisses the
 * dialog when the job returns.
 */
package com.quarirex.photaf.ui.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.quarirex.photaf.utils.PhotoStorage;

import obg1.PhotafPro.R;

/**
 * The settings screen. Its keys are the ones PhotafSettings reads; the export and clear items run
 * PhotoStorage's file jobs in a task the user can cancel.
 */
public class Preferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		runOnClick("export", true);
		runOnClick("clear", false);
	}

	private void runOnClick(String key, final boolean export) {
		// findPreference returns null for a key that is missing from the XML, so both keys must
		// exist there.
		findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				new FilesTask(export, preference.getTitle()).execute();
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	class FilesTask extends AsyncTask<String, Integer, Boolean> {
		final boolean mExport;
		final ProgressDialog mProgressDialog = new ProgressDialog(Preferences.this);

		FilesTask(boolean export, CharSequence message) {
			mExport = export;
			mProgressDialog.setMessage(message);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// cancel(false) only flags the task, and the running job gets the task to
					// check. AsyncTask then calls onCancelled in place of onPostExecute; the
					// dialog is already closed by the user's cancel.
					cancel(false);
				}
			});
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if (mExport) {
				PhotoStorage.exportFilesToGallery(this, getApplicationContext());
			} else {
				PhotoStorage.clearAllPartialFiles(this);
			}
			// The result is always true and is not read.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mProgressDialog.dismiss();
		}
	}
}
