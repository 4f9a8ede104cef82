/*
 * Reads and writes one private preferences file named "settings". Each single-key put opens its
 * own editor and calls apply(), which updates the in-memory values at once and writes to disk in
 * the background, so a get right after a put sees the new value. The tag methods gather all their
 * changes in one editor and apply it once.
 */
package managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

/**
 * Обертка над SharedPreferences приложения. Имена ключей собраны в utils.SharedKeys.
 * An absent key reads as "" (String), 0 (int, long) or false (boolean).
 */
public class ManagerShared {

    private static final String TAG = "BOARD [ManagerShared]";
    private static final String NAME_SETTINGS = "settings";

    private SharedPreferences settings;

    public ManagerShared(Context context) {
        settings = context.getSharedPreferences(NAME_SETTINGS, Context.MODE_PRIVATE);
    }

    public SharedPreferences getSettings() {
        return settings;
    }

    public void putKeyString(String key, String value) {
        settings.edit().putString(key, value).apply();
    }

    public void putKeyLong(String key, long value) {
        settings.edit().putLong(key, value).apply();
    }

    public void putKeyInteger(String key, int value) {
        settings.edit().putInt(key, value).apply();
    }

    public void putKeyBoolean(String key, boolean value) {
        settings.edit().putBoolean(key, value).apply();
    }

    public String getValueString(String key) {
        return settings.getString(key, "");
    }

    public long getValueLong(String key) {
        return settings.getLong(key, 0);
    }

    public int getValueInteger(String key) {
        return settings.getInt(key, 0);
    }

    public boolean getValueBoolean(String key) {
        return settings.getBoolean(key, false);
    }

    public void removeKey(String key) {
        settings.edit().remove(key).apply();
    }

    /**
     * Удаляет все ключи, в имени которых есть tag.
     */
    public void removeByTag(String tag) {
        SharedPreferences.Editor editor = settings.edit();
        // Tags match as substrings anywhere in a key, so removeByTag("ad") also removes a key
        // named "badge". Edits wait in the editor until apply(), so they do not touch the getAll()
        // map being iterated here.
        for (String key : settings.getAll().keySet()) {
            if (key.contains(tag)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Переименовывает все ключи, в имени которых есть oldTag: oldTag заменяется на newTag,
     * значение и его тип сохраняются (the four types this class writes).
     */
    public void replaceByTag(String oldTag, String newTag) {
        SharedPreferences.Editor editor = settings.edit();
        for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
            String key = entry.getKey();
            if (!key.contains(oldTag)) {
                continue;
            }
            // replace() changes every occurrence: with oldTag "5" and newTag "7", "ad_15_title"
            // becomes "ad_17_title".
            String newKey = key.replace(oldTag, newTag);
            Object value = entry.getValue();
            editor.remove(key);
            // The instanceof chain keeps the stored type, so an int stays readable through
            // getValueInteger under its new key.
            if (value instanceof String) {
                editor.putString(newKey, (String) value);
            } else if (value instanceof Long) {
                editor.putLong(newKey, (Long) value);
            } else if (value instanceof Integer) {
                editor.putInt(newKey, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(newKey, (Boolean) value);
            }
        }
        editor.apply();
    }

    /**
     * Выводит в лог все сохраненные ключи и значения.
     */
    public static void readAllKeyShared(SharedPreferences settings) {
        // getAll() gives no fixed key order, so the log lines may come out in any order.
        for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
            Log.d(TAG, entry.getKey() + ": " + entry.getValue());
        }
    }
}
