/*
 * Turns accelerometer and magnetometer readings into azimuth, pitch and roll in degrees. Each
 * reading goes into a seven-slot ring buffer per axis. The buffer average is then blended into a
 * running value with weight 0.1. Only magnetometer events set the ready flag, so a new orientation
 * is computed on each magnetometer event, while accelerometer events just refresh the smoothed
 * acceleration. Callers register with start(), unregister with stop(), and read results through
 * GetOrientation() or the update callback.
 */
package com.quarirex.photaf.ui.viewer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationSensorFilter implements SensorEventListener
{

	public interface OrientationUpdate
	{
		public void onOrientationUpdate();
	}

	/**
	 * SensorManager accepts 4x4 matrices here, so every matrix is 16 floats.
	 */
	private static final int MATRIX_SIZE = 16;
	/**
	 * Ring buffer length. Slots start at zero, so early averages are pulled low: after one reading
	 * of 7.0 the average is 1.0.
	 */
	private static final int NUM_OF_SAMPLES = 7;
	/**
	 * Rotation and inclination outputs of getRotationMatrix; the inclination matrix is filled but
	 * not read.
	 */
	private float[] mRotation = new float[MATRIX_SIZE];
	private float[] mIndication = new float[MATRIX_SIZE];
	private SensorManager mSensorManager;
	/*
	 * Set when new magnetometer data has arrived since the last time a
	 * rotation matrix was generated
	 */
	private boolean mIsReady = false;
	/**
	 * Smoothed values start at zero, so the first outputs are heavily damped toward zero.
	 */
	private float[] mMags = new float[3];
	private float[] mAccels = new float[3];
	/**
	 * Scratch space for the ring-buffer averages, reused on every event.
	 */
	private float[] mMagsTmp = new float[3];
	private float[] mAccelsTmp = new float[3];
	/**
	 * Rotation matrix after remapping, the input to getOrientation.
	 */
	private float[] mRotationMatrix = new float[MATRIX_SIZE];
	private float[] mOrientationValues = new float[3];

	/**
	 * Per-axis ring buffers for x, y and z, written at nextMagsPos and nextAccelsPos.
	 */
	private float[] m_Mags1 = new float[NUM_OF_SAMPLES];
	private float[] m_Mags2 = new float[NUM_OF_SAMPLES];
	private float[] m_Mags3 = new float[NUM_OF_SAMPLES];
	private float[] m_Accels1 = new float[NUM_OF_SAMPLES];
	private float[] m_Accels2 = new float[NUM_OF_SAMPLES];
	private float[] m_Accels3 = new float[NUM_OF_SAMPLES];

	/**
	 * Index of the slot the next reading overwrites, always kept in 0..NUM_OF_SAMPLES-1.
	 */
	private int nextMagsPos = 0;
	private int nextAccelsPos = 0;

	public OrientationSensorFilter(Context context)
	{
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mMags[0] = mMags[1] = mMags[2] = 0.0f;
		mAccels[0] = mAccels[1] = mAccels[2] = 0.0f;
	}

	/**
	 * getOrientation() returns a float[] representing the average of the
	 * azimuth, pitch, roll in that order
	 * 
	 * @return A float[] representing the azimuth, pitch, roll in that order
	 * */
	public float[] GetOrientation()
	{
		// Returns the same array instance that each update overwrites in place, so copy it to keep
		// a snapshot.
		return mOrientationValues;
	}

	public void start()
	{
		// Both sensors are registered at the fastest rate; all events arrive in onSensorChanged
		// and are split by sensor type.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
	}

	public void stop()
	{
		mSensorManager.unregisterListener(this);
	}

	/**
	 * Invoked after each new orientation is stored; null means no notification.
	 */
	private OrientationUpdate m_OrientationUpdateCallback = null;

	public void setOrientationUpdateCallback(OrientationUpdate a_OrientationUpdateCallback)
	{
		m_OrientationUpdateCallback = a_OrientationUpdateCallback;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		switch (event.sensor.getType())
		{
			case Sensor.TYPE_MAGNETIC_FIELD:
				this.m_Mags1[this.nextMagsPos] = event.values[0];
				this.m_Mags2[this.nextMagsPos] = event.values[1];
				this.m_Mags3[this.nextMagsPos] = event.values[2];
				// Advance and wrap so the oldest of the seven readings is replaced next.
				this.nextMagsPos++;
				if (this.nextMagsPos >= NUM_OF_SAMPLES)
					this.nextMagsPos = 0;

				// Sums are rebuilt from all seven slots each time rather than kept as a running
				// total.
				this.mMagsTmp[0] = this.mMagsTmp[1] = this.mMagsTmp[2] = 0.0f;
				for (int i = 0; i < NUM_OF_SAMPLES; i++)
				{
					this.mMagsTmp[0] += this.m_Mags1[i];
					this.mMagsTmp[1] += this.m_Mags2[i];
					this.mMagsTmp[2] += this.m_Mags3[i];
				}

				this.mMagsTmp[0] /= NUM_OF_SAMPLES;
				this.mMagsTmp[1] /= NUM_OF_SAMPLES;
				this.mMagsTmp[2] /= NUM_OF_SAMPLES;

				// Low-pass step: new = 0.9 * old + 0.1 * average. For example, old 0 and average
				// 50 give 5.
				this.mMags[0] = this.mMags[0] * 0.9f + (1.0f - 0.9f) * this.mMagsTmp[0];
				this.mMags[1] = this.mMags[1] * 0.9f + (1.0f - 0.9f) * this.mMagsTmp[1];
				this.mMags[2] = this.mMags[2] * 0.9f + (1.0f - 0.9f) * this.mMagsTmp[2];

				mIsReady = true;
				break;
			case Sensor.TYPE_ACCELEROMETER:
				this.m_Accels1[this.nextAccelsPos] = event.values[0];
				this.m_Accels2[this.nextAccelsPos] = event.values[1];
				this.m_Accels3[this.nextAccelsPos] = event.values[2];
				this.nextAccelsPos++;
				if (this.nextAccelsPos >= NUM_OF_SAMPLES)
					this.nextAccelsPos = 0;

				this.mAccelsTmp[0] = this.mAccelsTmp[1] = this.mAccelsTmp[2] = 0.0f;
				for (int i = 0; i < NUM_OF_SAMPLES; i++)
				{
					this.mAccelsTmp[0] += this.m_Accels1[i];
					this.mAccelsTmp[1] += this.m_Accels2[i];
					this.mAccelsTmp[2] += this.m_Accels3[i];
				}

				this.mAccelsTmp[0] /= NUM_OF_SAMPLES;
				this.mAccelsTmp[1] /= NUM_OF_SAMPLES;
				this.mAccelsTmp[2] /= NUM_OF_SAMPLES;

				this.mAccels[0] = this.mAccels[0] * 0.9f + (1.0f - 0.9f) * this.mAccelsTmp[0];
				this.mAccels[1] = this.mAccels[1] * 0.9f + (1.0f - 0.9f) * this.mAccelsTmp[1];
				this.mAccels[2] = this.mAccels[2] * 0.9f + (1.0f - 0.9f) * this.mAccelsTmp[2];
				break;
			default:
				break;
		}

		// The flag is set only in the magnetometer branch and cleared here, so this block runs
		// once per magnetometer event.
		if (mIsReady)
		{
			mIsReady = false;
			// Calculate rotation matrix
			SensorManager.getRotationMatrix(mRotation, mIndication, mAccels, mMags);
			// Remaps so the device's Z axis stands in for world Y, which suits a device held
			// upright.
			SensorManager.remapCoordinateSystem(mRotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, mRotationMatrix);
			// getOrientation fills azimuth, pitch and roll in radians, converted to degrees below.
			SensorManager.getOrientation(mRotationMatrix, mOrientationValues);

			mOrientationValues[0] = (float) Math.toDegrees(mOrientationValues[0]);
			mOrientationValues[1] = (float) Math.toDegrees(mOrientationValues[1]);
			mOrientationValues[2] = (float) Math.toDegrees(mOrientationValues[2]);

			if (m_OrientationUpdateCallback != null)
				m_OrientationUpdateCallback.onOrientationUpdate();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
