package com.briridor.virtuososdk.proxy;

import com.briridor.common.utility.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Headers;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * A small HTTP/1.1 server on a local address: each connection's request goes to the dispatcher,
 * and its answer is written back before the connection closes.
 */
public class VirtuosoWebServer {
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private VirtuosoQueueDispatcher dispatcher;
    private ServerSocket serverSocket;

    public void setDispatcher(VirtuosoQueueDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** Listens on the address and port (0 for any free port). */
    public synchronized void start(InetAddress address, int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port));
        final ServerSocket socket = serverSocket;
        executor.execute(() -> {
            while (!socket.isClosed()) {
                try {
                    final Socket connection = socket.accept();
                    executor.execute(() -> serve(connection));
                } catch (IOException e) {
                    if (!socket.isClosed()) Logger.w("Local web server accept failed", e);
                }
            }
        });
    }

    public synchronized int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    private void serve(Socket connection) {
        VirtuosoServerResponse response = null;
        try (Socket s = connection) {
            BufferedSource in = Okio.buffer(Okio.source(s));
            String requestLine = in.readUtf8LineStrict();
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) return;
            Headers.Builder headers = new Headers.Builder();
            for (String line = in.readUtf8LineStrict(); !line.isEmpty(); line = in.readUtf8LineStrict()) {
                headers.add(line);
            }
            response = dispatcher.dispatch(new RecordedRequest(parts[0], parts[1], headers.build()), executor);
            BufferedSink out = Okio.buffer(Okio.sink(s));
            out.writeUtf8(response.getStatus()).writeUtf8("\r\n");
            Headers responseHeaders = response.getHeaders();
            for (int i = 0; i < responseHeaders.size(); i++) {
                out.writeUtf8(responseHeaders.name(i)).writeUtf8(": ").writeUtf8(responseHeaders.value(i)).writeUtf8("\r\n");
            }
            out.writeUtf8("Connection: close\r\n\r\n");
            response.writeBody(out);
            out.flush();
        } catch (IOException e) {
            if (Logger.shouldLog(3)) Logger.d("Local web server connection ended: " + e.getMessage());
        } finally {
            if (response != null) response.close();
        }
    }

    public synchronized void close() throws IOException {
        if (serverSocket != null) serverSocket.close();
        executor.shutdown();
    }
}
