/*
 * Stores each key in its own file under files/CacheUtils: strings as UTF-8, numbers and booleans
 * as their text, and objects in Java serialization. Every read and write holds one static lock,
 * and a write lands in a temporary file that is then moved over the key's file.
 */
package com.zenratra.utils;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * An on-disk key-value store: one file per key in the app's files, a string as UTF-8, an object
 * Java-serialized. A missing key reads as null or the given default.
 */
public class CacheUtils {
    /**
     * Static because get() makes a new instance on every call, all on the same directory; an
     * instance lock would not keep them apart.
     */
    private static final Object LOCK = new Object();
    private final File dir;

    private CacheUtils(File dir) {
        this.dir = dir;
    }

    public static CacheUtils get(Context ctx) {
        return new CacheUtils(new File(ctx.getFilesDir(), "CacheUtils"));
    }

    private File file(String key) {
        // Encoding keeps a key to one file name: "a/b" becomes "a%2Fb".
        return new File(dir, URLEncoder.encode(key, StandardCharsets.UTF_8));
    }

    private void write(String key, byte[] data) throws IOException {
        synchronized (LOCK) {
            dir.mkdirs();
            File tmp = new File(dir, ".tmp");
            Files.write(tmp.toPath(), data);
            // One temporary name serves every key because the lock lets only one write run at a
            // time; a failed write never reaches the move, so the old value stays.
            Files.move(tmp.toPath(), file(key).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private byte[] read(String key) throws IOException {
        synchronized (LOCK) {
            File f = file(key);
            // A key never written, or removed, reads as null.
            return f.exists() ? Files.readAllBytes(f.toPath()) : null;
        }
    }

    public void put(String key, String value) throws IOException {
        write(key, value.getBytes(StandardCharsets.UTF_8));
    }

    public String getString(String key) throws IOException {
        byte[] data = read(key);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public void putLong(String key, long value) throws IOException {
        put(key, String.valueOf(value));
    }

    public long getLong(String key, long def) throws IOException {
        String value = getString(key);
        // A stored value that is not a long throws NumberFormatException.
        return value == null ? def : Long.parseLong(value);
    }

    public void putBoolean(String key, boolean value) throws IOException {
        put(key, String.valueOf(value));
    }

    public boolean getBoolean(String key) throws IOException {
        // A missing key gives parseBoolean(null), which is false.
        return Boolean.parseBoolean(getString(key));
    }

    public void putObject(String key, Serializable value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes it before the bytes are taken.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        write(key, bytes.toByteArray());
    }

    public Object getObject(String key) throws IOException, ClassNotFoundException {
        byte[] data = read(key);
        if (data == null) return null;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }

    public void putSerializable(String key, Serializable value) throws IOException {
        putObject(key, value);
    }

    public Serializable getSerializable(String key) throws IOException, ClassNotFoundException {
        return (Serializable) getObject(key);
    }

    public void remove(String key) {
        synchronized (LOCK) {
            // The delete result is ignored, so removing a missing key does nothing.
            file(key).delete();
        }
    }
}
