/*
 * Holds a received request's method, path and headers, none of which change after construction.
 * getHeader looks up by name through okhttp's Headers, which matches names without regard to case
 * and returns the last value, or null when the header is absent.
 */
package com.briridor.virtuososdk.proxy;

import okhttp3.Headers;

/**
 * A request the local web server received: its method, path and headers.
 */
public class RecordedRequest {
    private final String method;
    private final String path;
    private final Headers headers;

    public RecordedRequest(String method, String path, Headers headers) {
        this.method = method;
        this.path = path;
        this.headers = headers;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public Headers getHeaders() {
        return headers;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }
}
