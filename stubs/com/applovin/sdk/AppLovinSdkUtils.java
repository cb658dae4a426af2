// Stand-in for the AppLovin MAX SDK utilities (com.applovin.sdk.AppLovinSdkUtils): only the
// members this project calls.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
