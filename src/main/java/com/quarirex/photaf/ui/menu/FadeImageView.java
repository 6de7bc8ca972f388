/*
 * Keeps a FadeImageDrawable the size of the view. Each size change stops the old drawable and
 * builds a new one, and the new one starts at once if start was called earlier.
 */
package com.quarirex.photaf.ui.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The menu background: a FadeImageDrawable the size of the view, cycling while started.
 */
public class FadeImageView extends ImageView {
	private FadeImageDrawable mDrawable;
	/**
	 * Remembers start across size changes, because start can come before the first layout, while
	 * there is no drawable yet.
	 */
	private boolean mStarted = false;

	public FadeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mDrawable != null) {
			mDrawable.stop();
		}
		mDrawable = new FadeImageDrawable(getContext(), w, h);
		setImageDrawable(mDrawable);
		if (mStarted) {
			mDrawable.start();
		}
	}

	public void start() {
		mStarted = true;
		if (mDrawable != null) {
			mDrawable.start();
		}
	}

	public void stop() {
		mStarted = false;
		if (mDrawable != null) {
			mDrawable.stop();
		}
	}
}
