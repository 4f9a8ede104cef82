// Stand-in for Google Maps (Play services, not served for the support library here): remembers the drawable
// resource it stands for. Not the real library.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
