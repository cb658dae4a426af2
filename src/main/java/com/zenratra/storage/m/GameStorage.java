/*
 * Keeps a game's archive values, their upload states and a save time in one map, guarded by the
 * object's monitor. putArchive marks a value changed, getChangedArchives gathers the changed ones
 * for sending, and updateArchiveState moves each to sending or saved; resetStorageState2Chanded
 * marks everything changed again. lastSynTime and timeSpaceIsAble space background submits apart,
 * and the typed getters parse the stored strings, falling back to the given default.
 */
package com.zenratra.storage.m;

import java.util.HashMap;
import java.util.Map;

/**
 * One game's archives as a flat map: each archive key holds its value, "key_state" its upload
 * state ("1" changed, "2" sending, "0" saved; absent counts as saved) and "m" the save time in
 * milliseconds.
 */
public class GameStorage {
    private static final String TIME = "m";
    private static final String STATE = "_state";
    /** Background submits are spaced at least this far apart. */
    private static final long TIME_SPACE = 15000;

    private final HashMap<String, String> archives = new HashMap<>();
    /**
     * Zero until updateLastSynTime, so timeSpaceIsAble is true before the first sync; it is read
     * and written outside the monitor.
     */
    public long lastSynTime;

    public GameStorage() {
    }

    public GameStorage(Map<String, String> map) {
        if (map != null) archives.putAll(map);
    }

    public synchronized boolean isEmpty() {
        return archives.isEmpty();
    }

    /**
     * A copy that holds the _state and m entries too, so edits to it do not reach the storage.
     */
    public synchronized HashMap<String, String> getAllArchives() {
        return new HashMap<>(archives);
    }

    public synchronized void putArchive(String key, String value) {
        archives.put(key, value);
        archives.put(key + STATE, "1");
    }

    public synchronized void removeArchive(String key) {
        archives.remove(key);
        archives.remove(key + STATE);
    }

    public synchronized void removeAllArchives() {
        archives.clear();
    }

    public synchronized void updateArchiveState(String key, String state) {
        archives.put(key + STATE, state);
    }

    /** The archives whose state is "1". */
    public synchronized HashMap<String, String> getChangedArchives() {
        HashMap<String, String> changed = new HashMap<>();
        for (Map.Entry<String, String> entry : archives.entrySet()) {
            // Example: {lv=3, lv_state=1, gold=9, m=170} gives {lv=3}; gold has no state and
            // counts as saved, while m and lv_state are not archive keys.
            if (isArchiveKey(entry.getKey()) && "1".equals(archives.get(entry.getKey() + STATE))) {
                changed.put(entry.getKey(), entry.getValue());
            }
        }
        return changed;
    }

    public synchronized void resetStorageState2Chanded() {
        // Iterates a copy because adding state keys to the map while walking its own key set would
        // throw ConcurrentModificationException.
        for (String key : new HashMap<>(archives).keySet()) {
            if (isArchiveKey(key)) archives.put(key + STATE, "1");
        }
    }

    private static boolean isArchiveKey(String key) {
        return !TIME.equals(key) && !key.endsWith(STATE);
    }

    public long getTime() {
        return getLongValue(TIME, 0);
    }

    public synchronized void updateStorageTime(long time) {
        archives.put(TIME, String.valueOf(time));
    }

    public void updateLastSynTime() {
        lastSynTime = System.currentTimeMillis();
    }

    public boolean timeSpaceIsAble() {
        // Example: last sync at 100000 ms and now 110000 gives 10000 < 15000, so false; the abs
        // also lets a clock set back by 15 s or more pass.
        return Math.abs(System.currentTimeMillis() - lastSynTime) >= TIME_SPACE;
    }

    public synchronized boolean containsKey(String key) {
        return archives.containsKey(key);
    }

    public String getStringValue(String key) {
        return getStringValue(key, null);
    }

    public synchronized String getStringValue(String key, String def) {
        String value = archives.get(key);
        return value == null ? def : value;
    }

    public boolean getBooleanValue(String key, boolean def) {
        String value = getStringValue(key);
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public double getDoubleValue(String key, double def) {
        try {
            // An absent key gives a parse of null, which throws just as a malformed value does, so
            // both return def.
            return Double.parseDouble(getStringValue(key));
        } catch (RuntimeException e) {
            return def;
        }
    }

    public float getFloatValue(String key, float def) {
        try {
            return Float.parseFloat(getStringValue(key));
        } catch (RuntimeException e) {
            return def;
        }
    }

    public int getIntValue(String key, int def) {
        try {
            return Integer.parseInt(getStringValue(key));
        } catch (RuntimeException e) {
            return def;
        }
    }

    public long getLongValue(String key, long def) {
        try {
            return Long.parseLong(getStringValue(key));
        } catch (RuntimeException e) {
            return def;
        }
    }
}
