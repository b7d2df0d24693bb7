package com.privito.sdk.mediation;

/**
 * Why an adapter did not deliver an ad; sent to the ad server by name.
 */
public enum AdapterStatus {
    NO_FILL,
    ERROR
}
