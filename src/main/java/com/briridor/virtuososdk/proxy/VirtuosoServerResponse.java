package com.briridor.virtuososdk.proxy;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Headers;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;

/**
 * The local web server's answer: a status line, headers and a body, either held in full or
 * streamed from a source of known length (whose connection is closed after it).
 */
public class VirtuosoServerResponse {
    private String status = "HTTP/1.1 200 OK";
    private final Headers.Builder headers = new Headers.Builder();
    private Buffer body;
    private BufferedSource continuousBody;
    private long continuousLength = -1;
    private HttpURLConnection connection;
    private boolean headResponse;

    public VirtuosoServerResponse setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getStatus() {
        return status;
    }

    /** Sets the status line for the code, with its standard reason. */
    public VirtuosoServerResponse setResponseCode(int code) {
        String reason;
        switch (code) {
            case 200: reason = "OK"; break;
            case 206: reason = "Partial Content"; break;
            case 301: reason = "Moved Permanently"; break;
            case 403: reason = "Forbidden"; break;
            case 404: reason = "Not Found"; break;
            case 416: reason = "Requested Range Not Satisfiable"; break;
            case 500: reason = "Internal Server Error"; break;
            default: reason = code < 400 ? "OK" : "Error"; break;
        }
        return setStatus("HTTP/1.1 " + code + " " + reason);
    }

    public VirtuosoServerResponse addHeader(String name, Object value) {
        headers.add(name, String.valueOf(value));
        return this;
    }

    public VirtuosoServerResponse setHeader(String name, Object value) {
        headers.set(name, String.valueOf(value));
        return this;
    }

    public Headers getHeaders() {
        return headers.build();
    }

    public VirtuosoServerResponse setBody(String body) {
        return setBody(new Buffer().writeUtf8(body));
    }

    public VirtuosoServerResponse setBody(Buffer body) {
        this.body = body;
        setHeader("Content-Length", body.size());
        return this;
    }

    /** Streams the body from the source: length bytes, then the connection (if any) is closed. */
    public VirtuosoServerResponse setContinuousBody(BufferedSource source, long length, HttpURLConnection connection) {
        this.continuousBody = source;
        this.continuousLength = length;
        this.connection = connection;
        if (length >= 0) setHeader("Content-Length", length);
        return this;
    }

    /** Answers a HEAD request: the headers without the body. */
    public VirtuosoServerResponse setHeadResponse() {
        headResponse = true;
        return this;
    }

    /** Writes the body to the sink. */
    void writeBody(BufferedSink sink) throws IOException {
        if (headResponse) return;
        if (body != null) {
            sink.writeAll(body);
        } else if (continuousBody != null) {
            if (continuousLength >= 0) sink.write(continuousBody, continuousLength);
            else sink.writeAll(continuousBody);
        }
    }

    public void close() {
        try {
            if (continuousBody != null) continuousBody.close();
        } catch (IOException ignored) {
        }
        if (connection != null) connection.disconnect();
    }
}
