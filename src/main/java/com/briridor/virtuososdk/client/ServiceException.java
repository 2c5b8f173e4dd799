package com.briridor.virtuososdk.client;

/**
 * A call to the download service that failed.
 */
public class ServiceException extends Exception {
    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
