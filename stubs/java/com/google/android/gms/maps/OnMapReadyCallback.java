// Stand-in for the maps library's ready callback (play-services-maps is not served here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    public void onMapReady(GoogleMap googleMap);
}
