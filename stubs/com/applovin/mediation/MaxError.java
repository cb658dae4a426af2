// Stand-in for an AppLovin MAX error (com.applovin.mediation.MaxError): only the members this
// project calls.
package com.applovin.mediation;

public class MaxError {
    private final int code;
    private final String message;

    public MaxError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "MaxError{" + code + ", " + message + "}";
    }
}
