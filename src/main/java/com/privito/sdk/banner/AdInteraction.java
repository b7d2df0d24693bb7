package com.privito.sdk.banner;

/**
 * What the user last did with an ad.
 */
public enum AdInteraction {
    INITIAL,
    CLICK
}
