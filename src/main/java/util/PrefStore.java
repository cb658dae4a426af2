/*
 * A single instance, created by the first init call, wraps the private eas_pref preferences file,
 * and later init calls are ignored. get returns null before init, so increment and every instance
 * method then fail with NullPointerException. Writes use apply: the new value is visible to reads
 * at once, while the disk write happens later.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value store of the EAS analytics over the app's SharedPreferences. init must run before get.
 */
public class PrefStore {
    private static PrefStore instance;

    private final SharedPreferences prefs;

    private PrefStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new PrefStore(context.getSharedPreferences("eas_pref", Context.MODE_PRIVATE));
        }
    }

    public static PrefStore get() {
        return instance;
    }

    /** Adds delta to the int under key and returns the new value. */
    public static synchronized int increment(String key, int delta) {
        int value = instance.getInt(key) + delta;
        instance.putInt(key, value);
        return value;
    }

    /**
     * Absent keys read as the empty string, 0 or false, depending on the getter.
     */
    public String getString(String key) {
        return prefs.getString(key, "");
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }
}
