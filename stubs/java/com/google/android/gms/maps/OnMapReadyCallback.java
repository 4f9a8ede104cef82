// Stand-in for Google Maps (Play services, not served for the support library here): plain stand-in, not the real library.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
