// Stand-in for the SDK's event-log endpoint (http://events.example/sdk-event-log, which can't be
// had): an HTTP server on 127.0.0.1 that runs reach as their HTTP proxy (http.proxyHost and
// http.proxyPort). It keeps and logs each record it is sent and answers 200.
package com.bravotra.sdk.stubs;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EventLogServer {

    private final HttpServer server;
    private final BlockingQueue<String> records = new LinkedBlockingQueue<>();

    public EventLogServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                String record = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                in.close();
                Log.i("EventLogServer", exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + record);
                records.add(record);
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The next record received, waiting up to ten seconds for it; null when none came. */
    public String takeRecord() throws InterruptedException {
        return records.poll(10, TimeUnit.SECONDS);
    }

    public void shutdown() {
        server.stop(0);
    }
}
