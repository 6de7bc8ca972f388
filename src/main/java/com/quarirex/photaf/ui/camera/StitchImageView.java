/*
 * Overlay that guides capturing successive photos for stitching by compass heading. It draws the
 * last photo in the left half of the view and a frame marking where the next shot should go,
 * placed by how far the current heading is from a target heading and coloured green when the
 * overlap falls inside the allowed band, otherwise red. Heading is derived from accelerometer and
 * magnetometer readings in onSensorChanged. Callers must call onBeforePictureTaken at capture time
 * and onAfterPictureTaken afterwards, because the new target heading is computed in the first and
 * only committed in the second. Until a first target exists, only a blue half-width frame is
 * drawn.
 */
package com.quarirex.photaf.ui.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;

import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.viewer.OrientationUtil;
import com.quarirex.photaf.utils.AxisSwap;

public class StitchImageView extends View implements SensorEventListener {
    private static final int MATRIX_SIZE = 16;
    
    private Bitmap          mLastBitmap            = null;
    private float           mDistanceFromTarget    = 0.0f;

    private SensorManager   mSensorManager         = null;

    /**
     * Horizontal field of view of one photo in degrees; it converts angular distance to pixels and
     * sets the spacing between targets.
     */
    private float           mPhotoHorizontalFOV    = 60.0f;

    /**
     * Overlap band as fractions of the field of view: with 60° the next shot is allowed when the
     * heading is 12° to 24° short of the target.
     */
    public float            mMinOverlapPercentage  = 0.2f;
    public float            mMaxOverlapPercentage  = 0.4f;
    /**
     * Result of the last overlap check; picks the green or red frame colour in onDraw.
     */
    private boolean         mCanTakePicture        = false;
    
    private OrientationUtil mOrientationUtil = null;

    private float[]         mRotation      = new float[MATRIX_SIZE];
    private float[]         mIndication    = new float[MATRIX_SIZE];
    /**
     * Set by each magnetometer event; the orientation is recomputed only when it is set, so
     * accelerometer events alone reuse the previous heading.
     */
    private boolean         mIsReady       = false;

    private float[]         mMags          = new float[3];
    private float[]         mAccels        = new float[3];
    private float[]         mRotationMatrix = new float[MATRIX_SIZE];
    private float[]         mOrientationValues = new float[3];

    /**
     * Heading in degrees in [0, 360), updated on every sensor event.
     */
    private float           mCurrentAngle = -1.0f;
    /**
     * Heading at which the next photo is due; -1 until the first onAfterPictureTaken, which
     * suppresses the target frame and the overlap check.
     */
    private float           mTargetAngle = -1.0f;
    /**
     * Target computed at capture time and held until onAfterPictureTaken commits it.
     */
    private float           mTempTargetAngle = -1.0f;

    float[] mTmp = new float[3];
    
    public StitchImageView(Context context, AttributeSet attrs) {
       super(context, attrs);

       mOrientationUtil = new OrientationUtil(context);
       mSensorManager = mOrientationUtil.getSensorManager();

       loadSettings(context);
    }

    private void loadSettings(Context context) {
       try {
          // The settings are built from the context cast to Activity; if that or reading the value
          // fails, the exception is printed and the 60° default remains.
          final PhotafSettings settings = new PhotafSettings((Activity) context);
          mPhotoHorizontalFOV = settings.getHFOV();
          invalidate();
       } catch (Exception e) {
          e.printStackTrace();
       }
    }

    public void updatePhotoHorizontalFOV(float photoHorizontalFOV)
    {
       mPhotoHorizontalFOV = photoHorizontalFOV;
       invalidate();
    }
    
    /**
     * Both sensors must be registered, because the rotation matrix needs the gravity and magnetic
     * readings together.
     */
    private void startListeningToSensors() {
       mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
             SensorManager.SENSOR_DELAY_GAME);
       mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
             SensorManager.SENSOR_DELAY_GAME);
    }

    private void stopListeningToSensors() {
       if (mSensorManager != null)
          mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
       super.onDetachedFromWindow();
       stopListeningToSensors();
    }

    @Override
    protected void onAttachedToWindow() {
       super.onAttachedToWindow();
       startListeningToSensors();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
       super.onSizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
       int measuredWidth = getWidth();
       int measuredHeight = getHeight();

       Paint p = new Paint();
       p.setStyle(Paint.Style.FILL);
       p.setColor(Color.TRANSPARENT);

       canvas.drawRect(new Rect(0, 0, measuredWidth, measuredHeight), p);
       
       // The photo and target frame are drawn only once both a photo and a committed target exist.
       if (mLastBitmap != null && mTargetAngle >= 0) {
          int destWidth = measuredWidth / 2;
          float ratio = (float) mLastBitmap.getWidth() / mLastBitmap.getHeight();
          
          // Fits the photo into the left half while keeping its aspect ratio: on an 800×400 view a
          // 4:3 photo keeps width 400 and gets height 300.
          if (((float)destWidth / measuredHeight) > ratio)
             destWidth = (int) ((float)measuredHeight * ratio);
          else
             measuredHeight = (int) ((float)destWidth / ratio);

          canvas.drawBitmap(mLastBitmap, null, new Rect(0, 0, destWidth, measuredHeight), null);
          drawPhotoBorder(canvas, 0, 0, destWidth, measuredHeight, Color.BLUE);

          // The frame is one photo width right of the photo at zero distance and slides left by
          // destWidth per field of view; with 60°, destWidth 400 and distance -18 it starts at
          // 280, overlapping the photo by 120 px (30%).
          int rectLeft = (int) ((mDistanceFromTarget * destWidth) / mPhotoHorizontalFOV) + destWidth;
          int rectWidth = destWidth;
          
          if (mCanTakePicture)
             drawPhotoBorder(canvas, rectLeft, 0, rectWidth, measuredHeight, Color.GREEN);
          else
             drawPhotoBorder(canvas, rectLeft, 0, rectWidth, measuredHeight, Color.RED);
       }
       else {
          drawPhotoBorder(canvas, 0, 0, measuredWidth/2, measuredHeight, Color.BLUE);
       }
    }

    /**
     * Width and height are sizes, not edges; the rectangle is inset 2 px, half of the 4 px stroke,
     * so the stroke stays inside the given area.
     */
    private void drawPhotoBorder(Canvas canvas, int x, int y, int width, int height, int color) {
       Paint p = new Paint();
       p.setStyle(Paint.Style.STROKE);
       p.setColor(color);
       p.setStrokeWidth(4);

       int edgeDistance = 2;
       canvas.drawRect(new Rect(edgeDistance + x, edgeDistance, width - edgeDistance + x, height - edgeDistance), p);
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

    private int chooseDimension(int mode, int size) {
       if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
          return size;
       } else {
          return getPreferredSize();
       }
    }

    public void setImageBitmap(Bitmap bitmap) {
       mLastBitmap = bitmap;
       this.invalidate();
    }

    /**
     * Next target is one field of view ahead of the current heading, wrapped into [0, 360): 330°
     * with 60° gives 30°.
     */
    public void onBeforePictureTaken()
    {
       mTempTargetAngle = mCurrentAngle + mPhotoHorizontalFOV;
       if(mTempTargetAngle >= 360.0f)
          mTempTargetAngle -= 360.0f;
       
       invalidate();
    }
    
    /**
     * Commits the target computed in onBeforePictureTaken, which must have run first or the target
     * stays at -1.
     */
    public void onAfterPictureTaken()
    {
       mTargetAngle = mTempTargetAngle;
       invalidate();
    }

    public void onSensorChanged(SensorEvent event) {
       {
          mTmp[0] = event.values[0];
          mTmp[1] = event.values[1];
          mTmp[2] = event.values[2];
          AxisSwap.canonicalToWorld(mOrientationUtil.getRotation(), mTmp, event.values);
       }

       // Events from both sensors pass through the same axis conversion and then update only their
       // own reading.
       switch (event.sensor.getType()) {
       
       case Sensor.TYPE_MAGNETIC_FIELD:
          mMags[0] = event.values[0];
          mMags[1] = event.values[1];
          mMags[2] = event.values[2];
          mIsReady = true;
          break;

       case Sensor.TYPE_ACCELEROMETER:
          mAccels[0] = event.values[0];
          mAccels[1] = event.values[1];
          mAccels[2] = event.values[2];
          break;
       }
       
       if (mIsReady) {
          mIsReady = false;
          // Uses the latest accelerometer sample, which is still all zeros if none has arrived
          // yet.
          SensorManager.getRotationMatrix(mRotation, mIndication, mAccels, mMags);
          
          // Rotate the first 3 X 3 values of R matrix to get correct coordinate
          SensorManager.remapCoordinateSystem(mRotation, SensorManager.AXIS_Y, SensorManager.AXIS_Z, mRotationMatrix);

          // Compute azimuth, pitch and roll
          SensorManager.getOrientation(mRotationMatrix, mOrientationValues);
          mOrientationValues[0] = (float) Math.toDegrees(mOrientationValues[0]);
          mOrientationValues[1] = (float) Math.toDegrees(mOrientationValues[1]);
          mOrientationValues[2] = (float) Math.toDegrees(mOrientationValues[2]);
       }
       
       // Azimuth is in degrees from -180 to 180; before any magnetometer event it is still 0.
       float angle = mOrientationValues[0];

       // Folds the azimuth into [0, 360) so it compares directly with the target heading.
       if (angle < 0) {
          angle += 360;
       }
       if (angle >= 360) {
          angle -= 360;
       }
       
       mCurrentAngle = angle;
       
       if (mCurrentAngle >= 0 && mTargetAngle >= 0) {
          mDistanceFromTarget = mCurrentAngle - mTargetAngle;

          // A gap larger than 360 minus two fields of view is treated as a wrap across north; with
          // 60° that limit is 240°.
          float spacer = 360.0f - (2.0f * mPhotoHorizontalFOV);
          // With target 350° and current 10° the raw -340 becomes 20; with target 10° and current
          // 350° the raw 340 becomes -20.
          if (Math.abs(mDistanceFromTarget) > spacer) {
             if (mTargetAngle > spacer) {
                // cross-compass situation
                mDistanceFromTarget = (mCurrentAngle + 360.0f) - mTargetAngle;
             }
             else if (mCurrentAngle > spacer) {
                // cross-compass situation
                mDistanceFromTarget = mCurrentAngle - (mTargetAngle + 360.0f);
             }
          }
          
          // Only headings short of the target qualify, and the band check uses the unclamped
          // distance.
          if (mDistanceFromTarget < 0) {
             if (mDistanceFromTarget <= -(mPhotoHorizontalFOV * mMinOverlapPercentage) && 
                 mDistanceFromTarget >= -(mPhotoHorizontalFOV * mMaxOverlapPercentage)) {
                mCanTakePicture = true;
             }
             else {
                mCanTakePicture = false;
             }
          }
          else {
             mCanTakePicture = false;
          }
          
          // Distance is clamped to between -2 and +1 fields of view (-120° to 60° at 60°) so the
          // frame stays near the view when far off target.
          if (mDistanceFromTarget > mPhotoHorizontalFOV) {
             mDistanceFromTarget = mPhotoHorizontalFOV;
          }
          else if (mDistanceFromTarget < (-mPhotoHorizontalFOV * 2.0f)) {
             mDistanceFromTarget = (-mPhotoHorizontalFOV * 2.0f);
          }
       
          invalidate();
       }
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
