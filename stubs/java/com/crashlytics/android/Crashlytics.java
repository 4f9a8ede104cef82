// Stand-in for Crashlytics (not served here): plain no-op, keeps the calls compiling; not the real library.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
