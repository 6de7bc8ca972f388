/*
 * Lets the user pick which saved photo the live wallpaper shows. Each resume builds a list of
 * saved files through a LazyAdapter, and each pause stops the adapter's image loader thread and
 * drops the adapter, so the next resume rebuilds the list. Tapping an entry commits its name under
 * the preference key the wallpaper engine reads and closes the activity. With no saved files, a
 * dialog closes it instead.
 */
package com.quarirex.photaf.ui.livewallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quarirex.photaf.ui.actions.LazyAdapter;
import com.quarirex.photaf.utils.PhotoStorage;

import obg1.PhotafPro.R;

public class PhotoWallpaperSettings extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SharedPreferences m_Settings = null;
    
    private LazyAdapter m_LazyAdapter = null;

    private SharedPreferences.Editor m_SettingsEditor = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallpaper_settings);
        
        m_Settings = this.getSharedPreferences(PhotoWallpaper.SHARED_PREFS_NAME, 0);
        m_Settings.registerOnSharedPreferenceChangeListener(this);
        
        m_SettingsEditor = m_Settings.edit();
        
        String[] savedFilesList = PhotoStorage.getSavedFilesList();
        // With nothing to choose, a non-cancelable dialog offers only OK, which finishes the
        // activity.
        if (savedFilesList.length == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.photaf_no_saved_files)).setCancelable(false).setIcon(R.drawable.menu_load)
                    .setTitle(getString(R.string.app_name)).setPositiveButton(getString(R.string.photaf_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

    }

    
    /**
     * Builds the adapter only when none exists; since onPause nulls it, each resume starts from a
     * fresh file list. The click listener indexes the same array the adapter was given, so a
     * tapped position maps to the name shown.
     */
    void populateListView() {
        final String[] loadFileNames = PhotoStorage.getSavedFilesList();
        if (m_LazyAdapter != null) {
            m_LazyAdapter.mImageLoader.stopThread();  
        }
        else {
            m_LazyAdapter = new LazyAdapter(this, loadFileNames);
        
            setAlertFilesListView(m_LazyAdapter).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int newPos, long arg3) {
                    if (newPos >= 0) {
                        m_SettingsEditor.putString("wallpaperFileName", loadFileNames[newPos]);
                        // commit writes synchronously and notifies listeners registered on this
                        // preferences file, which is how the wallpaper engine learns of the new
                        // file.
                        m_SettingsEditor.commit();
                        finish();
                    }
                }
                
            });
        }
    }

    private ListView setAlertFilesListView(LazyAdapter lazyAdapter) {
        ListView listView = (ListView) findViewById(R.id.list);
        // Opaque dark grey one-pixel divider; the list view is returned so the caller can attach
        // its click listener.
        listView.setDivider(new ColorDrawable(0xFF444444));
        listView.setDividerHeight(1);
        listView.setAdapter(lazyAdapter);
        return listView;
    }

    @Override
    protected void onDestroy() {
        m_Settings.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        populateListView();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (m_LazyAdapter != null) {
            m_LazyAdapter.mImageLoader.stopThread();
            m_LazyAdapter = null;
        }
    }
    
    /**
     * Registered in onCreate and unregistered in onDestroy, but reacts to no change.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) {
    }
    
}
