// Stand-in for ActiveAndroid's Model (not served here), written for this project on
// android.database.sqlite; not the real library. A row of the class's @Table, keyed by the local
// "Id" column; @Column fields of the class and its superclasses are the other columns.
package com.activeandroid;

public abstract class Model {
    Long mId;

    public Model() {
    }

    /** Local row id; null until the first save. */
    public final Long getId() {
        return mId;
    }

    /** Inserts the row when it has no id yet, else updates it; returns the id (null if the insert failed). */
    public final Long save() {
        return Database.save(this);
    }

    public final void delete() {
        Database.delete(this);
    }
}
