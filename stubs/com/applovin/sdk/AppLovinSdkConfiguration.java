// Stand-in for the AppLovin MAX SDK configuration given to the init listener
// (com.applovin.sdk.AppLovinSdkConfiguration): only the members this project calls.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    public enum ConsentFlowUserGeography {
        UNKNOWN, GDPR, OTHER
    }

    private final ConsentFlowUserGeography consentFlowUserGeography;

    public AppLovinSdkConfiguration(ConsentFlowUserGeography consentFlowUserGeography) {
        this.consentFlowUserGeography = consentFlowUserGeography;
    }

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        return consentFlowUserGeography;
    }
}
