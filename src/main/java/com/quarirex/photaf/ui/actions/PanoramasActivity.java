/*
 * Hosts two tabs, local saved panoramas and a web gallery, as fragments swapped into one container
 * by two selectable buttons. A tab index stops the shown fragment from being rebuilt when its own
 * button is pressed again. The activity's legacy dialog callbacks are forwarded to whichever
 * fragment is current through FragmentDialogInterface. The local tab is shown on creation.
 */
package com.quarirex.photaf.ui.actions;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.quarirex.photaf.ui.actions.load.LoadPanoramaActivity;
import com.quarirex.photaf.ui.actions.webgallery.LoadPhotoWebActivity;

import obg1.PhotafPro.R;

public class PanoramasActivity extends FragmentActivity
{

	Button mButtonLocal;
	Button mButtonWeb;
	/**
	 * 0 means the local tab, 1 the web tab; -1 means nothing is shown yet, so the first selection
	 * always commits a fragment.
	 */
	int mCurrentFragmetIndex = -1;
	FragmentDialogInterface mCurrentFragment;

	public PanoramasActivity()
	{

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.panoramas);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		final FragmentManager fragmentManager = getSupportFragmentManager();
		
		mButtonLocal = (Button)findViewById(R.id.buttonLocal);
		mButtonWeb = (Button)findViewById(R.id.buttonWeb);

		mButtonLocal.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mButtonLocal.setSelected(true);
				mButtonWeb.setSelected(false);
				selectFragmentLocal(fragmentManager);
			}
		});
		
		mButtonWeb.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mButtonLocal.setSelected(false);
				mButtonWeb.setSelected(true);
				selectFragmentWeb(fragmentManager);
			}
		});
		
		mButtonLocal.setSelected(true);
		mButtonWeb.setSelected(false);
		selectFragmentLocal(fragmentManager);
	}

	protected void selectFragmentLocal(FragmentManager fragmentManager)
	{
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// When the local tab is already current, the transaction is left uncommitted and nothing
		// changes.
		if (mCurrentFragmetIndex != 0)
		{
			mCurrentFragmetIndex = 0;
			LoadPanoramaActivity fragment = new LoadPanoramaActivity();

			transaction.replace(R.id.fragment_container, fragment);
			transaction.commit();
			mCurrentFragment = fragment;
		}
	}

	protected void selectFragmentWeb(FragmentManager fragmentManager)
	{
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (mCurrentFragmetIndex != 1)
		{
			mCurrentFragmetIndex = 1;
			LoadPhotoWebActivity fragment = new LoadPhotoWebActivity();

			transaction.replace(R.id.fragment_container, fragment);
			transaction.commit();
			mCurrentFragment = fragment;
		}
	}
	
    /**
     * The current fragment gets the first chance to build the dialog; a null from it falls back to
     * the default implementation.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	if (mCurrentFragment != null)
    	{
    		Dialog dialog = mCurrentFragment.onCreateDialog(id);
    		if (dialog == null)
    		{
    			return super.onCreateDialog(id);
    		}
    		else
    		{
    			return dialog;
    		}
    	}
        return super.onCreateDialog(id);
    }
    
    /**
     * When a fragment is present it alone prepares the dialog and the superclass is not called.
     */
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
    	if (mCurrentFragment != null)
    	{
    		mCurrentFragment.onPrepareDialog(id, dialog);
    	}
    	else
    	{
    		super.onPrepareDialog(id, dialog);
    	}
    }

	/**
	 * Switches to the web tab with the same button state and fragment swap as pressing the web
	 * button.
	 */
	public void noSavedFiles()
	{
		final FragmentManager fragmentManager = getSupportFragmentManager();
		
		mButtonLocal.setSelected(false);
		mButtonWeb.setSelected(true);
		selectFragmentWeb(fragmentManager);
	}
}
