/*
 * A mutable integer x, y pair with package-visible fields and no logic.
 */
package com.quarirex.photaf.ui.viewer;

public class Point
{
	int x, y;

	public Point()
	{

	}
}
