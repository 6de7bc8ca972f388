/*
 * Maps a three-component vector into a screen or world frame: one of four fixed table rows per
 * frame picks which input component feeds each output axis and gives its sign. Both conversions
 * pass z through unchanged.
 */
package com.quarirex.photaf.utils;

public class AxisSwap {
	
	/**
	 * Sign multipliers applied to the chosen source components; the table rows use only 1 and -1.
	 */
	public float negateX;
	public float negateY;
	/**
	 * Indices into the input vector (0 or 1) that feed output x and y.
	 */
	public int xSrc;
	public int ySrc;
	
	public AxisSwap(float negateX, float negateY, int xSrc, int ySrc) {
		this.negateX = negateX;
		this.negateY = negateY;
		this.xSrc = xSrc;
		this.ySrc = ySrc;
	}
	
	/**
	 * The row is chosen by screenRotationIndex; indices outside 0..3 throw
	 * ArrayIndexOutOfBoundsException.
	 */
	static AxisSwap[] axisSwapScreen = new AxisSwap[4];
	static AxisSwap[] axisSwapWorld = new AxisSwap[4];
	
	static {
	    axisSwapScreen[0] = new AxisSwap(1, -1,  0, 1);
	    axisSwapScreen[1] = new AxisSwap(-1,-1,  1, 0);
	    axisSwapScreen[2] = new AxisSwap(-1, 1,  0, 1);
	    axisSwapScreen[3] = new AxisSwap(1,  1,  1, 0);

	    axisSwapWorld[0] = new AxisSwap(1, 1,  0, 1);
	    axisSwapWorld[1] = new AxisSwap(-1,1,  1, 0);
	    axisSwapWorld[2] = new AxisSwap(-1,-1, 0, 1);
	    axisSwapWorld[3] = new AxisSwap(1,-1,  1, 0);
	}
	
	/**
	 * Example with row 1: vec (a, b, c) becomes (-b, -a, c).
	 */
	static void canonicalToScreen(int screenRotationIndex, float[] vec, float[] outVec) {
	    AxisSwap as = axisSwapScreen[screenRotationIndex];
	    outVec[0] = as.negateX * vec[as.xSrc];
	    outVec[1] = as.negateY * vec[as.ySrc];
	    outVec[2] = vec[2];
	}
	
	/**
	 * Example with row 2: vec (a, b, c) becomes (-a, -b, c).
	 */
	public static void canonicalToWorld(int screenRotationIndex, float[] vec, float[] outVec) {
	    AxisSwap as = axisSwapWorld[screenRotationIndex];
	    outVec[0] = as.negateX * vec[as.xSrc];
	    outVec[1] = as.negateY * vec[as.ySrc];
	    outVec[2] = vec[2];
	}
}
