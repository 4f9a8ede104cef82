// Stand-in for Google Play services (not served for the support library here): plain stand-in that reports
// the services as present; not the real library.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
