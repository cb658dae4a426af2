/*
 * A serializable archive map with a last-sync time; getAllArchives hands out the live map, so
 * edits through it change this object.
 */
package com.zenratra.storage.m;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The older cached form of a storage, read once and copied into a GameStorage.
 */
public class GStorage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> archives = new HashMap<>();
    public long lastSynTime;

    public boolean isEmpty() {
        return archives.isEmpty();
    }

    public Map<String, String> getAllArchives() {
        return archives;
    }
}
