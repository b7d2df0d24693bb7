package com.privito.sdk.banner;

/**
 * GET_AD: the ad server's own ad, fetched with get-ad; GET_CLIENT_AD: a client network's ad.
 */
public enum CommandType {
    GET_AD,
    GET_CLIENT_AD
}
