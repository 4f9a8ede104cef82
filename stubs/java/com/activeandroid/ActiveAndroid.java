// Stand-in for the ActiveAndroid ORM's entry point (not served here), written for this project on
// android.database.sqlite; not the real library. Opens the one local database file; tables are
// made on first use of each model class, so no model list or manifest entry is needed.
package com.activeandroid;

import android.content.Context;

public final class ActiveAndroid {
    private ActiveAndroid() {
    }

    public static void initialize(Context context) {
        Database.open(context);
    }

    public static void dispose() {
        Database.close();
    }

    // SQLite transactions nest: an inner one left unmarked makes the outer one roll back.
    public static void beginTransaction() {
        Database.db().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        Database.db().setTransactionSuccessful();
    }

    public static void endTransaction() {
        Database.db().endTransaction();
    }
}
