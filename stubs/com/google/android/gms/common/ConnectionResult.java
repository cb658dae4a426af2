/*
 * Stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services-base):
 * the result codes GoogleApiAvailability answers and AndroidWithUnity compares.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SIGN_IN_REQUIRED = 4;

    private ConnectionResult() {
    }
}
