// Stand-in for an Adjust third-party sharing record (com.adjust.sdk.AdjustThirdPartySharing):
// only the members this project calls.
package com.adjust.sdk;

import java.util.HashMap;
import java.util.Map;

public class AdjustThirdPartySharing {
    private final Boolean isEnabled;
    private final Map<String, Map<String, String>> granularOptions = new HashMap<>();

    public AdjustThirdPartySharing(Boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void addGranularOption(String partnerName, String key, String value) {
        granularOptions.computeIfAbsent(partnerName, k -> new HashMap<>()).put(key, value);
    }

    public Map<String, Map<String, String>> getGranularOptions() {
        return granularOptions;
    }
}
