// Stand-in for Google Play services (not served for the support library here): plain stand-in, never thrown
// by the stand-in ProviderInstaller; not the real library.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
