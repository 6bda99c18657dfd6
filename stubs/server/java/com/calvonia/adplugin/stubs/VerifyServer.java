// Stand-in for the plug-in's purchase verify server (https://www.verify-server.example/android/..., which
// can't be had): okhttp's MockWebServer on 127.0.0.1, reached as the runs' HTTPS proxy (https.proxyHost and
// https.proxyPort; it answers the CONNECT and serves the tunnel itself) with a self-signed certificate for the
// verify hosts that the JVM trusts through javax.net.ssl.trustStore. It answers each posted purchase for its
// order id: refused (result 1) unless the test accepted it (result 0).
package com.calvonia.adplugin.stubs;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public class VerifyServer {
    private static final String TAG = "VerifyServer";
    private static final String PASSWORD = "verify-server";

    private final MockWebServer server = new MockWebServer();
    private final Set<String> accepted = ConcurrentHashMap.newKeySet();
    private final BlockingQueue<String> purchases = new LinkedBlockingQueue<>();
    private volatile boolean acceptAll;

    /** Starts serving and points the JVM's HTTPS proxy and trust store at this server. */
    public void start() throws Exception {
        File dir = Files.createTempDirectory("verify-server").toFile();
        File keyFile = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keyFile.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "server",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=www.verify-server.example",
                "-ext", "SAN=dns:www.verify-server.example,dns:www.verify-debug.example")
                .redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + out);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("verify-server", keys.getCertificate("server"));
        File trustFile = new File(dir, "trust.p12");
        try (OutputStream o = new FileOutputStream(trustFile)) {
            trust.store(o, PASSWORD.toCharArray());
        }

        server.useHttps(ssl.getSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) {
                    return peek();
                }
                return answer(request);
            }

            // every connection opens with the proxy's CONNECT, after which TLS starts
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Log.i(TAG, "listening on 127.0.0.1:" + server.getPort());
    }

    private MockResponse answer(RecordedRequest request) {
        String purchase = "";
        for (String pair : request.getBody().readUtf8().split("&")) {
            if (pair.startsWith("purchaseinfo=")) {
                purchase = URLDecoder.decode(pair.substring("purchaseinfo=".length()), StandardCharsets.UTF_8);
            }
        }
        String orderId;
        try {
            orderId = new JSONObject(purchase).optString("orderId");
        } catch (JSONException e) {
            orderId = "";
        }
        int result = acceptAll || accepted.contains(orderId) ? 0 : 1;
        Log.i(TAG, request.getMethod() + " " + request.getPath() + " purchaseinfo=" + purchase + " -> result " + result);
        purchases.add(purchase);
        return new MockResponse().setBody("{\"result\":" + result + ",\"orderid\":" + JSONObject.quote(orderId) + "}");
    }

    public void accept(String orderId) {
        accepted.add(orderId);
    }

    public void setAcceptAll(boolean acceptAll) {
        this.acceptAll = acceptAll;
    }

    /** The next posted purchase (the purchaseinfo JSON), waiting up to ten seconds; null when none came. */
    public String takePurchase() throws InterruptedException {
        return purchases.poll(10, TimeUnit.SECONDS);
    }

    public void shutdown() throws Exception {
        server.shutdown();
        for (String p : new String[] {"https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore",
                "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"}) {
            System.clearProperty(p);
        }
    }
}
