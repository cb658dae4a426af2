/*
 * Eager singleton: init keeps the application context of whatever context it is given, and
 * getContext returns null until init runs.
 */
package util;

import android.content.Context;

/** Holds the application context for the parts of the EAS analytics that take none. */
public class ContextService {
    private static final ContextService instance = new ContextService();

    private Context context;

    public static ContextService getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
