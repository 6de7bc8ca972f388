/*
 * Declares the JNI entry points of a native panorama stitcher, whose library is loaded when the
 * class initializes, plus a bitmap rotation helper. Stitching runs either in one call over an
 * array of image paths, or step by step: start, then one add per image, then end, which either
 * writes the output or cancels. Native code reports progress through ProgressUpdate.
 */
package com.quarirex.photaf.stitching;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageStitcher {
	
	public static class HardwareInfo {
		public int numberOfCores = 1;
		public int totalMemory = 256;
		public boolean isNvidia = false;
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int angle) 
	{
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		Matrix mtx = new Matrix();
		mtx.postScale(1, 1);
		mtx.postRotate(angle);
		// Returns a new filtered bitmap; the scale of 1 leaves size unchanged, so only the
		// rotation applies, and for 90 or 270 degrees the width and height come out swapped.
		return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
	}

	public static native void stitchImagesPath(final String[] imagePath, 
			String outputFileName, int imageSize, float maxNumberOfImages, 
			boolean bRotateImageSwap, float maxBlenderWindowMB, int numberOfThreads, boolean bAdjustBrightness, boolean bDeVignetting, boolean bLimitResolution,
			ProgressUpdate callback);
	
	public static native void stitchImagesStart(boolean bRotateImageSwap, float maxBlenderWindowMb, int numberOfThreads, boolean bAdjustBrightness, boolean bDeVignetting, boolean bLimitResolution,
			ProgressUpdate callback);
	public static native void stitchImagesAddImage(final String imagePath);
	public static native void stitchImagesEnd(float maxNumberOfImages, String outputFileName, boolean bCancel);
	
	public static native void readHardwareInfo(HardwareInfo hardwareInfo);

	public interface ProgressUpdate{
	    //Called by the native code periodically:
	    public void progressCallback(int biggestProgress, int min);
	}

	static {
		System.loadLibrary("fastPhotaf");
	}
}
