/*
 * Viewer with a map option that reuses ViewPanoramaActivity as a plain helper object instead of
 * subclassing it. It creates the helper with new, points the helper's mThis and back-reference at
 * itself, and forwards lifecycle, menu, dialog and ILoadDialog calls to it. The helper builds the
 * panorama view inside this activity's window. This class adds a controls overlay with a hide-map
 * button, plus a map menu item whose enabled state follows the geo point the helper reads from the
 * panorama's JSON config.
 */
package com.quarirex.photaf.ui.viewer;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import obg1.PhotafPro.R;

@SuppressWarnings("deprecation")
public class ViewPanoramaActivityMap extends FragmentActivity implements ILoadDialog, OnMapReadyCallback
{

	/**
	 * Built during field initialization; until onCreate sets its fields it would behave as a
	 * standalone activity.
	 */
	ViewPanoramaActivity mProxy = new ViewPanoramaActivity(); // Proxy pattern...

	public static final int MENU_MAP = 4;

	LatLng m_Point = null;
	private Button m_HideMapButton;

	private FrameLayout m_MainLayout = null;
	MenuItem m_Menumap = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both fields must be set before mProxy.onCreate, so that the helper skips its super call
		// and inflates into this window.
		mProxy.m_ViewPanoramaActivityMap = this;
		mProxy.mThis = this;

		mProxy.onCreate(savedInstanceState);

		// Get the main layout
		m_MainLayout = (FrameLayout) findViewById(R.id.MainLayout);

		RelativeLayout view = new RelativeLayout(this);

		LayoutInflater.from(this).inflate(R.layout.controls, view, true);

		m_HideMapButton = (Button)view.findViewById(R.id.buttonHideMap);
		m_HideMapButton.setVisibility(View.INVISIBLE);
		m_HideMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showHideMap();
			}
		});

		m_MapDrawable = getResources().getDrawable(R.drawable.icon);

		// Inserting "View" to the Main View:
		m_MainLayout.addView(view);

	}

	Drawable m_MapDrawable;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The helper adds its items first, and the map item goes after them.
		mProxy.onCreateOptionsMenu(menu);

		// Override the Map menu:
		m_Menumap = menu.add(0, MENU_MAP, MENU_MAP, getString(R.string.photaf_menu_map));
		m_Menumap.setIcon(android.R.drawable.ic_menu_mapmode);
		// setGeoPoint may run before the menu exists, so the item is created disabled when no
		// point is known yet.
		if (m_Point == null) {
			m_Menumap.setEnabled(false);
		}

		return true;
	}

	/**
	 * Override the menu callback - in order to make own action listener
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_MAP: // Map
			showHideMap();
			return true;
		}

		// Any id other than the map item goes to the helper.
		return mProxy.onOptionsItemSelected(item);
	}

	/**
	 * Called by the helper while it loads the config. The menu item is enabled only if the menu
	 * has already been built.
	 */
	public void setGeoPoint(double lat, double lon) {
		m_Point = new LatLng(lat, lon);
		showInMap();
		if (m_Point != null && m_Menumap != null){
			m_Menumap.setEnabled(true);
		}
	}

	public void noGeoPoint() {
		m_Point = null;
		if (m_Menumap != null){
			m_Menumap.setEnabled(false);
		}
	}

	private void showHideMap() {
	}

	private void showInMap() {
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mProxy.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mProxy.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mProxy.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Override for removing search key
	 */
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	

	@Override
	public void createLoadDialog(String message) {
		mProxy.createLoadDialog(message);
	}

	@Override
	public void hideLoadDialog() {
		mProxy.hideLoadDialog();
	}

	@Override
	public void setLoadDialogProgress(int nNewProgress) {
		mProxy.setLoadDialogProgress(nNewProgress);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = mProxy.onCreateDialog(id);
		
		if (dialog == null) {
			// The helper returns null for ids it does not handle in hosted mode, so the framework
			// default is used for those.
			return super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
}
