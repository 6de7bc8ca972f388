/*
 * Callbacks a renderer uses to switch to OpenGL ES 2, drive a progress indicator and report each
 * file's load result.
 */
package com.quarirex.photaf.ui.viewer;

public interface IPhotoView {

	void setGL2();

	void showProgressBar(String msg);

	void hideProgressBar();

	void afterErrorLoadMessage(String filePath);

	void afterLoadMessage(String filePath);
}
