/*
 * Runs the app's main menu: it wires five buttons to start screens, shows managed dialogs by
 * integer id and launches panorama capture once the needed runtime permissions are granted. A tap
 * on New runs the permission check, then builds a unique, timestamped folder name and starts the
 * portrait or landscape capture activity for a result. Button clickability is shared state: each
 * navigation turns the buttons off, and onResume or a dialog's buttons turn them back on. Dialogs
 * go through showDialog, so onCreateDialog builds each id once and onPrepareDialog refreshes it on
 * each later showing.
 */
package com.quarirex.photaf.ui.menu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarirex.photaf.stitching.StitchingService;
import com.quarirex.photaf.ui.actions.PanoramasActivity;
import com.quarirex.photaf.ui.camera.NewPanoramaActivity;
import com.quarirex.photaf.ui.camera.NewPanoramaActivityPortrait;
import com.quarirex.photaf.ui.help.HelpActivity;
import com.quarirex.photaf.ui.settings.PhotafSettings;
import com.quarirex.photaf.ui.settings.Preferences;
import com.quarirex.photaf.utils.PhotoStorage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import obg1.PhotafPro.R;

public class MainMenuActivity extends Activity {
	// request codes
	public static final String actionCode = "Action"; 

	/**
	 * Of these request codes, only activityCodeNew is passed to startActivityForResult here, so it
	 * is the one that leads to onActivityResult.
	 */
	public static final int activityCodeNew = 1;
	public static final int activityCodeLoad = 2; 
	public static final int activityCodeLoadFromWeb = 3; 
	public static final int activityCodeHelp = 4; 
	
	/**
	 * These must match the cases in onRequestPermissionsResult, which re-runs the permission chain
	 * when one of them is granted.
	 */
	public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 10;
	public static final int MY_PERMISSIONS_REQUEST_CAMERA = 11;
	public static final int MY_PERMISSIONS_REQUEST_GPS = 12;

	Button mButtonNew;
	Button mButtonLoad;

	ImageButton mButtonViewHelp;
	ImageButton mButtonSettings;
	ImageButton mButtonAbout;
	
	FadeImageView mFadeImageView;
	
	/**
	 * Created lazily in onCreate; the rate prompt, geotagging and portrait-mode checks read it
	 * afterwards, so they rely on onCreate having run.
	 */
	PhotafSettings mSettings = null;
	/**
	 * Rolls the one-in-five chance of asking for a rating in onActivityResult.
	 */
	Random mRandom = new Random();

	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The flag is set before the dialog is shown, so the rating prompt appears at most once.
		// nextInt(5) returns 0 to 4, so each return from capture has a 1 in 5 chance of showing
		// it.
		if (mSettings.getAskedRate() == false){
			int i = mRandom.nextInt(5);
			if (i == 0){
				mSettings.setAskedRate(true);
		    	showDialog(DIALOG_ASK_RATE);
			}
		}
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mSettings == null) {
			mSettings = new PhotafSettings(this);
		}
		
		setContentView(R.layout.menu);
		
		mFadeImageView = (FadeImageView) findViewById(R.id.FadeImageView);
		init();
	}

	/**
	 * Blocks repeated taps while another screen or dialog is starting; every path that disables
	 * the buttons needs a matching path that enables them again.
	 */
	private void setButtonsClickable(final boolean value) {
		mButtonNew.setClickable(value);
		mButtonLoad.setClickable(value);
		mButtonViewHelp.setClickable(value);
		mButtonSettings.setClickable(value);
		mButtonAbout.setClickable(value);
	}

	private void init() {
		mButtonNew = (Button) findViewById(R.id.ButtonNew);
		mButtonLoad = (Button) findViewById(R.id.ButtonLoad);
		
		mButtonViewHelp = (ImageButton) findViewById(R.id.ButtonViewHelp);
		mButtonSettings = (ImageButton) findViewById(R.id.ButtonSettings);
		mButtonAbout = (ImageButton) findViewById(R.id.ButtonViewAbout);

		// New does not disable the buttons itself; createNewPanorama does that, and only once all
		// permissions are in place.
		mButtonNew.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(final View v) {
				createNewPanoramaWithPermissionCheck();
			}
		});
		
		mButtonLoad.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(final View v) {
				setButtonsClickable(false);
	    		Intent intent = new Intent(MainMenuActivity.this, PanoramasActivity.class);
	    		MainMenuActivity.this.startActivity(intent);
			}
		});
		
		mButtonViewHelp.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(final View v) {
				setButtonsClickable(false);
				Intent helpIntent=new Intent(MainMenuActivity.this, HelpActivity.class);
				MainMenuActivity.this.startActivity(helpIntent);
			}
		});
		
		mButtonAbout.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(final View v) {
				setButtonsClickable(false);
		    	showDialog(DIALOG_ABOUT);
			}
		});
		
		mButtonSettings.setOnClickListener(new View.OnClickListener() {
			@Override
            public void onClick(final View v) {
				setButtonsClickable(false);
				Intent helpIntent=new Intent(MainMenuActivity.this, Preferences.class);
				MainMenuActivity.this.startActivity(helpIntent);	
			}
		});
		
		// A separate settings instance is used just for the first-run check.
		PhotafSettings photafSettings = new PhotafSettings(this);
		if (photafSettings.isFirstRun()) {
			showDialog(DIALOG_FIRST_RUN);
		} 
	}

	/**
	 * Asks for one permission per pass, in this order: storage, then camera, then fine location if
	 * geotagging is on. Each grant comes back through onRequestPermissionsResult, which calls this
	 * method again, so the capture starts only after every needed permission is held. Below API 23
	 * permissions are granted at install, so capture starts at once.
	 */
	private void createNewPanoramaWithPermissionCheck() {
		if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

			} else if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.CAMERA},
						MY_PERMISSIONS_REQUEST_CAMERA);

			} else if (mSettings.getGeoTagging()) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {

					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							MY_PERMISSIONS_REQUEST_GPS);
				} else {
					createNewPanorama();
				}
			} else {
				createNewPanorama();
			}
		} else {
			createNewPanorama();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// A denial, or an empty result array after a cancelled request, ends the chain
			// quietly. The buttons stay clickable, so the user can tap New again.
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					createNewPanoramaWithPermissionCheck();
				}
				break;
			}

			case MY_PERMISSIONS_REQUEST_CAMERA: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					createNewPanoramaWithPermissionCheck();
				}
				break;
			}

			case MY_PERMISSIONS_REQUEST_GPS: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					createNewPanoramaWithPermissionCheck();
				}
				break;
			}
		}
	}

	private void createNewPanorama(){
		setButtonsClickable(false);
		// The folder name comes from the current time to the second, so two taps in the same
		// second would collide. The suffix loop below handles that case.
		DateFormat df = new SimpleDateFormat("dd-MM-yy_hh-mm-ss");
		String folderName = "Photaf-" + df.format(new Date());
		String baseFolderName = folderName;
		int suffix = 0;
		// append a numeric suffix (up to 20) while the folder already exists
		while (PhotoStorage.folderExists(folderName)) {
			++suffix;
			folderName = baseFolderName + suffix; 
			if (suffix >= 20){
				break;
			}
		}
		// On failure the buttons stay disabled until the error dialog's OK or cancel turns them
		// back on.
		if (folderName.equalsIgnoreCase("") || !PhotoStorage.canCreateFolder(folderName)) {
			showDialog(DIALOG_CANT_CREATE_FILE);
			return;
		}
		final String folderNameF = folderName;
		// Posting puts the keyboard hiding and the launch after the current callback returns, on
		// the handler's thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				hideKeyboard();
				Intent intent;
				// The portrait setting picks which capture activity class is started; both get the
				// same extras.
				if (mSettings.getPortraitMode()) {
					intent = new Intent(MainMenuActivity.this, NewPanoramaActivityPortrait.class);
				} else {
					intent = new Intent(MainMenuActivity.this, NewPanoramaActivity.class);
				}
	    		Bundle bundle = new Bundle();
	    		bundle.putInt(actionCode, activityCodeNew);
	    		bundle.putString("FileName", folderNameF);
	    		intent.putExtras(bundle);
	    		startActivityForResult(intent, activityCodeNew);						
	    	} 
		});
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the stitching service when the menu itself is destroyed, so the service does not
		// outlive the menu activity.
		stopService(new Intent(this, StitchingService.class));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The fade animation runs only while the menu is visible. Clicks are blocked during pause
		// and enabled again in onResume.
		mFadeImageView.stop();
		setButtonsClickable(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mFadeImageView.start();
		setButtonsClickable(true);
	}

	/**
	 * Bound to the looper of the thread that constructs the activity; createNewPanorama and the
	 * new-panorama dialog post their launches to it.
	 */
	Handler mHandler = new Handler();

	final public int DIALOG_LOAD = 1;
	final public int DIALOG_NEW_PANORAMA = 2;
	final public int DIALOG_FIRST_RUN = 3;
	final public int DIALOG_ABOUT = 4;
	final public int DIALOG_CANT_CREATE_FILE = 5;
	final public int DIALOG_ASK_RATE = 6;
	
	/**
	 * Holds the most recently created load dialog so that setLoadDialogProgress can update it; it
	 * stays null until the first createLoadDialog.
	 */
	ProgressDialog m_ProgressDialog = null;

	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_NEW_PANORAMA) {
			EditText edit = (EditText) dialog.findViewById(R.id.EditTextFileName);
			DateFormat df = new SimpleDateFormat("dd-MM-yy_hh-mm-ss");
			String folderName = "Photaf-" + df.format(new Date());
			edit.setText(folderName);
			edit.selectAll();
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Each case returns a dialog that the builder has already shown.
		switch (id) {	
	    	case DIALOG_ABOUT:
	    		return createAboutDialogBuilder(this).show();	
		
	    	case DIALOG_CANT_CREATE_FILE:
	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    		alertDialogBuilder.setTitle(getString(R.string.photaf_new_error_dialog_title));
	    		alertDialogBuilder.setMessage(getString(R.string.photaf_new_error_dialog));
	    		alertDialogBuilder.setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
					@Override
	               public void onClick(final DialogInterface dialog, final int which) {
	                   setButtonsClickable(true);

	               }
	           });
	    		alertDialogBuilder.setOnCancelListener(new OnCancelListener(){
				@Override
					public void onCancel(final DialogInterface dialog) {
	                   setButtonsClickable(true);
				} 
	    		});
	    		return alertDialogBuilder.show();
	    		
	    	case DIALOG_FIRST_RUN:
	    		return createFirstRunDialogBuilder(this).show();
	    		
	    	case DIALOG_LOAD:
		 		m_ProgressDialog = new ProgressDialog(this);
		 		m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		 		m_ProgressDialog.setMessage(m_LoadMessage);
		 		m_ProgressDialog.setCancelable(false);
		 		m_ProgressDialog.show();
		 		return m_ProgressDialog;
		 		
	    	case DIALOG_NEW_PANORAMA:
	    	    // Requests a garbage collection before the dialog with the name field is built.
	    	    Runtime.getRuntime().gc();
	    	    
	    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		builder.setTitle(getString(R.string.photaf_new_dialog_title));
	    		  
	    		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
				final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.new_panorama, null);
				final EditText input = (EditText) layout.findViewById(R.id.EditTextFileName);
				builder.setIcon(R.drawable.icon_create);
				builder.setView(layout);
				
				DateFormat df = new SimpleDateFormat("dd-MM-yy_hh-mm-ss");
				String folderName = "Photaf-" + df.format(new Date());
				input.setText(folderName);
				input.selectAll();
				
				builder.setPositiveButton(getString(R.string.photaf_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								String folderName = input.getText().toString();
								// Unlike createNewPanorama, a name typed here gets no numeric
								// suffix. An empty name, an existing folder or a folder that
								// cannot be created leads straight to the error dialog.
								if (folderName.equalsIgnoreCase("") || 
										PhotoStorage.folderExists(folderName) || 
											!PhotoStorage.canCreateFolder(folderName)) {
									showDialog(DIALOG_CANT_CREATE_FILE);
									return;
								}
								
								final String folderNameF = folderName;
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										hideKeyboard();
										Intent intent;
										if (mSettings.getPortraitMode()) {
											intent = new Intent(MainMenuActivity.this, NewPanoramaActivityPortrait.class);
										} else {
											intent = new Intent(MainMenuActivity.this, NewPanoramaActivity.class);
										}
							    		Bundle bundle = new Bundle();
							    		bundle.putInt(actionCode, activityCodeNew);
							    		bundle.putString("FileName", folderNameF);
							    		intent.putExtras(bundle);
							    		startActivityForResult(intent, activityCodeNew);						
							    	} 
								});
							}
						});
				
				builder.setNegativeButton(getString(R.string.photaf_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								// Cancel only re-enables the buttons; no folder is checked or
								// created.
								setButtonsClickable(true);
							}
				});
				
				return builder.show();
	    		
	    	case DIALOG_ASK_RATE:
	    		builder = new AlertDialog.Builder(this);
	    		builder.setTitle(getString(R.string.photaf_dialog_rate_title));
	    		builder.setMessage(getString(R.string.photaf_dialog_rate));
	    		builder.setPositiveButton(getString(R.string.photaf_yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									final int whichButton) {
								// Opens the app's store listing with ACTION_VIEW, limited to the
								// store package, so no other app handles the intent.
								String url = "https://play.google.com/store/apps/details?id=" + "obg1.PhotafPro";		
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(url));
								i.setPackage("com.android.vending");
								startActivity(i);
								}
						});
	    		builder.setNegativeButton(getString(R.string.photaf_no_thanks),
						new DialogInterface.OnClickListener() {
							// No thanks does nothing extra, because the asked flag was already set
							// before the dialog was shown.
							@Override
							public void onClick(final DialogInterface dialog,
									final int whichButton) {								
							}
				});	
	    		return builder.show();
	    	default:
	    		return super.onCreateDialog(id);
		}
	}

	/**
	 * Read by the DIALOG_LOAD case of onCreateDialog, so it has to be set before showDialog is
	 * called.
	 */
	private String m_LoadMessage = "";
	
	/**
	 * These three methods synchronize on the activity, so writing the message and showing the
	 * dialog happen as one step relative to the other two.
	 */
	synchronized public void createLoadDialog(final String message) {
		m_LoadMessage  = message;
		showDialog(DIALOG_LOAD);
	}
	
	synchronized public void setLoadDialogProgress(final int progress) {
		if (m_ProgressDialog != null) {
			m_ProgressDialog.setProgress(progress);
		}
	}

	synchronized public void hideLoadDialog() {
		// Removing the dialog, rather than just dismissing it, makes the next createLoadDialog
		// build a new one that shows the new message.
		removeDialog(DIALOG_LOAD);
	}
		
	// ---------------------------------------------------------------------------------
	// create About dialog
	// ---------------------------------------------------------------------------------


	public AlertDialog.Builder createAboutDialogBuilder(final Context context) {
		// The context is cast to Activity to read the version code, so callers must pass an
		// Activity. The about text and the version are joined and parsed as HTML, and
		// LinkMovementMethod makes any links in it clickable. The OK button re-enables the menu
		// buttons that the About click disabled.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);  
 
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE); 
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.about, null);
		TextView textView  = (TextView) layout.findViewById(R.id.AboutText);
		String version = Integer.toString(new PhotafSettings((Activity) context).getVersionCode());
		CharSequence text = Html.fromHtml((String)context.getText(R.string.photaf_about) + "<br\\>" 
				+ getString(R.string.photaf_version) + versionCodeToString(version));

		textView.setText(text, TextView.BufferType.SPANNABLE);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		
		builder.setView(layout);
		builder.setCancelable(false)
		.setTitle(context.getString(R.string.photaf_about_title))
		.setIcon(R.drawable.menu_about) 
		.setOnCancelListener(new OnCancelListener() {
			   @Override
	       		public void onCancel(final DialogInterface dialog) {
	    	     	setButtonsClickable(true);
				}
		})
		.setPositiveButton(context.getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
	    	     	setButtonsClickable(true);
			} 
		});
		
		return builder;
	}
	
	/**
	 * Splits the version code into hundreds, tens and units. For example, 123 gives main 1, then
	 * 23 gives sub 2 and 3 is left, so the result is "1.2.3". A code of 1045 gives "10.4.5",
	 * because main takes everything above the hundreds.
	 */
	static private String versionCodeToString(final String version) {
		int code = Integer.parseInt(version);
		int main = code / 100;
		code -= main * 100;
		int sub = code / 10;
		code -= sub * 10;
		return "" + main + "." + sub + "." + code;
	}
	
    // ---------------------------------------------------------------------------------
    // create First run dialog
    // ---------------------------------------------------------------------------------

    public static AlertDialog.Builder createFirstRunDialogBuilder(final Context context) {
        // Not cancelable, so it goes away only through OK, which just dismisses it; unlike the
        // other dialogs, nothing here changes the buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);  
        builder.setMessage(context.getString(R.string.photaf_first_run))
               .setIcon(R.drawable.menu_about) 
               .setCancelable(false)
               .setTitle(context.getString(R.string.photaf_first_run_title))
               .setPositiveButton(context.getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(final DialogInterface dialog, final int which) {
               	} 
                   });
        return builder;
    }

    /**
     * Closes the soft keyboard before the capture screen starts, but only if a view has focus. Any
     * exception is printed and ignored, so the launch that follows still runs.
     */
    protected void hideKeyboard() {
    	try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (this.getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
}
