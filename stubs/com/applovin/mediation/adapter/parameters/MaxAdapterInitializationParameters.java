/*
 * Stand-in for the ad SDK's parameters of an adapter's initialization.
 */
package com.applovin.mediation.adapter.parameters;

public interface MaxAdapterInitializationParameters extends MaxAdapterParameters {}
