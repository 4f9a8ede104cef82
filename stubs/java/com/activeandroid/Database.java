// Stand-in for the ActiveAndroid ORM (not served here), written for this project on
// android.database.sqlite; not the real library. Internals behind Model, ActiveAndroid and the
// query classes: the one database file, the table of each model class (made the first time the
// class is used) and an identity cache, so that one row is one object while anyone holds it.
// Column types: String (TEXT); int, long, boolean (1/0), Calendar (millis) and other models (their
// local Id, loaded back as the object) as INTEGER; double, float as REAL; enums by name(). Fields
// of any other type are not stored.
package com.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Database {
    private static final String TAG = "ActiveAndroid";
    private static final String NAME = "akano.db";

    private static volatile SQLiteDatabase db;
    private static final Map<Class<?>, Info> infos = new ConcurrentHashMap<Class<?>, Info>();
    // No Java lock is held while SQLite runs (a transaction on another thread would deadlock with it).
    private static final Map<Class<?>, Map<Long, WeakReference<Model>>> cache =
            new HashMap<Class<?>, Map<Long, WeakReference<Model>>>();

    private static final class Info {
        String table;
        final Map<String, Field> columns = new LinkedHashMap<String, Field>();
    }

    private Database() {
    }

    static synchronized void open(Context context) {
        if (db == null) {
            db = context.openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null);
        }
    }

    static synchronized void close() {
        if (db != null) {
            db.close();
            db = null;
        }
        infos.clear();
        synchronized (cache) {
            cache.clear();
        }
    }

    static SQLiteDatabase db() {
        SQLiteDatabase d = db;
        if (d == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        return d;
    }

    // ---- schema ----

    private static String sqlType(Class<?> t) {
        if (t == String.class || t.isEnum()) {
            return "TEXT";
        }
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == boolean.class || t == Boolean.class || t == Calendar.class
                || Model.class.isAssignableFrom(t)) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        return null;
    }

    private static Info info(Class<?> type) {
        Info info = infos.get(type);
        if (info != null) {
            return info;
        }
        info = new Info();
        Table table = type.getAnnotation(Table.class);
        info.table = table != null ? table.name() : type.getSimpleName();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(info.table)
                .append("\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                Column column = f.getAnnotation(Column.class);
                String sqlType = sqlType(f.getType());
                if (column == null || sqlType == null || info.columns.containsKey(column.name())) {
                    continue;
                }
                f.setAccessible(true);
                info.columns.put(column.name(), f);
                sql.append(", \"").append(column.name()).append("\" ").append(sqlType);
                if (column.unique()) {
                    sql.append(" UNIQUE");
                }
            }
        }
        db().execSQL(sql.append(')').toString());
        infos.put(type, info);
        return info;
    }

    // ---- identity cache ----

    private static Model cached(Class<?> type, long id) {
        synchronized (cache) {
            Map<Long, WeakReference<Model>> rows = cache.get(type);
            WeakReference<Model> ref = rows != null ? rows.get(id) : null;
            return ref != null ? ref.get() : null;
        }
    }

    private static void cache(Model model) {
        synchronized (cache) {
            Map<Long, WeakReference<Model>> rows = cache.get(model.getClass());
            if (rows == null) {
                rows = new HashMap<Long, WeakReference<Model>>();
                cache.put(model.getClass(), rows);
            }
            // The cache holds each object only through a weak reference, so an object that nothing
            // else holds can be collected, and the next load then builds a new one.
            // ActiveAndroid's own cache is a size-bounded LRU that holds its objects strongly.
            rows.put(model.mId, new WeakReference<Model>(model));
        }
    }

    // ---- writing ----

    static Long save(Model model) {
        Info info = info(model.getClass());
        StringBuilder sql = new StringBuilder();
        if (model.mId == null) {
            StringBuilder marks = new StringBuilder();
            for (String name : info.columns.keySet()) {
                sql.append(sql.length() == 0 ? "" : ", ").append('"').append(name).append('"');
                marks.append(marks.length() == 0 ? "?" : ", ?");
            }
            sql.insert(0, "INSERT INTO \"" + info.table + "\" (").append(") VALUES (").append(marks).append(')');
        } else {
            for (String name : info.columns.keySet()) {
                sql.append(sql.length() == 0 ? "" : ", ").append('"').append(name).append("\"=?");
            }
            sql.insert(0, "UPDATE \"" + info.table + "\" SET ").append(" WHERE Id=?");
        }
        SQLiteStatement statement = db().compileStatement(sql.toString());
        try {
            int i = 1;
            for (Field f : info.columns.values()) {
                bind(statement, i++, f.get(model));
            }
            if (model.mId == null) {
                long id = statement.executeInsert();
                if (id != -1) {
                    model.mId = id;
                    cache(model);
                }
            } else {
                statement.bindLong(i, model.mId);
                statement.executeUpdateDelete();
            }
        } catch (SQLException e) {
            // e.g. a second row with the same unique server_id: logged, the row stays unsaved
            Log.e(TAG, "save " + info.table + " failed", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            statement.close();
        }
        return model.mId;
    }

    private static void bind(SQLiteStatement s, int i, Object v) {
        if (v instanceof Model) {
            v = ((Model) v).mId;
        }
        if (v == null) {
            s.bindNull(i);
        } else if (v instanceof Boolean) {
            s.bindLong(i, (Boolean) v ? 1 : 0);
        } else if (v instanceof Integer || v instanceof Long) {
            s.bindLong(i, ((Number) v).longValue());
        } else if (v instanceof Number) {
            s.bindDouble(i, ((Number) v).doubleValue());
        } else if (v instanceof Calendar) {
            s.bindLong(i, ((Calendar) v).getTimeInMillis());
        } else if (v instanceof Enum) {
            s.bindString(i, ((Enum<?>) v).name());
        } else {
            s.bindString(i, v.toString());
        }
    }

    static void delete(Model model) {
        Info info = info(model.getClass());
        if (model.mId == null) {
            return;
        }
        db().delete("\"" + info.table + "\"", "Id=?", new String[]{String.valueOf(model.mId)});
        synchronized (cache) {
            Map<Long, WeakReference<Model>> rows = cache.get(model.getClass());
            if (rows != null) {
                rows.remove(model.mId);
            }
        }
    }

    public static void deleteAll(Class<? extends Model> type) {
        Info info = info(type);
        db().delete("\"" + info.table + "\"", null, null);
        synchronized (cache) {
            cache.remove(type);
        }
    }

    // ---- reading ----

    public static int count(Class<? extends Model> type, String where, String[] args) {
        Info info = info(type);
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM \"" + info.table + "\""
                + (where != null ? " WHERE " + where : ""), args);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public static <T extends Model> List<T> query(Class<T> type, String where, String[] args,
                                                  String orderBy, String limit) {
        Info info = info(type);
        String sql = "SELECT * FROM \"" + info.table + "\""
                + (where != null ? " WHERE " + where : "")
                + (orderBy != null ? " ORDER BY " + orderBy : "")
                + (limit != null ? " LIMIT " + limit : "");
        List<T> list = new ArrayList<T>();
        Cursor c = db().rawQuery(sql, args);
        try {
            int idColumn = c.getColumnIndex("Id");
            while (c.moveToNext()) {
                list.add(load(type, info, c, c.getLong(idColumn)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** The cached object of the row, else a new one, cached before its fields are read (so cycles end). */
    private static <T extends Model> T load(Class<T> type, Info info, Cursor c, long id) {
        // A cached object is returned as it is, and the row's columns are not read again. A change
        // made to the table outside save() therefore does not show in an object that is still
        // held. ActiveAndroid's cursor loading fills even a cached object from the row again.
        T model = type.cast(cached(type, id));
        if (model != null) {
            return model;
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            model = constructor.newInstance();
            model.mId = id;
            cache(model);
            for (Map.Entry<String, Field> e : info.columns.entrySet()) {
                int i = c.getColumnIndex(e.getKey());
                Field f = e.getValue();
                if (i < 0 || (c.isNull(i) && f.getType().isPrimitive())) {
                    continue;
                }
                f.set(model, c.isNull(i) ? null : read(c, i, f.getType()));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot load " + type.getName(), e);
        }
        return model;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object read(Cursor c, int i, Class<?> t) {
        if (t == String.class) {
            return c.getString(i);
        } else if (t == int.class || t == Integer.class) {
            return c.getInt(i);
        } else if (t == long.class || t == Long.class) {
            return c.getLong(i);
        } else if (t == boolean.class || t == Boolean.class) {
            return c.getLong(i) != 0;
        } else if (t == double.class || t == Double.class) {
            return c.getDouble(i);
        } else if (t == float.class || t == Float.class) {
            return c.getFloat(i);
        } else if (t == Calendar.class) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(c.getLong(i));
            return calendar;
        } else if (t.isEnum()) {
            return Enum.valueOf((Class) t, c.getString(i));
        }
        // a reference to another model's row
        long id = c.getLong(i);
        Model model = cached(t, id);
        if (model != null) {
            return model;
        }
        List<? extends Model> rows = query((Class<? extends Model>) t, "Id=?", new String[]{String.valueOf(id)}, null, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }
}
