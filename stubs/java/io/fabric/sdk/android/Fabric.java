// Stand-in for Fabric (not served here): plain no-op, keeps the calls compiling; not the real library.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Remembers only that with() was called, so isInitialized() answers as the real one would; the
 * kits are not started and nothing is sent anywhere.
 */
public class Fabric {
    private static volatile Fabric singleton;

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }
}
