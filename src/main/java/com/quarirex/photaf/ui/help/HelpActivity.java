/*
 * Shows the help string, parsed as HTML, in a padded text view inside a scroll view built in code,
 * with no layout resource.
 */
package com.quarirex.photaf.ui.help;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import obg1.PhotafPro.R;

/**
 * Shows the app's help text.
 */
public class HelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setPadding(20, 20, 20, 20);
		// Html.fromHtml turns the string's markup into styled text.
		text.setText(Html.fromHtml(getString(R.string.photaf_help)));
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(text);
		setContentView(scrollView);
	}
}
