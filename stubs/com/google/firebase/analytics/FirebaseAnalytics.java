/*
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), written from the calls
 * in AnalyticsManager. It sends nothing: it records each event and user property it is given, so
 * they can be read back.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** Every logged event in order: its name and parameters (null when none were given). */
    public final List<Pair<String, Bundle>> events = new ArrayList<>();
    /** The last value set for each user property. */
    public final Map<String, String> userProperties = new HashMap<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * Names go unchecked, unlike Firebase.
     */
    public synchronized void logEvent(String name, Bundle params) {
        events.add(Pair.create(name, params));
    }

    /**
     * A null value is stored, where Firebase removes the property.
     */
    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }
}
