package com.briridor.virtuososdk.proxy;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import okio.BufferedSource;

/**
 * The local web server's answer (a MockWebServer response): a status line, headers and a body,
 * either held in full or read from a source of known length (whose connection is closed after
 * it).
 */
public class VirtuosoServerResponse {
    private final MockResponse response = new MockResponse();
    private BufferedSource continuousBody;
    private long continuousLength = -1;
    private HttpURLConnection connection;
    private boolean headResponse;

    public VirtuosoServerResponse setStatus(String status) {
        response.setStatus(status);
        return this;
    }

    public String getStatus() {
        return response.getStatus();
    }

    /** Sets the status line for the code, with its standard reason. */
    public VirtuosoServerResponse setResponseCode(int code) {
        response.setResponseCode(code);
        return this;
    }

    public VirtuosoServerResponse addHeader(String name, Object value) {
        response.addHeader(name, value);
        return this;
    }

    public VirtuosoServerResponse setHeader(String name, Object value) {
        response.setHeader(name, value);
        return this;
    }

    public VirtuosoServerResponse setBody(String body) {
        response.setBody(body);
        return this;
    }

    public VirtuosoServerResponse setBody(Buffer body) {
        response.setBody(body);
        return this;
    }

    /** Sends the body from the source: length bytes (all when negative), then closes the connection. */
    public VirtuosoServerResponse setContinuousBody(BufferedSource source, long length, HttpURLConnection connection) {
        this.continuousBody = source;
        this.continuousLength = length;
        this.connection = connection;
        return this;
    }

    /** Answers a HEAD request: the headers without the body. */
    public VirtuosoServerResponse setHeadResponse() {
        headResponse = true;
        return this;
    }

    /** The response that the server writes; a continuous body is read here. */
    MockResponse toMockResponse() {
        try {
            if (continuousBody != null) {
                Buffer body = new Buffer();
                if (continuousLength >= 0) continuousBody.readFully(body, continuousLength);
                else continuousBody.readAll(body);
                response.setBody(body);
            }
        } catch (IOException e) {
            response.setResponseCode(500);
        } finally {
            close();
        }
        if (headResponse) {
            String length = response.getHeaders().get("Content-Length");
            response.setBody(new Buffer());
            if (length != null) response.setHeader("Content-Length", length);
        }
        return response;
    }

    public void close() {
        try {
            if (continuousBody != null) continuousBody.close();
        } catch (IOException ignored) {
        }
        if (connection != null) connection.disconnect();
    }
}
