package com.privito.sdk.mediation;

/**
 * Outcome of an ad server request, as its "status" field names it.
 */
public enum ResponseStatus {
    OK,
    EMPTY,
    ERROR
}
