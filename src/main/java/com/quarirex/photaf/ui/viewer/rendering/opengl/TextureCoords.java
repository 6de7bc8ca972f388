/*
 * Holds one atlas tile's normalized offset, scale and half-texel inset limits, as filled by
 * getTextureCoords.
 */
package com.quarirex.photaf.ui.viewer.rendering.opengl;

public class TextureCoords {

	public double xOffset = 0, yOffset = 0;// i_x/m_BigWidth, i_y/m_BigHeight
	public double xScale = 0, yScale = 0;// i_Width/m_BigWidth, i_Height/m_BigHeight
	
	public double minU = 0, maxU = 1;// 1/(2*Width)
	public double minV = 0, maxV = 1;// 1/(2*Height)
}
