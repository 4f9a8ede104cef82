// Stand-in for ActiveAndroid's Delete (not served here): only "delete every row of a table" is
// used. Written for this project, not the real library.
package com.activeandroid.query;

import com.activeandroid.Database;
import com.activeandroid.Model;

public final class Delete {
    private Class<? extends Model> type;

    public Delete from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    public void execute() {
        Database.deleteAll(type);
    }
}
