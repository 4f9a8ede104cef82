// Stand-in for Google Maps (Play services, not served for the support library here): holds the camera
// position it moves to. Not the real library.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    private final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    CameraPosition getCameraPosition() {
        return cameraPosition;
    }
}
