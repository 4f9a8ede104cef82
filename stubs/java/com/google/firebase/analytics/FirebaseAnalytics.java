// Stand-in for Firebase Analytics (not served here): plain no-op, keeps the calls compiling; not the real library.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

/**
 * Event and parameter names are the ones the real SDK logs; logEvent drops them.
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
    }

    public static class Event {
        public static final String ADD_TO_WISHLIST = "add_to_wishlist";
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";
        public static final String SHARE = "share";
        public static final String VIEW_ITEM = "view_item";
    }

    public static class Param {
        public static final String VALUE = "value";
    }
}
