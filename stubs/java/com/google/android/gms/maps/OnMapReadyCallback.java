// Stand-in for Google Maps' OnMapReadyCallback (the maps library is not served): told when a
// SupportMapFragment's GoogleMap can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
