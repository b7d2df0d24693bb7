package com.privito.sdk.consts;

/**
 * Kind of ad a place serves.
 */
public enum BannerType {
    STANDARD,
    FULLSCREEN,
    VIDEO,
    NATIVE
}
