package com.privito.sdk.network;

/**
 * An ad server request could not be made or answered.
 */
public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }

    public ServerException(Throwable cause) {
        super(cause);
    }
}
