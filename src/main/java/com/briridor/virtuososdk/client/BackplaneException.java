package com.briridor.virtuososdk.client;

/**
 * A backplane request that can't be made.
 */
public class BackplaneException extends Exception {
    public BackplaneException(String message) {
        super(message);
    }
}
