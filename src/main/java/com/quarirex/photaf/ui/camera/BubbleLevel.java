/*
 * Draws a spirit-level bar with a bubble that slides according to accelerometer tilt, along the
 * width or, when the first styleable attribute is true, along the height. Tilt comes in through
 * onSensorChanged as a percentage of gravity, stored in mValue, and onDraw turns it into a bubble
 * offset. Beyond 15% either way the bar is drawn with its warning image instead. The source
 * bitmaps are decoded once in init, rotated for vertical use, and rescaled to the view size in
 * onSizeChanged, which must run before onDraw can draw them. The listener is registered in init
 * and on attach and removed on detach or by unregisterSensorEvents.
 */
package com.quarirex.photaf.ui.camera;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

import com.quarirex.photaf.stitching.ImageStitcher;
import com.quarirex.photaf.ui.viewer.OrientationUtil;
import com.quarirex.photaf.utils.AxisSwap;

import obg1.PhotafPro.R;

public class BubbleLevel extends View implements SensorEventListener {
	private Bitmap mBubble = null;
	private Bitmap mBubbleLevelBad = null;
	private Bitmap mBubbleLevel = null;
	private Bitmap mBubbleResized = null;
	private Bitmap mBubbleLevelBadResized = null;
	private Bitmap mBubbleLevelResized = null;
	/**
	 * True when tilt is beyond ±15% of gravity; selects the warning bar image in onDraw.
	 */
	private boolean mIsBad = false;
	private boolean mIsVertical = false;
	private OrientationUtil mOrientationUtil = null;
	private SensorManager mSensorManager = null;
	/**
	 * Tilt as a percentage of gravity along the measured axis; 100 corresponds to a full g on that
	 * axis.
	 */
	private float mValue = 0;

	public BubbleLevel(Context context) {
		super(context);
		init(null, context);
	}

	public BubbleLevel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, context);
	}

	public BubbleLevel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, context);
	}

	private void init(AttributeSet attrs, Context context) {

		mOrientationUtil = new OrientationUtil(context);

		// Load attributes
		if (attrs != null) {
			final TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.com_quarirex_photaf_ui_camera_BubbleLevel);

			// Attribute index 0 of the styleable set is read as the vertical flag; without attrs
			// the level stays horizontal.
			mIsVertical = a.getBoolean(0, false);
			a.recycle();
		}

		Resources r = getContext().getApplicationContext().getResources();

		mBubble = BitmapFactory.decodeResource(r, R.drawable.bubble);
		mBubbleLevelBad = BitmapFactory.decodeResource(r, R.drawable.bubble_level_bad);
		mBubbleLevel = BitmapFactory.decodeResource(r, R.drawable.bubble_level);

		// Vertical mode turns all three images a quarter turn, so the width/height ratios in
		// onSizeChanged are taken from the rotated bitmaps.
		if (mIsVertical) {
			mBubble = ImageStitcher.rotateBitmap(mBubble, 90);
			mBubbleLevelBad = ImageStitcher.rotateBitmap(mBubbleLevelBad, 90);
			mBubbleLevel = ImageStitcher.rotateBitmap(mBubbleLevel, 90);
		}

		mSensorManager = mOrientationUtil.getSensorManager();
		// Registration happens here as well as in onAttachedToWindow, which first unregisters to
		// avoid receiving events twice.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	public void unregisterSensorEvents() {
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The bubble keeps the same proportion of the view as it has of the bar image; for a
		// bubble a quarter of the bar's width, a 400 px wide view gives a 100 px wide bubble.
		float levelToBubbleRatio = (float) mBubble.getHeight() / mBubbleLevel.getHeight();
		float wToBubbleRatio = (float) mBubble.getWidth() / mBubbleLevel.getWidth();
		int bubbleWidth = (int) (wToBubbleRatio * w);
		int bubbleHeight = (int) (levelToBubbleRatio * h);

		// Bitmap.createScaledBitmap rejects zero or negative sizes, so every scaled dimension is
		// floored at 1 px, including when the view is laid out empty.
		if (bubbleWidth <= 0)
			bubbleWidth = 1;
		if (bubbleHeight <= 0)
			bubbleHeight = 1;

		mBubbleResized = Bitmap.createScaledBitmap(mBubble, bubbleWidth, bubbleHeight, true);
		if (w <= 0)
			w = 1;
		if (h <= 0)
			h = 1;

		mBubbleLevelResized = Bitmap.createScaledBitmap(mBubbleLevel, w, h, true);
		mBubbleLevelBadResized = Bitmap.createScaledBitmap(mBubbleLevelBad, w, h, true);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mSensorManager.unregisterListener(this);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Unregistering first means the registration made in init, or an earlier attach, is not
		// doubled.
		mSensorManager.unregisterListener(this);
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The bar fills the view from its top-left corner, and the bubble is drawn over it.
		if (mIsBad)
			canvas.drawBitmap(mBubbleLevelBadResized, 0, 0, null);
		else
			canvas.drawBitmap(mBubbleLevelResized, 0, 0, null);

		int width = getWidth();
		int height = getHeight();
		// Start position centres the bubble; a tilt of zero leaves it there.
		int startLeft = (width - mBubbleResized.getWidth()) / 2;
		int startTop = (height - mBubbleResized.getHeight()) / 2;

		int currentLeft = startLeft;
		int currentTop = startTop;

		if (mIsVertical) {
			// Offset is half the view size times mValue/100, so a full g moves the bubble half the
			// height; with a 400 px height and mValue 20 it moves 40 px, then it is clamped to
			// stay inside the view.
			currentTop = (int) (startTop + (double) (height * mValue) / 100 / 2.0);
			if (currentTop < 0)
				currentTop = 0;
			else if (currentTop > height - mBubbleResized.getHeight())
				currentTop = height - mBubbleResized.getHeight();
		} else {
			// Same mapping along the width; mValue -50 on a 400 px view moves the bubble 100 px
			// left of centre before clamping.
			currentLeft = (int) (startLeft + (double) (width * mValue) / 100 / 2.0);
			if (currentLeft < 0)
				currentLeft = 0;
			else if (currentLeft > width - mBubbleResized.getWidth())
				currentLeft = width - mBubbleResized.getWidth();
		}

		canvas.drawBitmap(mBubbleResized, currentLeft, currentTop, null);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int chosenWidth = chooseDimension(widthMode, widthSize);
		int chosenHeight = chooseDimension(heightMode, heightSize);

		setMeasuredDimension(chosenWidth, chosenHeight);
	}

	/**
	 * AT_MOST and EXACTLY both use the offered size; only UNSPECIFIED falls back to the 300 px
	 * preferred size.
	 */
	private int chooseDimension(int mode, int size) {
		if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
			return size;
		} else {
			return getPreferredSize();
		}
	}

	/**
	 * Scratch copy of the raw readings, reused across events so no array is allocated per sample.
	 */
	float[] mTmp = new float[3];

	@Override
	public void onSensorChanged(SensorEvent event) {

		{
			// The raw values are copied out first because the axis conversion writes its result
			// back into event.values.
			mTmp[0] = event.values[0];
			mTmp[1] = event.values[1];
			mTmp[2] = event.values[2];
			AxisSwap.canonicalToWorld(mOrientationUtil.getRotation(), mTmp, event.values);
		}
		
		// Vertical mode uses the negated z reading and horizontal mode the x reading, each divided
		// by standard gravity and scaled to percent.
		if(mIsVertical)
			mValue = event.values[2] * -100 / SensorManager.GRAVITY_EARTH;
		else
			mValue = event.values[0] * 100 / SensorManager.GRAVITY_EARTH;

		// Strictly beyond 15 in either direction counts as bad; for example 1.96 m/s² on x gives
		// about 20 and shows the warning bar.
		mIsBad = (mValue < -15 || mValue > 15);
		invalidate();
	}

	/**
	 * Fallback size used by chooseDimension when the parent imposes no limit.
	 */
	private int getPreferredSize() {
		return 300;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
