package com.quarirex.photaf;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's GL texture memory: keeps a copy of each bitmap uploaded as a texture.
 */
@Implements(GLUtils.class)
public class DeviceGL {
	public static final List<Bitmap> TEXTURES = new ArrayList<>();

	@Implementation
	protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
		synchronized (TEXTURES) {
			TEXTURES.add(bitmap.copy(Bitmap.Config.ARGB_8888, false));
		}
	}

	public static List<Bitmap> textures() {
		synchronized (TEXTURES) {
			return new ArrayList<>(TEXTURES);
		}
	}
}
