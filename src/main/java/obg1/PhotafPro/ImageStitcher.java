/*
 * Declares a native stitching call that takes image paths, an output path and a progress callback,
 * plus a bitmap rotation helper; the static block loads the native library when the class is first
 * used.
 */
package obg1.PhotafPro;

import android.graphics.Bitmap;
import android.graphics.Matrix;

// Wrapper for native library
public class ImageStitcher {

	static { System.loadLibrary("fastPhotaf"); }
	
	public interface ProgressUpdate { 
	    public void progressCallback(int progress, int max );
	}
	
    public static native void stitchImagesPath(String[] fullPaths, String outputPath, String tmpPath, final int imagesWide, 
    		final int imagesHigh, final int xGap, final float xScaling, final float yScaling, final boolean autoHeight, final float noiseSpatial, 
    		int numThreads, ProgressUpdate callback);
    
    // Rotate bitmap
    public static Bitmap rotateBitmap(Bitmap bmp, int angleDeg){
		Matrix matrix = new Matrix();
        matrix.postScale(1, 1);
        matrix.postRotate(angleDeg);
        // With filtering on, createBitmap sizes the result to the rotated bounds, so turning a
        // 400x300 bitmap by 90 degrees yields 300x400.
        return Bitmap.createBitmap(bmp, 0 , 0 , bmp.getWidth() , bmp.getHeight() , matrix , true);
    }
}
