// Stand-in for Crashlytics Answers (not served here): plain no-op, keeps the calls compiling; not the real library.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

/**
 * Always returns an instance (the real one returns null before Fabric.with), and drops every event.
 */
public class Answers extends Kit {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
    }
}
