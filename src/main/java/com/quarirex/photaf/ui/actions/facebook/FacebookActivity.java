package com.quarirex.photaf.ui.actions.facebook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quarirex.photaf.utils.PhotoStorage;

import java.io.File;

/**
 * Hands a post to the Facebook app: the stitched JPEG of a local panorama, or the gallery link
 * and caption of a web one. Started by ViewPanoramaActivity.postToFacebookWall.
 */
public class FacebookActivity extends Activity {
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String filename = extras.getString("filename");
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(FACEBOOK_PACKAGE);
		if (extras.getBoolean("webView")) {
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, extras.getString("caption"));
			intent.putExtra(Intent.EXTRA_TEXT, "https://www.photaf.com/index.php?PanoramaId=" + filename);
		} else {
			File file = new File(PhotoStorage.getStitchedFilePathHd(filename));
			if (!file.exists()) {
				file = new File(PhotoStorage.getStitchedFilePath(filename));
			}
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		}
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finish();
	}
}
