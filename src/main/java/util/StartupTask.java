/*
 * Repeated run calls are harmless, because TimeSync.start ignores all but the first.
 */
package util;

/** Background work the EAS analytics starts once at init. */
public class StartupTask {
    private StartupTask() {
    }

    public static void run() {
        TimeSync.getInstance().start();
    }
}
