package com.privito.sdk.mediation;

/**
 * How much of a view must be on screen to count as seen, in percent of its area.
 */
public class VisibilityOptions {
    public final int minVisiblePercent;

    public VisibilityOptions(int minVisiblePercent) {
        this.minVisiblePercent = minVisiblePercent;
    }
}
