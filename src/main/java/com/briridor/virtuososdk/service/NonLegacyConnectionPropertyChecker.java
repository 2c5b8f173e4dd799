package com.briridor.virtuososdk.service;

import java.net.HttpURLConnection;

/**
 * The properties of an open connection, read with the long-valued accessors.
 */
class NonLegacyConnectionPropertyChecker {
    private final HttpURLConnection connection;

    NonLegacyConnectionPropertyChecker(HttpURLConnection connection) {
        this.connection = connection;
    }

    /** The content length; -1 when unknown. */
    long getLength() {
        return connection.getContentLengthLong();
    }
}
