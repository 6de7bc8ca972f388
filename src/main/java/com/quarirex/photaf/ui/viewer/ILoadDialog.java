/*
 * Callbacks a host implements so the viewer can show, update and hide a load progress dialog.
 */
package com.quarirex.photaf.ui.viewer;

public interface ILoadDialog {

	public void createLoadDialog(String txt);

	public void setLoadDialogProgress(int prog);

	public void hideLoadDialog();

}
