/*
 * Stand-in for the ad SDK's base class of mediation adapters; the SDK makes each adapter with its
 * SDK instance.
 */
package com.applovin.mediation.adapters;

import com.applovin.mediation.adapter.MaxAdapter;
import com.applovin.sdk.AppLovinSdk;

public abstract class MediationAdapterBase implements MaxAdapter {

    protected MediationAdapterBase(AppLovinSdk sdk) {}
}
