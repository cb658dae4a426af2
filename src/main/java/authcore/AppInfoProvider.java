/*
 * Static facade: init stores the Application, loads the cached user, starts AuthManager and
 * registers AppStateMonitor for activity events; the other methods answer from the Application or
 * from AuthManager.
 */
package authcore;

import android.app.Application;

import com.zenratra.auth.m.YFUser;

import auth.session.AuthManager;
import auth.session.CurrentUserCache;
import lifecycle.AppStateMonitor;

/**
 * What the storage SDK needs to know of the app and its signed-in user, served by the auth SDK.
 */
public class AppInfoProvider {
    /**
     * Null until init runs, so getBundleId must not be called before it.
     */
    private static Application application;

    /** Loads the cached user, starts the auth SDK and watches the activities. */
    public static void init(Application app) {
        application = app;
        CurrentUserCache.initCache(app);
        AuthManager.init(app);
        app.registerActivityLifecycleCallbacks(AppStateMonitor.getInstance());
    }

    public static String getBundleId() {
        return application.getPackageName();
    }

    /** Null while nobody is signed in. */
    public static String getCurrentUserId() {
        YFUser user = AuthManager.getCurrentUser();
        // A signed-in user without an id also yields null.
        return user == null ? null : user.getUserid();
    }

    public static void addUserStateListener(UserStateListener listener) {
        AuthManager.addStateListener(listener);
    }
}
