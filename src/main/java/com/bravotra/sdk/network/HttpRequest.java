/*
 * Sends one HTTP request off the caller's thread and reports it through HttpCallback. Headers and
 * an optional JSON body are set first. execute then opens the connection on a new thread and
 * applies the headers. It writes the body as a POST when there is one, reads the whole response or
 * error stream as UTF-8 text, and passes status, text and header map to the callback on that same
 * thread.
 */
package com.bravotra.sdk.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One HTTP request on HttpURLConnection: a GET, or a POST of a JSON body once setBody is called.
 * execute runs it on its own thread and answers the callback there.
 */
public class HttpRequest {

    private final String url;
    /**
     * Insertion-ordered, so headers are applied in the order they were set; setting a name again
     * replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Null keeps the request a GET, the connection's default method; any body switches execute to
     * POST.
     */
    private JSONObject body;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    /**
     * The thread reads url, headers and body when it runs, not when execute is called, so changes
     * made after execute may or may not be seen.
     */
    public void execute(final HttpCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        conn.setRequestProperty(header.getKey(), header.getValue());
                    }
                    if (body != null) {
                        // The method is set before getOutputStream opens the body, and setDoOutput
                        // is what lets the connection send one.
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        out.write(body.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    int status = conn.getResponseCode();
                    // Statuses of 400 and up deliver their body on the error stream, which may be
                    // null; getInputStream throws for them.
                    InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                    // With no stream to read, the callback gets the empty string rather than null.
                    String response = "";
                    if (in != null) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            bytes.write(buffer, 0, n);
                        }
                        in.close();
                        response = bytes.toString("UTF-8");
                    }
                    callback.onResponse(status, response, conn.getHeaderFields());
                } catch (Exception e) {
                    callback.onFailure(e);
                } finally {
                    if (conn != null) {
                        // Runs on both the success and the failure path, releasing the connection
                        // once the callback has returned.
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
}
