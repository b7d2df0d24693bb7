/*
 * Lists the ad sizes a request can ask for: two fixed banner sizes and a full-screen interstitial.
 */
package com.privito.sdk.mediation;

public enum BannerSize {

    BANNER_SIZE_320x50,
    BANNER_SIZE_728x90,
    BANNER_SIZE_INTERSTITIAL

}
