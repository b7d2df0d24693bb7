package com.privito.sdk.network.response;

/**
 * An ad server answer could not be read.
 */
public class ResponseException extends Exception {

    public ResponseException(Throwable cause) {
        super(cause);
    }
}
