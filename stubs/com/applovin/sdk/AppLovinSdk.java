/*
 * Stand-in for the ad SDK's entry object, which the SDK hands to each adapter it loads.
 */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {

    private AppLovinSdk() {}

    public static AppLovinSdk getInstance(Context context) {
        return new AppLovinSdk();
    }
}
