/*
 * Shows the saved panoramas in a list and lets the user view, rename, upload, share or delete them
 * through a long-press context menu. On each resume a background thread reads the saved file names
 * while a spinner dialog shows; the result is posted back through mHandler, which builds a
 * LazyAdapter and wires the list. mLoadFileNames holds the names in list order, so the row
 * position a menu event reports indexes straight into it. Dialogs are requested by id through the
 * host activity's showDialog, and onCreateDialog builds the dialog for each id from message fields
 * that must be set first. Uploads read the panorama's config file into fields, which
 * UploadPanoramaTask then sends with the chosen image.
 */
package com.quarirex.photaf.ui.actions.load;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quarirex.photaf.ui.actions.FragmentDialogInterface;
import com.quarirex.photaf.ui.actions.LazyAdapter;
import com.quarirex.photaf.ui.actions.PanoramasActivity;
import com.quarirex.photaf.ui.actions.upload.PanoramaUploader;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivity;
import com.quarirex.photaf.ui.viewer.ViewPanoramaActivityMap;
import com.quarirex.photaf.utils.PhotoStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import obg1.PhotafPro.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadPanoramaActivity extends Fragment implements FragmentDialogInterface
{
    /**
     * Item ids given to the context menu in populateAdapter and switched on in
     * onContextItemSelected, so each value must stay distinct.
     */
    static final int CONTEXTMENU_VIEW = 0;
    static final int CONTEXTMENU_RENAME = 1;
    static final int CONTEXTMENU_UPLOAD = 2;
    static final int CONTEXTMENU_POST_FACEBOOK = 3;
    static final int CONTEXTMENU_SHARE = 4;
    static final int CONTEXTMENU_DELETE = 5;
    static final int CONTEXTMENU_CANCEL = 6;

    // request code and "Action" extra used when opening a saved panorama
    private static final int RESULT_ViewSavedImage = 2;

    /**
     * Rebuilt on every population; before a new one replaces it, or when the fragment pauses, the
     * old adapter's image loader thread is stopped.
     */
    private LazyAdapter m_LazyAdapter = null;
    /**
     * Row to select again after the list is rebuilt. It starts at -1, so nothing is selected on
     * first load; viewing sets it to the opened row and deleting sets it to the row above.
     */
    private int m_LastPosition = -1;

    /**
     * Name the rename dialog starts from and compares against; while it is empty the OK button
     * does nothing.
     */
    private String m_FileNameToRename = "";

    /**
     * Adapter row whose text is replaced in place after a successful rename, so the list is not
     * reloaded.
     */
    private int m_RenamePosition;
    /**
     * Read by onCreateDialog when it builds DIALOG_LOAD, so it must be assigned before showDialog;
     * createLoadDialog and createUploadDialog keep that order for both messages.
     */
    private String m_LoadMessage = "";
    private String m_UploadMessage = "";

    /**
     * Kept so setLoadDialogProgress can reach the spinner built in onCreateDialog; both are
     * replaced each time their dialog is rebuilt.
     */
    ProgressDialog m_ProgressDialog        = null;
    ProgressDialog m_ProgressUploadDialog        = null;

    /**
     * Bound to the looper of the thread that constructs the fragment; the loader thread and
     * populateAdapter post their list work through it.
     */
    Handler mHandler = new Handler();

    /**
     * Set on the upload dialog's OK to the HD path, or to the plain stitched path when no HD file
     * exists; read later by UploadPanoramaTask on its worker thread.
     */
    private String m_UploadFilePath;

    /**
     * Dialog ids handed to showDialog and matched in onCreateDialog.
     */
    public final int DIALOG_LOAD            = 0;
    public final int DIALOG_INVALID_NAME    = 1;
    public final int DIALOG_NO_SAVED_FILES  = 2;
    public final int DIALOG_UPLOAD_ERROR    = 3;
    public final int DIALOG_UPLOAD_SUCCESS  = 4;
    public final int DIALOG_UPLOAD          = 5;

    /**
     * Host activity, set in onAttach and cleared in onDetach; the null checks in callbacks cover
     * work that finishes after detach.
     */
    PanoramasActivity mPanoramasActivity;
    ListView mListView;

    /**
     * Background thread that lists saved files; onPause joins it, so a pause waits until the
     * listing ends.
     */
    Thread mPopulateListViewThread;

    /**
     * Same order as the adapter rows, so info.position from a context menu indexes it directly.
     */
    String [] mLoadFileNames = null;
    Toast mLongPressToast = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only keeps the list view here; the list is filled later, in onResume.
        View v = inflater.inflate(R.layout.load, container, false);
        mListView = (ListView) v.findViewById (R.id.list);
        return v;
    }

    /**
     * Lists storage on the calling thread and rebuilds the adapter; used after a delete, where the
     * list must reflect the removed file.
     */
    void populateListView()
    {
        mLoadFileNames = PhotoStorage.getSavedFilesList();
        populateAdapter (mLoadFileNames);
    }

    protected void hideKeyboard ()
    {
        // Any exception, such as one from calling getActivity after detach, is only printed.
        try
        {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService (Context.INPUT_METHOD_SERVICE);
            if (getActivity().getCurrentFocus() != null)
                imm.hideSoftInputFromWindow (getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
      // Position of the long-pressed row, used as an index into mLoadFileNames.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

      int position = info.position;

      switch (item.getItemId()) {
        case CONTEXTMENU_VIEW:
        	viewPanoarama (mLoadFileNames, position);
          return true;

        case CONTEXTMENU_RENAME:
        	// Stores the row and its name so the rename dialog's listener can read them after this
        	// method returns.
        	if (position >= 0)
        	{
        		m_RenamePosition = position;
        		m_FileNameToRename = mLoadFileNames[position];
        		showRenameDialog();
        	}

          return true;

        case CONTEXTMENU_UPLOAD:

           // Asks for a caption, prefilled with the file name and selected so typing replaces it;
           // OK then looks for an image file to upload.
           if (position >= 0)
           {
              final String fileName = mLoadFileNames[position];
              AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

              alert.setTitle(getString(R.string.photaf_upload_dialog_title));

              LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              LinearLayout alertView = (LinearLayout) li.inflate(R.layout.upload_panorama, null);

              final EditText input = (EditText) alertView.findViewById(R.id.EditTextFileName);

              alert.setIcon (R.drawable.icon_upload);
              alert.setView(alertView);

              input.setText (fileName);
              input.selectAll();

              alert.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener()
              {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                    // Caption is taken when OK is pressed and later sent with the upload.
                    m_Caption = input.getText().toString();

                  	boolean fileFound = false;
                  	
            		// 1. try to get hi res image
            		m_UploadFilePath = PhotoStorage.getStitchedFilePathHd (fileName);
            		// The config file is read before the image check, so angle, coverage and geo
            		// fields are filled even when no image is found.
            		String configFilePath = PhotoStorage.getStitchedConfigFilePath (fileName);
            		
            		loadFromJsonObject (configFilePath);
            		File uploadedFile = new File (m_UploadFilePath);
            		if (!uploadedFile.exists())
            		{
                		// 2. try to get the low res image
            			m_UploadFilePath = PhotoStorage.getStitchedFilePath (fileName);
                		uploadedFile = new File (m_UploadFilePath);
                		if (uploadedFile.exists())
                			fileFound = true;
            		}
            		else
            			fileFound = true;
            		
            		// An existing file leads to a warning dialog, and only its OK starts the
            		// upload task; Cancel does nothing.
            		if (fileFound)
            		{
                    	AlertDialog.Builder warningDialogAlert = new AlertDialog.Builder (getActivity());
                    	warningDialogAlert.setIcon (android.R.drawable.ic_dialog_alert);
                    	warningDialogAlert.setTitle (getString (R.string.photaf_dialog_upload_warning_title));
                    	warningDialogAlert.setMessage (getString (R.string.photaf_dialog_upload_warning));
                    	warningDialogAlert.setPositiveButton (getString(R.string.photaf_ok), new DialogInterface.OnClickListener() 
                    	{
                    		@Override
                    		public void onClick(DialogInterface dialog, int which) 
                    		{
                    			// The nulls are unused; the task reads m_UploadFilePath, m_Caption
                    			// and the geo fields instead.
                    			new UploadPanoramaTask().execute (null, null, null);
                    		}
                    	});
                    	warningDialogAlert.setNegativeButton (getString(R.string.photaf_cancel), new DialogInterface.OnClickListener() {
                    		@Override
                    		public void onClick(DialogInterface dialog, int which) 
                    		{
                    		}
                    	});
                    	warningDialogAlert.show();            	
            		}
            		else
            		{
            			// Neither the HD nor the plain stitched file exists, so the upload error
            			// dialog is shown.
            			getActivity().showDialog(DIALOG_UPLOAD_ERROR);
            		}        	  
              }
              });

              alert.setNegativeButton(getString(R.string.photaf_cancel),new DialogInterface.OnClickListener()
              {

                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                          //Canceled.
                  }

              });
              alert.show();
           }
           else
           {
                getActivity().showDialog(DIALOG_UPLOAD_ERROR);
           }

           return true;

        case CONTEXTMENU_POST_FACEBOOK:
        	if (position >= 0)
        	{
        		String fileName = mLoadFileNames[position];
        		ViewPanoramaActivity.postToFacebookWall (getActivity(), fileName,false, "");
        	}

          return true;

        case CONTEXTMENU_SHARE:
        	if (position >= 0)
        	{
        		String fileName = mLoadFileNames[position];
        		PhotoStorage.shareImage (getActivity(), fileName);
        	}

          return true;

        case CONTEXTMENU_DELETE:
        	// Moves the later selection to the row above the deleted one, clamped at 0: deleting
        	// row 3 reselects row 2, and deleting row 0 keeps 0.
        	m_LastPosition = position - 1;
        	if (m_LastPosition < 0)
        		m_LastPosition = 0;
        	// Only asks for confirmation here; the file is removed later by a background task.
        	deleteFileName (mLoadFileNames[position]);
          return true;

        case CONTEXTMENU_CANCEL:
          return true;
      }
      return false;
    }

    /**
     * Applies the typed name only when it differs from the old one, the old name is not empty, and
     * PhotoStorage accepts the new name. An invalid name is ignored with no message, while an
     * existing folder, a failed rename or a missing adapter shows DIALOG_INVALID_NAME. On success
     * only the one adapter row is updated.
     */
    protected void showRenameDialog ()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(getString(R.string.photaf_rename_dialog_title));

        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout alertView = (LinearLayout) li.inflate(R.layout.new_panorama, null);

        final EditText input = (EditText) alertView.findViewById(R.id.EditTextFileName);

        alert.setIcon (R.drawable.icon_create);
        alert.setView(alertView);

        input.setText (m_FileNameToRename);
        input.selectAll();

        alert.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
          	public void onClick(DialogInterface dialog, int whichButton) {

          		String newName = input.getText().toString();
          		if (!newName.equals (m_FileNameToRename))
          		{
          			if (!m_FileNameToRename.equals (""))
          			{
		                if (PhotoStorage.isFilenameValid (newName))
		                {
		                    if (!PhotoStorage.folderExists (newName))
		                    {
		                        if (PhotoStorage.renameFolder (m_FileNameToRename, newName, getActivity())
		                                && m_LazyAdapter != null)
		                        {
		                            m_LazyAdapter.updateText (m_RenamePosition, newName);
		                            m_LazyAdapter.notifyDataSetChanged();
		                        } else  // failed to rename
		                            getActivity().showDialog(DIALOG_INVALID_NAME);
		                    } else      // folder already exists
		                        getActivity().showDialog(DIALOG_INVALID_NAME);
		                }
          			}
          		}
            }});

        alert.setNegativeButton(getString(R.string.photaf_cancel),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                    //Canceled.
            }});
        alert.show();
    }

    /**
     * Opens the viewer for the given row and ignores negative positions. The row is remembered in
     * m_LastPosition so the same entry is selected again when the list reloads on return.
     */
    protected void viewPanoarama (final String[] loadFileNames, int position) 
    {
		if (position >= 0) 
		{
            m_LastPosition = position;
			Intent i;
		    boolean useMapActivity = true;

			try
		    {
		    	// Throws when that class cannot be loaded on the device, which sends the panorama
		    	// to the plain viewer instead of the map one.
		    	Class.forName("com.google.android.maps.MapActivity");
		    }
		    catch( Exception e )
		    {
		    	useMapActivity = false;
		    	e.printStackTrace();
		    }

			if (useMapActivity == true)
			{
				i = new Intent (getActivity(), ViewPanoramaActivityMap.class);
			}
			else
				i = new Intent (getActivity(), ViewPanoramaActivity.class);

			// The viewer receives the file name and an "Action" extra equal to the request code
			// used below.
			Bundle bExtras = new Bundle();
			bExtras.putInt ("Action", RESULT_ViewSavedImage);
			bExtras.putString ("FileName", loadFileNames[position]);
			i.putExtras(bExtras);
			startActivityForResult (i, RESULT_ViewSavedImage);
		}
	}

    /**
     * Builds the adapter on the calling thread but posts the list wiring to mHandler. The previous
     * adapter's loader thread is stopped first so two loaders never run for one list. The
     * listeners capture loadFileNames, so a row click opens the name from this array even if
     * mLoadFileNames is later replaced.
     */
    protected void populateAdapter (final String[] loadFileNames)
    {
        if (m_LazyAdapter != null)
        {
            m_LazyAdapter.mImageLoader.stopThread();
            m_LazyAdapter = null;
        }

        // Uses the host's application context, so mPanoramasActivity must be attached when this
        // runs.
        m_LazyAdapter = new LazyAdapter (mPanoramasActivity.getApplicationContext(),loadFileNames);

        mHandler.post(new Runnable()
        {
            public void run()
            {
            	ListView listView = setAlertFilesListView (m_LazyAdapter);
            	listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            	      public void onCreateContextMenu(ContextMenu menu, View v,
            	    		  ContextMenu.ContextMenuInfo menuInfo) {
            	    	menu.setHeaderTitle(getString (R.string.photaf_context_title));
          	        	menu.add(0, CONTEXTMENU_VIEW, 0, getString (R.string.photaf_context_view));
          	        	menu.add(0, CONTEXTMENU_RENAME, 0, getString (R.string.photaf_context_rename));
          	        	menu.add(0, CONTEXTMENU_UPLOAD, 0, getString (R.string.photaf_context_upload));
          	        	menu.add(0, CONTEXTMENU_SHARE, 0, getString (R.string.photaf_context_share));
          	        	menu.add(0, CONTEXTMENU_DELETE, 0, getString (R.string.photaf_context_delete));
          	        	menu.add(0, CONTEXTMENU_CANCEL, 0, getString (R.string.photaf_context_cancel));
            	      }});

    			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    			{
    				public void onItemClick(AdapterView<?> a, View v, int i, long id)
    				{
    					viewPanoarama (loadFileNames, i);
    				}
    			});

            	// Restores the remembered row, clamped to the last one: a saved position of 7 in a
            	// 5-row list selects row 4. Position 0 is skipped because the list already starts
            	// at the top.
            	if (listView != null && m_LastPosition > 0)
            	{
            		if (m_LastPosition >= listView.getCount())
            			m_LastPosition = listView.getCount() - 1;
                	listView.setSelection (m_LastPosition);
                	
            	}
            }
        });
    }

    /**
     * Applies a 1-pixel dark grey divider and attaches the adapter to the list view from
     * onCreateView.
     */
    private ListView setAlertFilesListView (final LazyAdapter mLazyAdapter)
    {
        int divColor =  Color.DKGRAY;
        mListView.setDivider(new ColorDrawable( divColor));
        mListView.setDividerHeight(1);
        mListView.setAdapter(mLazyAdapter);

        return mListView;
    }

    /**
     * Stores the message before showDialog because onCreateDialog reads m_LoadMessage when it
     * builds the dialog; nothing is shown while detached.
     */
    public synchronized void createLoadDialog (String message)
    {
    	m_LoadMessage = message;
        Activity activity = getActivity();
        if (activity != null)
        	activity.showDialog (DIALOG_LOAD);
    }

    /**
     * Does nothing until onCreateDialog has built the load dialog.
     */
    public synchronized void setLoadDialogProgress (int progress)
    {
        if (m_ProgressDialog != null)
            m_ProgressDialog.setProgress (progress);
    }

    /**
     * removeDialog discards the managed dialog instead of hiding it, so the next showDialog runs
     * onCreateDialog again and picks up a new message.
     */
    public synchronized void hideLoadDialog ()
    {
        Activity activity = getActivity();
        if (activity != null)
            activity.removeDialog (DIALOG_LOAD);
    }

    public synchronized void createUploadDialog (String message)
    {
    	m_UploadMessage = message;
        Activity activity = getActivity();
        if (activity != null)
        	activity.showDialog (DIALOG_UPLOAD);
    }

    public synchronized void hideUploadDialog ()
    {
        Activity activity = getActivity();
        if (activity != null)
            activity.removeDialog (DIALOG_UPLOAD);
    }

    /**
     * Shows the loading dialog, lists saved files on a new thread and posts the result back
     * through mHandler. There the dialog is removed; an empty list shows DIALOG_NO_SAVED_FILES,
     * and otherwise the adapter is built and a long-press hint is shown.
     */
    void populateListViewAsynch ()
    {
        createLoadDialog (getString (R.string.photaf_loading_images));
        mPopulateListViewThread = new Thread (new Runnable() {
			
			@Override
			public void run() {
                final String [] loadFileNames = PhotoStorage.getSavedFilesList();
                // Assigned on the worker thread, before the UI work is posted.
                mLoadFileNames = loadFileNames;
                mHandler.post (new Runnable() {

					public void run() {
						
                        hideLoadDialog();
                        // The host may have detached while files were being listed, so the result
                        // is dropped when it is gone.
                        if (mPanoramasActivity != null)
                        {
	                        if (loadFileNames.length == 0)
	                        	mPanoramasActivity.showDialog (DIALOG_NO_SAVED_FILES);
	                        else
	                        {	
	                        	populateAdapter (loadFileNames);
	                        	mLongPressToast = Toast.makeText (mPanoramasActivity.getApplicationContext(), 
	                        									  getString (R.string.photaf_long_press_for_options),
	                        									  Toast.LENGTH_LONG);
	                        	mLongPressToast.show();
	                        }
                        }						
					}
				});
			}
		});
        mPopulateListViewThread.start();
    }
    
    /**
     * Reloads on each resume, so changes made while another screen was open appear in the list.
     */
    @Override
    public void onResume()
    {
    	super.onResume();
    
        populateListViewAsynch();
    }
    
    @Override
	public void onAttach(Activity activity) 
    {
		super.onAttach (activity);
		mPanoramasActivity = (PanoramasActivity) activity;
	}
    
    @Override
	public void onDetach() 
    {
		super.onDetach();
		mPanoramasActivity = null;
	}
    
    /**
     * Cancels the hint toast, waits for the listing thread to end, and stops the adapter's image
     * loader so no loader thread outlives the visible list.
     */
    @Override
    public void onPause ()
    {
    	super.onPause();
    	if (mLongPressToast != null)
    	{
    		mLongPressToast.cancel();
    		mLongPressToast = null;
    	}
    	
    	if (mPopulateListViewThread != null)
    	{
    		try {
				mPopulateListViewThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		mPopulateListViewThread = null;
    	}
    	
        if (m_LazyAdapter != null)
        {
            m_LazyAdapter.mImageLoader.stopThread();
            m_LazyAdapter = null;
        }
    }
    
    @Override
    public void onDestroy ()
    {
    	super.onDestroy();
    }
    
    /**
     * Each case builds the dialog for its id, shows it itself and returns it; any other id gives
     * null. The load and upload spinners are non-cancelable and take their text from the message
     * fields.
     */
    @Override
	public Dialog onCreateDialog(int id) 
    {
    	switch (id) 
    	{
    		case DIALOG_LOAD:
	    	{
	            m_ProgressDialog = new ProgressDialog (getActivity());
	            m_ProgressDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);

	            m_ProgressDialog.setMessage (m_LoadMessage);
	            m_ProgressDialog.setCancelable (false);
	            m_ProgressDialog.show();

	            return m_ProgressDialog;
	    	}
    		case DIALOG_INVALID_NAME:
	    	{
	            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	            builder.setTitle (getString (R.string.photaf_rename_error_dialog_title));
	            builder.setMessage (getString (R.string.photaf_rename_error_dialog));
	    	    builder.setPositiveButton (getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
	    	      public void onClick(DialogInterface dialog, int whichButton) {
	    	      }});

	    	    AlertDialog alert = builder.show();
	            return alert;
	    	}
    		case DIALOG_NO_SAVED_FILES:
	    	{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    		builder.setMessage (getString (R.string.photaf_no_saved_files))
	    		       .setCancelable (false)
	    		       .setIcon (R.drawable.icon_upload)
	    		       .setTitle (getString (R.string.photaf_dialog_no_saved_files))
	    		       .setPositiveButton (getString (R.string.photaf_yes), new DialogInterface.OnClickListener() {
	    		           // Yes hands over to the host's noSavedFiles, and No closes the host
	    		           // activity.
	    		           public void onClick(DialogInterface dialog, int id) 
	    		           {
	    		        	   if (mPanoramasActivity != null)
	    		        		   mPanoramasActivity.noSavedFiles();
	    		           }
	    		       })
	    		       .setNegativeButton (getString (R.string.photaf_no), new DialogInterface.OnClickListener() 
	    		       {
	    		           public void onClick(DialogInterface dialog, int id) 
	    		           {
	    		        	   if (mPanoramasActivity != null)
	    		        		   mPanoramasActivity.finish();
	    		           }
	    		       });
	    		AlertDialog alert = builder.show();
	    		return alert;
	    	}
    		case DIALOG_UPLOAD_ERROR:
    		{
    			AlertDialog.Builder builder = createUploadErrorDialogBuilder (getActivity());
        		AlertDialog alert = builder.show();
        		return alert;
    		}
    		case DIALOG_UPLOAD_SUCCESS:
    		{
    			AlertDialog.Builder builder = createUploadSuccessDialogBuilder (getActivity());
        		AlertDialog alert = builder.show();
        		return alert;
    		}
    		case DIALOG_UPLOAD:
    		{
                m_ProgressUploadDialog = new ProgressDialog (getActivity());
                m_ProgressUploadDialog.setProgressStyle (ProgressDialog.STYLE_SPINNER);

                m_ProgressUploadDialog.setMessage (m_UploadMessage);
                m_ProgressUploadDialog.setCancelable (false);
                m_ProgressUploadDialog.show();

	            return m_ProgressUploadDialog;
    		}
    	}
    	return null;
    }
    
    /**
     * Shows a Yes/No confirmation and returns true once it is shown; only Yes starts the deletion
     * task.
     */
    public boolean deleteFileName (final String fileName)
    {
        if (fileName == "")
            return false;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage (getString (R.string.photaf_delete_file) + ": " + fileName + "?")
               .setCancelable (false)
               .setTitle (getString (R.string.photaf_delete_file))
               .setIcon (R.drawable.icon_delete)
               .setPositiveButton (getActivity().getApplicationContext().getString (R.string.photaf_yes), new DialogInterface.OnClickListener() 
               {
                   public void onClick(DialogInterface dialog, int id) 
                   {
                     	// Declared inside the listener so it can reach the fragment's dialog
                     	// helpers. It shows the load dialog, deletes the file in the background
                     	// while reporting 0, 50 and 100 with a half-second pause, then removes the
                     	// dialog and reloads the list.
                     	class DeleteFileTask extends AsyncTask<String, Integer, Boolean>
                        {

                            @Override
                            protected Boolean doInBackground(String... fileNames) {
                                try
                                {
                                    publishProgress (0);
                                    PhotoStorage.deletePhotoFile (fileNames[0]);
                                    publishProgress (50);
                                    Thread.sleep (500);
                                    publishProgress (100);
                                }
                                catch (InterruptedException e)
                                {
                                    e.printStackTrace();
                                }

                                // Reports true even when the pause is interrupted, since the file
                                // was already deleted by then.
                                return true;
                            }
                            protected void onPreExecute()
                            {
                                super.onPreExecute();
                                createLoadDialog (getActivity().getApplicationContext().getString (R.string.photaf_deleting_images));
                            }
                            protected void onPostExecute(Boolean success)
                            {
                                super.onPostExecute (success);
                                hideLoadDialog();

                                // Run before populateListView, so an empty folder shows its dialog
                                // before the empty list is built.
                                checkIfNoSavedFiles();

                                populateListView();
                            }
                            protected void onProgressUpdate(Integer... progress)
                            {
                                super.onProgressUpdate (progress);
                                int lastProgress = progress[0];
                                setLoadDialogProgress (lastProgress);
                            }
                        }

                        new DeleteFileTask().execute (fileName);
                   }
               })
               .setNegativeButton(getActivity().getApplicationContext().getString (R.string.photaf_no), null);
        builder.create().show();

        return true;
    }

    /**
     * Re-lists storage into mLoadFileNames and, when no files remain, shows a dialog whose OK
     * closes the host activity if it is still attached.
     */
    private void checkIfNoSavedFiles()
    {
        mLoadFileNames = PhotoStorage.getSavedFilesList();
        int fileCount = mLoadFileNames.length;
        if (fileCount == 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage (getString (R.string.photaf_dialog_no_saved_files))
                   .setIcon (R.drawable.icon_delete)
                   .setCancelable(false)
                   .setTitle (getString (R.string.app_name))
                   .setPositiveButton(getString (R.string.photaf_ok),
                           new DialogInterface.OnClickListener()
                    {
                        public void onClick (DialogInterface dialog, int id)
                        {
                        	if (getActivity() != null)
                        		getActivity().finish();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Static, so it only needs a Context; returns the builder unshown so the caller decides when
     * to show it.
     */
    public static AlertDialog.Builder createUploadErrorDialogBuilder (final Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder (context);

        builder.setMessage (R.string.photaf_upload_error)
               .setCancelable (false)
               .setTitle (context.getString (R.string.photaf_upload_error_title))
               .setIcon (R.drawable.menu_load)
               .setPositiveButton ("Ok", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) 
                   {
                   }
               });
        return builder;

    }

    /**
     * Same shape as the error builder, with the success message and title.
     */
    public static AlertDialog.Builder createUploadSuccessDialogBuilder (final Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder (context);
        builder.setMessage (R.string.photaf_upload_succses)
               .setCancelable (false)
               .setTitle (context.getString (R.string.photaf_upload_succses_title))
               .setIcon (R.drawable.menu_load)
               .setPositiveButton ("Ok", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
        return builder;
        
    }

    /**
     * Filled by loadFromJsonObject and read by UploadPanoramaTask.
     */
    double m_Latitude;
    /**
     * Taken from the config file's m_Longitude key and sent only when m_HasGeoPoint is true.
     */
    double m_Longitude;
    double m_AngleTaken;
    double m_PanoramaCoverage;
    /**
     * Replaced by the upload dialog's text before any upload starts.
     */
    private String m_Caption = "testa";
    /**
     * True only after both coordinates were read from the current config file.
     */
    boolean m_HasGeoPoint = false;

    /**
     * Fills the angle, coverage and optional geo fields from the panorama's config file. Every
     * error is caught and printed. The geo flag is cleared first, so a panorama without a
     * location is uploaded without one; a missing or bad file leaves the other fields unchanged.
     */
    private void loadFromJsonObject (String fileName)   
    {
        m_HasGeoPoint = false;
		try
		{
			File file = new File (fileName);
			FileReader fc = new FileReader (file);
			BufferedReader buffreder = new BufferedReader (fc);
			// Lines are joined without separators; JSON treats line breaks between tokens only as
			// whitespace, so the parse is unaffected.
			String result = "";
			String line = buffreder.readLine();
			while (line != null)
			{
				result += line;
				line =  buffreder.readLine();
			}
			buffreder.close();

		    try 
		    {	
		    	JSONObject json = new JSONObject (result);

                // Both values pass through float before being stored, so they keep only float
                // precision.
                m_AngleTaken = (float) json.getDouble ("m_Angle");
                m_PanoramaCoverage = (float) json.getDouble ("m_PanoramaCoverage");

                // Nested so a config without coordinates still keeps its angle and coverage; if
                // only the latitude is present, m_Latitude changes but the flag stays false.
                try
                {
                	m_Latitude = json.getDouble ("m_Latitude");
                    m_Longitude = json.getDouble ("m_Longitude");

                    m_HasGeoPoint = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

		    } 
		    catch (JSONException e) 
		    {
		        e.printStackTrace();
		    }
		    catch (Exception e)
		    {
		    	e.printStackTrace(); 
		    }
		}
		catch (Exception e)
		{
			e.printStackTrace();	
		}
	}
    
	/**
	 * Uploads the file chosen in the upload dialog with its caption and optional coordinates,
	 * showing a spinner while it runs and a success or error dialog afterwards.
	 */
	private class UploadPanoramaTask extends AsyncTask<Object, Object, Object> 
	{
		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible on the main thread.
		 */
		boolean m_Uploaded = false;

		protected void onPreExecute()
		{
			super.onPreExecute();
	        createUploadDialog (getString (R.string.photaf_uploading));
		}
		
		@Override
		protected Object doInBackground(Object... params) {

			try
			{
				PanoramaUploader uploader = new PanoramaUploader();
				// Any exception from the uploader counts as a failed upload.
				m_Uploaded = uploader.uploadFile (m_UploadFilePath, m_Caption, m_HasGeoPoint, m_Longitude, m_Latitude, getActivity(), null);
			}
			catch (Exception e)
			{
				m_Uploaded = false;
			}
			return null;
		}
		@Override
		protected void onPostExecute (Object result)
		{
			super.onPostExecute (result);
	        // Removed first so the result dialog does not appear underneath the spinner.
	        hideUploadDialog();
			// Reports the outcome after the progress dialog has been removed, unless the tab was
			// left meanwhile.
			if (getActivity() == null)
				return;
			if (m_Uploaded)
				getActivity().showDialog (DIALOG_UPLOAD_SUCCESS);
			else
				getActivity().showDialog (DIALOG_UPLOAD_ERROR);
		}
		
	}

	/**
	 * Empty, so a reused dialog is shown as it was built; the load and upload spinners are removed
	 * after use and always rebuilt.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
	}
}
