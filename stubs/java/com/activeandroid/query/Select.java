// Stand-in for ActiveAndroid's Select (not served here); written for this project, not the real library.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<T>(type);
    }
}
