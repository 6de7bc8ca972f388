package com.quarirex.photaf.ui.actions;

import android.app.Dialog;

/**
 * Lets PanoramasActivity hand its managed dialogs to the fragment shown in it.
 */
public interface FragmentDialogInterface
{
	/**
	 * Returns null when the id is not one of the fragment's own dialogs.
	 */
	public Dialog onCreateDialog(int id);

	public void onPrepareDialog(int id, Dialog dialog);
}
