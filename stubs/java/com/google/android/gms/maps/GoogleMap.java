// Stand-in for the maps library's map (play-services-maps is not served here); the map view
// draws nothing.
package com.google.android.gms.maps;

public final class GoogleMap {
}
