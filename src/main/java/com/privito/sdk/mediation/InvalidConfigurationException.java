package com.privito.sdk.mediation;

/**
 * No adapter can be built for a command.
 */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
