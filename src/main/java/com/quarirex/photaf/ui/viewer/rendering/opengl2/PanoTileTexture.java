package com.quarirex.photaf.ui.viewer.rendering.opengl2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.quarirex.photaf.utils.Debug;

import java.nio.IntBuffer;

/**
 * A GL texture for one angular slice of the panorama, painted CPU side in left-to-right passes and
 * then uploaded.
 */
public class PanoTileTexture {
	private static final String TAG = "PanoTileTexture";
	private static final boolean DEBUG_GL = true;
	
	// Special value used for initializing to undefined/invalid texture value. 
	protected static final int GLES_NOT_A_TEXTURE_ID = 0;
	
	// Texture dimensions. The best texture dimensions are (2^n, 2^m). The content is the actual
	// painted texture. The contentWidth is always <= to textureWidth.
	protected Rect m_TextureSize = null;
	protected Rect m_ContentSize = null;
	protected int m_TextureId = GLES_NOT_A_TEXTURE_ID;
	
	// Bitmap representing the texture.
	protected Bitmap m_TexturesBitmap = null;
	
	// The angular span of the texture in the panorama
	protected float m_LeftAngle = 0;
	protected float m_RightAngle = 0;
	
	private boolean m_Painted = false;

	public PanoTileTexture(int width, int height) {
		m_TextureSize = new Rect(0, 0, width, height);
		m_ContentSize = new Rect(0, 0, 0, -1); // Nothing painted yet: right is 0 and bottom is -1 until the first pass.
	}

	/**
	 * Set the angular span of this tile in the panoramic universe ([0, 360] degrees).
	 */
	public void setAngularSpan(float leftAngle, float rightAngle) {
		m_LeftAngle  = leftAngle;
		m_RightAngle = rightAngle;
	}

	/**
	 * Get the left angle of this tile's span in the panoramic universe ([0, 360] degrees).
	 */
	public float getLeftAngle() {
		return m_LeftAngle;
	}
	
	/**
	 * Get a value indicating wether this tile is in the span of viewxAngle.
	 */
	public boolean isWithinAngularSpan(float viewxAngle) {
		while(viewxAngle < 0) {
			viewxAngle += 360.0f;
		}
		while(viewxAngle >= 360) {
			viewxAngle -= 360.0f;
		}
		
		// Left edge inclusive, right edge exclusive, so adjacent tiles sharing a boundary angle
		// never both match.
		return (viewxAngle >= m_LeftAngle && viewxAngle < m_RightAngle);
	}
	
	public Rect getContentRect() {
		return new Rect(m_ContentSize);
	}
	public Rect getTextureRect() {
		return new Rect(m_TextureSize);
	}
	
	public boolean hasBeenPainted() {
		return m_Painted;
	}
	
	/**
	 * Passes must be contiguous. Each pass starts at the x where the previous one ended (the first
	 * at 0), and after the first pass each must end at the same bottom. Painted becomes true only
	 * once a pass reaches the texture's right edge.
	 */
	public void paintPanorama(Bitmap panoBmp, Rect rSrc, Rect rDst, Paint paint) throws IllegalStateException {
		System.gc();
		if((m_ContentSize.bottom != -1) && (rDst.bottom != m_ContentSize.bottom)) {
			throw new IllegalStateException("Misalignment in painting passes on a tile");
		}
		if(rDst.left != m_ContentSize.right) {
			throw new IllegalStateException("Gap between painting passes on a tile");
		}
		
		Canvas c = new Canvas(getTexturesBitmap());
		c.drawBitmap(panoBmp, rSrc, rDst, paint);
		
		m_ContentSize.right = rDst.right;
		m_ContentSize.bottom = rDst.bottom;
		if(rDst.right == m_TextureSize.right) {
			m_Painted = true;
		}
		System.gc();
	}
	
	protected Bitmap getTexturesBitmap() {
		if(m_TexturesBitmap == null) {
			// Allocated lazily at full texture size with 4 bytes per pixel, so a 2048x1024 tile
			// takes 8 MB.
			m_TexturesBitmap = Bitmap.createBitmap(m_TextureSize.right, m_TextureSize.bottom, Bitmap.Config.ARGB_8888);
		}
		return m_TexturesBitmap;
	}
	
	public Bitmap getBitmap() {
		return getTexturesBitmap();
	}
	
	public void purgeBitmap() {
		if(m_TexturesBitmap != null) {
			Debug.d("purgeBitmap..");
			m_TexturesBitmap.recycle();
			m_TexturesBitmap = null;
		}	
		// The content rect is emptied with the bitmap, so a further paint pass starts again at 0.
		m_Painted = false;
		m_ContentSize.set(0, 0, 0, -1);
	}
	
	public void loadTextures() {
		// Gen or re-gen the texture name.
		IntBuffer intBuffer = IntBuffer.allocate(2);
		// Deleting the old name first keeps a reload from leaking a GL texture.
		if(m_TextureId != GLES_NOT_A_TEXTURE_ID) {
			intBuffer.put(0, m_TextureId);
			GLES20.glDeleteTextures(1, intBuffer);
			if(DEBUG_GL) checkGlError("glDeleteTextures");
			m_TextureId = GLES_NOT_A_TEXTURE_ID;
		}
		GLES20.glGenTextures(1, intBuffer);
		if(DEBUG_GL) checkGlError("glGenTextures");
		m_TextureId = intBuffer.get(0);
		
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureId);
		if(DEBUG_GL) checkGlError("glBindTexture");
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		if(DEBUG_GL) checkGlError("glTexParameteri GL_TEXTURE_MAG_FILTER");
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		if(DEBUG_GL) checkGlError("glTexParameteri GL_TEXTURE_MIN_FILTER");
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
		if(DEBUG_GL) checkGlError("glTexParameteri GL_TEXTURE_WRAP_S");
		GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		if(DEBUG_GL) checkGlError("glTexParameteri GL_TEXTURE_WRAP_T");
		
		// Finally, load tex bitmap into the tex.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, getTexturesBitmap(), 0);
		if(DEBUG_GL) checkGlError("GLUtils.texImage2D");
	}
	
	public void bindTexture() throws RuntimeException {
		// Requires loadTextures to have run since the last unloadTextures.
		if(m_TextureId == GLES_NOT_A_TEXTURE_ID) {
			throw new RuntimeException("Binding null GLES texture");
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_TextureId);
		if(DEBUG_GL) checkGlError("glBindTexture");
	}
	
	public void unloadTextures() {
		IntBuffer intBuffer = IntBuffer.allocate(2);
		if(m_TextureId != GLES_NOT_A_TEXTURE_ID) {
			intBuffer.put(0, m_TextureId);
			GLES20.glDeleteTextures(1, intBuffer);
			if(DEBUG_GL) checkGlError("glDeleteTextures");
			m_TextureId = GLES_NOT_A_TEXTURE_ID;
		}
	}
	


    // Throws RuntimeException if there's an OpenGL error.
    protected void checkGlError(String glOperation) throws RuntimeException {
        int error;
        // Throws on the first queued error; any further queued GL errors stay for the next check.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
        	String msg = "GLES error at " + glOperation + ":\t" + error;
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }
    }

}
