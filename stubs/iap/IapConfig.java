/*
 * Stand-in for the purchase-check SDK's settings (iap.IapConfig): keeps the debug flag and log
 * level PurchaseVerifier sets.
 */
package iap;

public final class IapConfig {
    static boolean debug;
    static int logLevel;

    private IapConfig() {
    }

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }
}
