// Stand-in for Google Play services (not served for the support library here): plain stand-in, not the real library.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
