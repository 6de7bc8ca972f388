/*
 * Loads a shader's source text from the APK assets in one call, reading it in 4 KB chunks and
 * decoding it as UTF-8.
 */
package com.quarirex.photaf.ui.viewer.rendering;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GLES2ShaderUtil {
	/**
	 * Reads a shader source from the app's assets.
	 */
	public static String readShaderSource(Context context, String assetName) {
		try (InputStream in = context.getAssets().open(assetName)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// read returns -1 at the end of the stream; the loop also stops on 0.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			// A failure to open or read becomes an unchecked exception that names the asset, so a
			// missing shader stops the caller.
			throw new RuntimeException("ERROR: Could not read shader " + assetName, e);
		}
	}
}
