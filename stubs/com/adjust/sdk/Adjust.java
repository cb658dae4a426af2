// Stand-in for the Adjust SDK entry point (com.adjust.sdk.Adjust): only the members this project
// calls. It records what it is sent, in order, in public lists that tests read back and clear
// with reset().
package com.adjust.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    public static final List<AdjustConfig> configs = new CopyOnWriteArrayList<>();
    public static final List<AdjustEvent> events = new CopyOnWriteArrayList<>();
    public static final List<AdjustAdRevenue> adRevenues = new CopyOnWriteArrayList<>();
    public static final List<AdjustThirdPartySharing> thirdPartySharings = new CopyOnWriteArrayList<>();

    /**
     * This stub only stores the config, whereas in the Adjust SDK this call starts the SDK and its
     * tracking.
     */
    public static void initSdk(AdjustConfig config) {
        configs.add(config);
    }

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        adRevenues.add(adRevenue);
    }

    public static void trackThirdPartySharing(AdjustThirdPartySharing thirdPartySharing) {
        thirdPartySharings.add(thirdPartySharing);
    }

    public static void reset() {
        configs.clear();
        events.clear();
        adRevenues.clear();
        thirdPartySharings.clear();
    }
}
