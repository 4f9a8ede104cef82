// Stand-in for ActiveAndroid's From (not served here); written for this project, not the real
// library. The where clause is the caller's own SQL text; its arguments are bound as parameters.
package com.activeandroid.query;

import com.activeandroid.Database;
import com.activeandroid.Model;

import java.util.List;

public final class From<T extends Model> {
    private final Class<T> type;
    private String where;
    private String[] args;
    private String orderBy;

    From(Class<T> type) {
        this.type = type;
    }

    /** Booleans are bound as 1/0, models as their local Id, anything else by toString(). */
    public From<T> where(String clause, Object... args) {
        this.where = clause;
        this.args = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (a instanceof Boolean) {
                this.args[i] = (Boolean) a ? "1" : "0";
            } else if (a instanceof Model) {
                this.args[i] = String.valueOf(((Model) a).getId());
            } else {
                this.args[i] = String.valueOf(a);
            }
        }
        return this;
    }

    public From<T> orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public List<T> execute() {
        return Database.query(type, where, args, orderBy, null);
    }

    public T executeSingle() {
        List<T> list = Database.query(type, where, args, orderBy, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public int count() {
        return Database.count(type, where, args);
    }
}
