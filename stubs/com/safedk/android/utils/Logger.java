/*
 * Stand-in for the SafeDK logger (com.safedk.android.utils.Logger) that SafeDK's build step calls
 * from its generated wrappers. It records each message, so it can be read back.
 */
package com.safedk.android.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Logger {
    /** Every message logged, in order. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    private Logger() {
    }

    public static void d(String message) {
        messages.add(message);
    }
}
