/*
 * Stand-in for the ad SDK's parameters of an ad load or show.
 */
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterResponseParameters extends MaxAdapterParameters {}
