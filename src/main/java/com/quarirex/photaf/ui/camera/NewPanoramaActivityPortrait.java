package com.quarirex.photaf.ui.camera;

/**
 * The capture screen held upright; the manifest fixes it to portrait and CameraPreview turns the
 * shots upright.
 */
public class NewPanoramaActivityPortrait extends NewPanoramaActivity {
}
