/*
 * Stand-in for the ad SDK's reward: an amount of a labelled currency.
 */
package com.applovin.mediation;

public final class MaxReward {

    private final int amount;
    private final String label;

    private MaxReward(int amount, String label) {
        this.amount = amount;
        this.label = label;
    }

    /** The ad unit's default reward, as the SDK hands it out when no other reward is set. */
    public static MaxReward createDefault() {
        return new MaxReward(0, "");
    }

    @Override
    public String toString() {
        return "MaxReward{amount=" + amount + ", label='" + label + "'}";
    }
}
