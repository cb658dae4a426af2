/*
 * Stand-in for Google Play services' GoogleApiAvailability (com.google.android.gms:play-services-base):
 * answers SUCCESS only when the package com.google.android.gms is installed on the device (known to
 * the PackageManager), else SERVICE_MISSING.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // Checks presence only; Play services also reports outdated or disabled installs.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
