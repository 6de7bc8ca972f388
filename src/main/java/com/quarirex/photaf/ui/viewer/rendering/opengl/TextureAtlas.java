/*
 * Packs equally sized tiles into a square grid on one bitmap and keeps that bitmap as a single
 * OpenGL texture. The constructor sizes the grid, and loadTextures creates the GL texture and
 * uploads the whole bitmap. The tile-filling updateTexture overloads then draw each tile into the
 * bitmap and upload only that region as a sub-image. getTextureCoords gives each tile's normalized
 * offset and scale within the texture. The tile-filling updates need the texture storage that
 * loadTextures allocates.
 */
package com.quarirex.photaf.ui.viewer.rendering.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLUtils;

import com.quarirex.photaf.utils.Debug;

import javax.microedition.khronos.opengles.GL10;

public class TextureAtlas {

	private int m_BigWidth = 0;
	private int m_BigHeight = 0;
	private int m_Width = 0;
	private int m_Height = 0;
	private int m_NumberOfTextures = 0;
	private int m_Size = 0;
	private int m_TextureId = -1;
	private Bitmap m_TexturesBitmap = null;

	public TextureAtlas(int i_Width, int i_Height, int i_NumberOfTextures) {
		m_NumberOfTextures = i_NumberOfTextures;
		m_Width = i_Width;
		m_Height = i_Height;
		// The grid is m_Size by m_Size, the smallest square that holds every tile. For example, 5
		// tiles of 100x60 give m_Size 3, so the atlas is 512x256 (300 and 180 rounded up).
		m_Size = (int) Math.ceil(Math.sqrt(m_NumberOfTextures));
		// Each side is rounded up to a power of two, which GL ES 1.x textures generally require.
		m_BigWidth = findClosestPowerOfTwo(m_Size * m_Width);
		m_BigHeight = findClosestPowerOfTwo(m_Size * m_Height);
	}

	/**
	 * The bitmap is created blank on first use. After purgeBitmap, the next call creates a new
	 * blank bitmap, so earlier tiles are gone.
	 */
	private Bitmap getTexturesBitmap() {
		if (m_TexturesBitmap == null) {
			m_TexturesBitmap = Bitmap.createBitmap(m_BigWidth, m_BigHeight, Bitmap.Config.ARGB_8888);
		}

		return m_TexturesBitmap;
	}

	public void purgeBitmap() {
		if (m_TexturesBitmap != null) {
			Debug.d("purgeBitmap..");
			m_TexturesBitmap.recycle();
			m_TexturesBitmap = null;
		}
	}

	/**
	 * Any earlier texture id is deleted first, so repeated calls keep only one texture. The full
	 * bitmap is uploaded with texImage2D, which allocates the storage that later texSubImage2D
	 * calls write into.
	 */
	public void loadTextures(GL10 gl) {
		
		int[] textures = new int[1];
		
		if (m_TextureId != -1) {
			textures[0] = m_TextureId;
			gl.glDeleteTextures(textures.length, textures, 0);
			m_TextureId = -1;
		}

		// /////////////////////////////////////////////////////////
		// Create a new texture.
		gl.glGenTextures(textures.length, textures, 0);
		m_TextureId = textures[0];

		// /////////////////////////////////////////////////////////
		// Set up filtering of texels onto pixels. This tells OpenGL
		// how to treat a texture when drawing it onto poly faces.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, m_TextureId);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		// /////////////////////////////////////////////////////////

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, getTexturesBitmap(), 0);
	}

	public void bindTexture(GL10 gl) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, m_TextureId);
	}

	public Bitmap getBitmap() {
		return getTexturesBitmap();
	}

	public void updateTexture(GL10 gl) {
		bindTexture(gl);
		// This re-uploads the whole bitmap into the texture that is already allocated.
		GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, getTexturesBitmap());
	}

	public boolean updateTexture(GL10 gl, Bitmap i_Bitmap, int i_TextureNumber) {

		// /////////////////////
		// Check to see we are not beyond the bounds of our little atlas
		if (i_TextureNumber >= m_NumberOfTextures) {
			return false;
		}

		// /////////////////////
		// Check to see that we are not trying to save a texture of
		// the wrong size.
		if (i_Bitmap.getWidth() != m_Width || i_Bitmap.getHeight() != m_Height) {
			return false;
		}

		// Tiles fill the grid row by row. With m_Size 3, tile 4 is in row 1, column 1, at pixel
		// (100, 60) for 100x60 tiles.
		int y_Index = i_TextureNumber / m_Size;
		int x_Index = i_TextureNumber - (m_Size * y_Index);

		int x = x_Index * m_Width;
		int y = y_Index * m_Height;

		bindTexture(gl);

		Bitmap texturesBitmap = getTexturesBitmap();
		Canvas canvas = new Canvas(texturesBitmap);
		// The tile is also kept in the bitmap, so a later loadTextures or full updateTexture still
		// carries it.
		canvas.drawBitmap(i_Bitmap, x, y, null);

		GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, x, y, i_Bitmap);

		return true;
	}

	public boolean updateTexture(GL10 gl, Context context, int i_ImageResource, int i_TextureNumber) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), i_ImageResource);

		// A false result means the slot is out of range or the size does not match, and nothing is
		// drawn.
		boolean result = updateTexture(gl, bitmap, i_TextureNumber);

		// Recycling here since we are finished with this bitmap.
		// The atlas keeps its own copy.
		bitmap.recycle();

		return result;
	}

	public TextureCoords getTextureCoords(int i_TextureNumber) {

		// Check to see we are not beyond the bounds of our little atlas
		if (i_TextureNumber >= m_NumberOfTextures) {
			return null;
		}

		int y_Index = i_TextureNumber / m_Size;
		int x_Index = i_TextureNumber - (m_Size * y_Index);

		int x = x_Index * m_Width;
		int y = y_Index * m_Height;

		TextureCoords result = new TextureCoords();

		// Offsets and scales are fractions of the padded atlas size, not of the filled grid area.
		result.xOffset = x / (double) m_BigWidth;
		result.yOffset = y / (double) m_BigHeight;
		result.xScale = m_Width / (double) m_BigWidth;
		result.yScale = m_Height / (double) m_BigHeight;
		// This is half a texel of inset at each tile edge. For a tile width of 100, minU is 0.005
		// and maxU is 0.995.
		result.minU = 1.0 / (2 * m_Width);
		result.maxU = 1.0 - result.minU;
		result.minV = 1.0 / (2 * m_Height);
		result.maxV = 1.0 - result.minV;

		return result;
	}

	public void unloadTextures(GL10 gl) {

		int[] textures = new int[1];

		if (m_TextureId != -1) {
			textures[0] = m_TextureId;
			gl.glDeleteTextures(textures.length, textures, 0);
			m_TextureId = -1;
		}
	}

	/**
	 * Returns the smallest power of two at or above n. Any n of 1 or less gives 1.
	 */
	private static int findClosestPowerOfTwo(int n) {
		int result = 1;

		while (result < n) {
			result *= 2;
		}

		return result;
	}
}
