/*
 * Counts activity starts and stops; when a stop brings the count to zero, each registered
 * listener's foreToBackground runs. AppInfoProvider.init registers the single instance with the
 * Application.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts started activities and tells the listeners when the last one stops, i.e. the app went
 * to the background.
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {
    private static final AppStateMonitor INSTANCE = new AppStateMonitor();
    /**
     * Copy-on-write, so a listener may register while others are being told.
     */
    private final List<AppStateListener> listeners = new CopyOnWriteArrayList<>();
    private int started;

    public interface AppStateListener {
        void foreToBackground();
    }

    public static AppStateMonitor getInstance() {
        return INSTANCE;
    }

    public void registerListener(AppStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Activities started before the monitor was registered were not counted.
        if (started > 0) started--;
        // Example: A starts (1), B starts (2), A stops (1), B stops (0) and the listeners run; a
        // stop while the count is already 0 also runs them.
        if (started == 0) {
            for (AppStateListener listener : listeners) listener.foreToBackground();
        }
    }

    /**
     * The other lifecycle events do not touch the count.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
