// Stand-in for an AppLovin MAX ad's data (com.applovin.mediation.MaxAd): only the members this
// project calls.
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final double revenue;

    public MaxAd(String adUnitId, MaxAdFormat format, double revenue) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.revenue = revenue;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public double getRevenue() {
        return revenue;
    }

    /**
     * Fixed in this stub, whereas in AppLovin MAX this names the network that served the ad.
     */
    public String getNetworkName() {
        return "AppLovin";
    }

    public String getPlacement() {
        return null;
    }

    @Override
    public String toString() {
        return "MaxAd{" + format.getLabel() + ", " + adUnitId + ", " + revenue + "}";
    }
}
