package com.privito.sdk.network;

/**
 * Mobile country and network codes of the SIM's operator.
 */
public final class MobileOperatorParams {
    public final int mcc;
    public final int mnc;

    public MobileOperatorParams(int mcc, int mnc) {
        this.mcc = mcc;
        this.mnc = mnc;
    }
}
