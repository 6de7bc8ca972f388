package com.quarirex.photaf.ui.stitching;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The stitching screen's tip text, faded in and out through its alpha.
 */
public class AlphaTextView extends TextView {
	public AlphaTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
