/*
 * Stand-in for the ad SDK's ad formats, with the size of each ad view format in dp.
 */
package com.applovin.mediation;

import android.util.Size;

public final class MaxAdFormat {

    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50);
    public static final MaxAdFormat LEADER = new MaxAdFormat("LEADER", 728, 90);
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC", 300, 250);

    private final String label;
    private final Size size;

    private MaxAdFormat(String label, int width, int height) {
        this.label = label;
        this.size = new Size(width, height);
    }

    public Size getSize() {
        return size;
    }

    public String getLabel() {
        return label;
    }
}
