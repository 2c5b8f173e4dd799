package com.briridor.virtuososdk.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * The local web server: OkHttp's MockWebServer on a local address, each request answered by the
 * dispatcher; the executor runs the dispatcher's work that outlives an answer.
 */
public class VirtuosoWebServer {
    private final MockWebServer server = new MockWebServer();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public void setDispatcher(final VirtuosoQueueDispatcher dispatcher) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                return dispatcher.dispatch(new RecordedRequest(request.getMethod(), request.getPath(), request.getHeaders()), executor)
                        .toMockResponse();
            }
        });
    }

    /** Listens on the address and port (0 for any free port). */
    public void start(InetAddress address, int port) throws IOException {
        server.start(address, port);
    }

    public int getPort() {
        return server.getPort();
    }

    public void close() throws IOException {
        server.shutdown();
        executor.shutdown();
    }
}
