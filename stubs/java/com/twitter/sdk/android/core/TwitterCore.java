// Stand-in for the Twitter SDK's TwitterCore (not served here): plain no-op kit, keeps the calls compiling; not the real library.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {
    private final TwitterAuthConfig authConfig;

    public TwitterCore(TwitterAuthConfig authConfig) {
        this.authConfig = authConfig;
    }
}
