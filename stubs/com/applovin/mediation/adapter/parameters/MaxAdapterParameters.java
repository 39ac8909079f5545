/*
 * Stand-in for the ad SDK's adapter parameters: the ad unit's server-side settings.
 */
package com.applovin.mediation.adapter.parameters;

import android.os.Bundle;

public interface MaxAdapterParameters {

    Bundle getServerParameters();
}
