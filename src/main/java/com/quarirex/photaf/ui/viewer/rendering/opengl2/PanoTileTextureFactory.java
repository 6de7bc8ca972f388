package com.quarirex.photaf.ui.viewer.rendering.opengl2;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

/**
 * Factory for creation of PanoTileTexture objects from a bitmap.
 */
public class PanoTileTextureFactory {
	private static final boolean DEBUG_FLAG = true;
	private static final String TAG = "PanoTileTextureFactory";
	
	protected static final float ENTIRE_CIRCLE = 360.0f;
	protected static final int MAX_GLES_TEXTURE_DIM = 2048;
	protected static final int ONE_MEGABYTE = 1 << 20;
	
	private static class TilePaintParameters {
		public int tileWidth = -1;
		public int tileHeight = -1;
		public int viewWidth = -1;
		public int numTiles = -1;
		
		public boolean needOneMoreTex = false;
		
		@Override
		public String toString() {
			return "tile = [" + tileWidth + ", " + tileHeight + "],"+
						" view = " + viewWidth + ", numTiles = " + numTiles +
						", needOneMoreTex = " + needOneMoreTex;
		}
	}
	
	public static class Result {
		public boolean success = false;
		public PanoTileTexture[] tiles = null;
		public float[] ratios = new float[2];
		public Rect tileSize = null;
	}
	
	/**
	 * Compute how much the original pano must be downsampled to fit in the safe-zone in
	 * term of memory consumption.
	 * @param panoWidth The width of the panorama in pixels.
	 * @param panoHeight The heigth of the panorama in pixels.
	 * @param viewAspectRatio The aspect ratio of the view window the pano will be displayed on.
	 * @param memMegabytes The MB safe upper bound in terms of the memory that can be allocated.
	 * @return Returns the factor (1, 2, 4, ...) by which the pano dimensions should be divided;
	 * 		   1 means no downsampling is required.
	 */
	public static int computeDownsamplingRate(int panoWidth, int panoHeight, float viewAspectRatio,
											  int memMegabytes) {
		int ds = 0;
		int w = panoWidth;
		int h = panoHeight;
		int memBytes = Integer.MAX_VALUE;
		// ds is advanced after each measurement, so the returned value is the divisor for the size
		// that fit. A pano that fits at full size returns 1; one that first fits at half size
		// returns 2.
		while(memBytes > (memMegabytes * ONE_MEGABYTE)) {
			TilePaintParameters params = computePaintParameters(w, h, viewAspectRatio);
			memBytes = w * h + 
					   (params.numTiles * params.tileWidth * params.tileHeight);
			// The total covers the source pano plus all tile bitmaps, at 4 bytes per pixel each.
			memBytes *= 4;	// Factor in the size of a pixel in bytes!
			
			// numTiles is negative when the view width exceeds the max texture width, which makes
			// the stripe size negative. Halving again shrinks the view width.
			if(params.numTiles < 0) {
				memBytes = Integer.MAX_VALUE;	// This is a special case, so we just want to force the loop.
			}
			// Handle overflow by checking the running vars.
			if( (w * h < 0) ||
				(params.numTiles * params.tileWidth * params.tileHeight < 0) ||
				(memBytes < 0) )
			{
				memBytes = Integer.MAX_VALUE;
			}
			ds = (ds == 0) ? 1 : (ds * 2);
			w /= 2;
			h /= 2;
		}
		return ds;	
	}
	
	/**
	 * The main method of this static factory. Will create an array of tiles that correctly represent the panorama bitmap.
	 * 
	 * @param panoramaBitmap The panoramic bitmap.
	 * @param viewAspectRatio The aspect ratio of the view.
	 * @param fillCPUSide Keeps the painted bitmaps of the tiles after they are uploaded to OpenGL.
	 * 			When false, each tile's bitmap is purged right after upload.
	 */
	public static Result createTiles(Bitmap panoramaBitmap, float viewAspectRatio, boolean fillCPUSide) {
		System.gc();
		int panoWidth = panoramaBitmap.getWidth();
		int panoHeight = panoramaBitmap.getHeight();
		
		TilePaintParameters params = computePaintParameters(panoWidth, panoHeight, viewAspectRatio);
		
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		
		int viewX = 0;
		PanoTileTexture[] texs = new PanoTileTexture[params.numTiles];
		
		for(int i=0; i < params.numTiles; i++) {
			texs[i] = new PanoTileTexture(params.tileWidth, params.tileHeight);
			
			if(DEBUG_FLAG) Log.d(TAG, "Painting tile "+i);
			PanoTileTextureFactory.paintTile(texs[i], panoramaBitmap, viewX, paint);
			
			// Upload to OpenGL, then drop the bitmap unless the CPU side copy is wanted.
			texs[i].loadTextures();
			if(fillCPUSide == false) {
				// Once purged, a later loadTextures would allocate and upload a blank bitmap.
				texs[i].purgeBitmap();
			}
			
			/* Advance 'viewX' for the next tile. The minus thing is for adding a bit
			 * of scene overlap. Since the texture is a power of 2 the pano is generally much smaller.
			 * We are trying to make the minimum amount of padding possible.
			 * We have exactly one texture whose width is not as its original size. We don't want to
			 * paint beyond the end of the pano...
			 */
			int stripeWidth;
			if(params.needOneMoreTex && (i == params.numTiles-1)) {
				stripeWidth = panoWidth - viewX;
			} else {
				stripeWidth = params.tileWidth - params.viewWidth;
			}
			
			// For angular span, the viewX is the angle we starts at relative to the canvas.
			texs[i].setAngularSpan(	(ENTIRE_CIRCLE * (float)viewX) / panoWidth,
									(ENTIRE_CIRCLE * (float)(viewX + stripeWidth)) / panoWidth
								);
			viewX += stripeWidth;
			
			if(DEBUG_FLAG) Log.d(TAG, "SPAN: ["+texs[i].getLeftAngle()+", "+((ENTIRE_CIRCLE * (float)viewX) / panoWidth)+"]");
			System.gc();
		}
		
		float[] ratios = new float[2];
		// The pano aspect ratio should be the multiplication of the view aspect ratio with the ratio
		// between a tile's width and its height. 
		ratios[0] = (((float)panoHeight / (float)params.tileWidth) * viewAspectRatio);
		// Fraction of the texture height that holds image rows, e.g. 1000/1024.
		ratios[1] = (float)panoHeight / (float)params.tileHeight;
		if(DEBUG_FLAG) Log.d(TAG, "ratios = ["+ratios[0]+", "+ratios[1]+"]");
		
		Result result = new Result();
		result.tiles = texs;
		result.ratios= ratios;
		result.success = true;
		result.tileSize = new Rect(0, 0, params.tileWidth, params.tileHeight);
		return result;
	}
	
	/**
	 * Compute the parameters that define how bitmap.width and bitmap.height will be broken into
	 * tiles. This logic is used by the createTiles method as well as for computing memory footprint.
	 */
	private static TilePaintParameters computePaintParameters(int panoWidth, int panoHeight, float viewAspectRatio) {
		TilePaintParameters params = new TilePaintParameters();
		
		// Choose the border between texture stripes.
		// Start by assuming that the best texture is one where the height is 2-exponent.
		params.tileHeight = (int) Math.pow(2, Math.ceil(Math.log(panoHeight) / Math.log(2)));
		params.tileWidth = MAX_GLES_TEXTURE_DIM;
		
		params.viewWidth = (int)((float)panoHeight * viewAspectRatio);
		// Each tile repeats viewWidth pixels of the next one, so any view starting within a tile's
		// stripe fits inside that tile. E.g. height 1000 at aspect 1.5 gives viewWidth 1500 and a
		// 548 px stripe; a 5000 px pano then needs ceil(9.12) = 10 tiles.
		final int STRIPE_SIZE = params.tileWidth - params.viewWidth;
		params.numTiles = (int)Math.ceil( (float)panoWidth / (float)STRIPE_SIZE );
		
		// If the width doesn't divide evenly by the stripe size, the last tile gets a shorter stripe.
		params.needOneMoreTex = (panoWidth % STRIPE_SIZE) > 0;
		
		if(DEBUG_FLAG) {
			Log.d(TAG, "pano = " + "[" + panoWidth + ", " + panoHeight + "],"
					+ " viewAspectRatio = " + viewAspectRatio + ","
					+ " params = {" + params + "}");
		}
		
		return params;
	}
	
	private static void paintTile(PanoTileTexture tex, Bitmap panoramaBitmap, int viewX, Paint paint) {
		Rect texRect = tex.getTextureRect();
		final int TEX_WIDTH = texRect.right;
		final int TEX_HEIGHT = texRect.bottom;
		final int PANO_WIDTH = panoramaBitmap.getWidth();
		final int PANO_HEIGHT = panoramaBitmap.getHeight();
		
		int texX = 0;
		// A tile takes two paint passes when its source range crosses the pano end;
		// PanoTileTexture requires those passes to be adjacent.
		while(texX < TEX_WIDTH) {
			int paintWidth = TEX_WIDTH - texX;
			final int STRIPE_WIDTH;
			
			// Past the pano's right end the source wraps to x=0 (see the modulo below), so the
			// overlap of the last tiles is filled from the pano start.
			if((viewX + paintWidth) < PANO_WIDTH) {
				// Everything's normal so we can just paint to the end of the texture.
				STRIPE_WIDTH = paintWidth;
			} else {
				// Check if we need to paint across the texture's border.
				if((TEX_WIDTH - texX) > (PANO_WIDTH - viewX)) {
					// Crap - we're reaching the end of the entire panorama. Just paint until the end.
					STRIPE_WIDTH = PANO_WIDTH - viewX;
				} else {
					STRIPE_WIDTH = TEX_WIDTH - texX;
				}
			}
			
			// The pano is painted unscaled; its height stays the pano height inside the taller texture.
			Rect drxBitmap = new Rect(viewX, 0, viewX+STRIPE_WIDTH, PANO_HEIGHT);
			Rect drxTex    = new Rect(texX, 0, texX+STRIPE_WIDTH, PANO_HEIGHT);
			
			if(DEBUG_FLAG) {
				Log.d(TAG, 	"Painting: " +
						drxBitmap.toString() + " to " + drxTex.toString());
			}
			
			// Paint this tile portion.
			tex.paintPanorama(panoramaBitmap, drxBitmap, drxTex, paint);
			
			texX += STRIPE_WIDTH;
			viewX = (viewX + STRIPE_WIDTH) % PANO_WIDTH;	// Handle reaching the end of the pano
		}
		
		// Make sure that we're not putting too much pressure on the java memory heap.
		System.gc();
	}
}
