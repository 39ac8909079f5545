/*
 * Stand-in for the ad SDK's entry object, which the SDK hands to each adapter it loads.
 */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {

    private final Context context;

    private AppLovinSdk(Context context) {
        this.context = context;
    }

    public static AppLovinSdk getInstance(Context context) {
        return new AppLovinSdk(context.getApplicationContext());
    }

    public Context getApplicationContext() {
        return context;
    }
}
