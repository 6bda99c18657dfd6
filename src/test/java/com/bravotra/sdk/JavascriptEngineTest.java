/*
 * Tests JavascriptEngine against a local MockWebServer under Robolectric by reading the scripts it
 * hands to the shadowed WebView. Volley delivers its results on the main looper, so tests idle
 * that looper, through await or a polling loop, until the expected script or result appears. The
 * cases cover page scripts run behind the callback-map prelude, and bridge requests answered as JS
 * callback calls with quoted bodies and stored headers. They also cover the ready listener, fired
 * by page load or a timed fallback, URL-building and HTTP error texts, a blocking require, timers,
 * and cache lifetimes taken from Cache-Control.
 */
package com.bravotra.sdk;

import android.os.Looper;
import android.webkit.WebView;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.bravotra.sdk.javascript.JavascriptEngine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.calvonia.adplugin.TestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JavascriptEngineTest.DebuggedWebView.class)
public class JavascriptEngineTest {

    // Records whether remote debugging of WebViews was turned on.
    @Implements(WebView.class)
    public static class DebuggedWebView extends ShadowWebView {
        /**
         * Static, so its value carries over between tests in one JVM; it holds only the last
         * call's argument.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    /**
     * A fresh server for each test instance; setUp binds it to loopback on a free port.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Collects every engine built in a test in the order each reports ready.
     */
    private final List<JavascriptEngine> readied = new ArrayList<>();
    private JavascriptEngine engine;
    private ShadowWebView web;

    @Before
    public void setUp() throws Exception {
        // The request queue is static and holds the first test's context (and its cache folder).
        ReflectionHelpers.setStaticField(JavascriptEngine.class, "requestQueue", null);
        // Port 0 picks any free port, which url() reads back.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        engine = newEngine();
        // Shadow of the engine's private WebView, used to read the last script it evaluated.
        web = shadowOf((WebView) ReflectionHelpers.getField(engine, "webView"));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private JavascriptEngine newEngine() {
        // The ready listener is a method reference that adds the engine to readied.
        return new JavascriptEngine(RuntimeEnvironment.getApplication(), readied::add);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    // Volley answers on the main looper: idle it until the WebView was given a script with this text.
    private String await(String text) throws InterruptedException {
        // String.valueOf turns a missing script into the text null, so the loop keeps waiting
        // instead of throwing; after 500 rounds of about 10 ms it returns whatever was last
        // evaluated.
        for (int i = 0; i < 500 && !String.valueOf(web.getLastEvaluatedJavascript()).contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return web.getLastEvaluatedJavascript();
    }

    private static String responseKey(String script) {
        // Pulls the key from a call such as getResponse("k1"), giving k1, which engine.getResponse
        // accepts.
        Matcher m = Pattern.compile("getResponse\\(\"([^\"]+)\"\\)").matcher(script);
        assertTrue(script, m.find());
        return m.group(1);
    }

    @Test
    public void pageScriptsRunAndBridgeRequestsAnswerThePage() throws Exception {
        // Responses are served in queue order: the page script first, then the bridge request's
        // answer.
        server.enqueue(new MockResponse().setBody("start()"));
        server.enqueue(new MockResponse().setBody("hello").addHeader("X-Ad", "7"));
        engine.evaluate("init()");
        String evaluated = web.getLastEvaluatedJavascript();
        // A direct evaluate runs at once, and the script starts with a check on bravotraCBMap's
        // type and ends with the caller's code.
        assertTrue(evaluated.startsWith("if(typeof(bravotraCBMap)") && evaluated.endsWith("};init()"));

        // With no callback, fetch evaluates the downloaded text behind the same prelude.
        engine.fetch(url("/page.js"), null);
        assertTrue(await("start()").endsWith("};start()"));

        // A GET's JSON data becomes the query string, so {"slot":"top"} is requested as
        // /ad?slot=top.
        engine.request(url("/ad"), "{\"slot\":\"top\"}", "GET", "cb1");
        String answer = await("bravotraCBMap[\"cb1\"]");
        assertEquals("/page.js", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        assertEquals("/ad?slot=top", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        String key = responseKey(answer);
        // The callback gets null as the error, the body as a JS string, and the headers parsed
        // from the text stored under the key.
        assertEquals("bravotraCBMap[\"cb1\"](null,\"hello\",JSON.parse(Android.getResponse(\"" + key + "\")))", answer);
        // The response headers are kept on the engine as JSON text, looked up by that key.
        assertEquals("7", new JSONObject(engine.getResponse(key)).getString("X-Ad"));

        engine.log("page shown");
        // logged checks for the text in the log output under the engine's tag.
        assertTrue(logged("BravoTra.JavascriptEngine", "page shown"));
        // the app is no debug build
        assertFalse(DebuggedWebView.debugging);
    }

    @Test
    public void readyListenerIsToldOnceByPageOrFallback() {
        WebView view = ReflectionHelpers.getField(engine, "webView");
        // A finished page readies the engine; idling for 300 ms also passes the 200 ms fallback,
        // and readied still holds one entry, so the listener fires only once.
        web.getWebViewClient().onPageFinished(view, "about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, readied.size());
        assertTrue(engine.isReady());

        JavascriptEngine late = newEngine();
        // 199 ms after construction the fallback has not yet fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertFalse(late.isReady());
        // At 200 ms the fallback readies the new engine without any page having loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(late, readied.get(1));
        WebView lateView = ReflectionHelpers.getField(late, "webView");
        // A page finish after the fallback sends no second notice, so readied stays at two.
        shadowOf(lateView).getWebViewClient().onPageFinished(lateView, "about:blank");
        assertEquals(2, readied.size());
    }

    @Test
    public void bridgeCallsQuoteTheirAnswersIntoTheCallbackMap() throws Exception {
        // The quotes and newline here, and later a backslash and CRLF, test how bodies are escaped
        // into a JS string literal.
        server.enqueue(new MockResponse().setBody("say \"hi\"\nbye"));
        server.enqueue(new MockResponse().setBody("{\"ad\":\"x\"}").addHeader("X-Ad", "7"));
        server.enqueue(new MockResponse().setBody("lib()"));
        engine.request(url("/text"), "{}", "GET", "q");
        // The body say "hi", a line feed, then bye, appears in the script as "say \"hi\"\nbye".
        assertTrue(await("[\"q\"]").startsWith("bravotraCBMap[\"q\"](null,\"say \\\"hi\\\"\\nbye\",JSON.parse("));

        // requestJSON passes the stored response twice: parsed whole as the result, and its
        // headers member as the third argument.
        engine.requestJSON(url("/json"), "{}", "GET", "j");
        String answer = await("[\"j\"]");
        String expression = "JSON.parse(Android.getResponse(\"" + responseKey(answer) + "\"))";
        assertEquals("bravotraCBMap[\"j\"](null," + expression + "," + expression + ".headers)", answer);
        // The stored text merges the body's fields with a headers object.
        JSONObject parsed = new JSONObject(engine.getResponse(responseKey(answer)));
        assertEquals("x", parsed.getString("ad"));
        assertEquals("7", parsed.getJSONObject("headers").getString("X-Ad"));

        // require blocks its caller (the page's bridge thread) until Volley answers on the main looper.
        FutureTask<String> require = new FutureTask<>(() -> engine.require(url("/lib.js")));
        // Runs on another thread because require waits for a result delivered on the main looper,
        // which this thread has to keep idling.
        new Thread(require).start();
        for (int i = 0; i < 500 && !require.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // require returns the downloaded text to its caller.
        assertEquals("lib()", require.get(1, TimeUnit.SECONDS));

        // Schedules the callback for t to run after 500 ms on the main looper.
        engine.MFTimeout("t", 500);
        // At 499 ms the callback has not run; one more millisecond runs it with no arguments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(web.getLastEvaluatedJavascript().contains("[\"t\"]"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("bravotraCBMap[\"t\"]()", web.getLastEvaluatedJavascript());

        // C:, a backslash, new, CR and LF must come out as "C:\\new\r\n", each escaped in the
        // literal.
        server.enqueue(new MockResponse().setBody("C:\\new\r\n"));
        engine.request(url("/path"), "{}", "GET", "p");
        assertTrue(await("[\"p\"]").startsWith("bravotraCBMap[\"p\"](null,\"C:\\\\new\\r\\n\",JSON.parse("));
    }

    @Test
    public void unbuildableUrlsAndHttpErrorsAnswerWithTheErrorText() throws Exception {
        // Data that is not JSON fails at once, before any request. The message joins the URL and
        // the data with a comma, and request and requestJSON word it differently.
        engine.request(url("/a"), "not json", "GET", "u1");
        assertEquals("bravotraCBMap[\"u1\"](\"unable to build URL " + url("/a") + ",not json\")", web.getLastEvaluatedJavascript());
        engine.requestJSON(url("/a"), "not json", "GET", "u2");
        assertEquals("bravotraCBMap[\"u2\"](\"Error: Unable to build URL " + url("/a") + ",not json\")", web.getLastEvaluatedJavascript());

        // 500 turns into Volley's ServerError and 404 into its ClientError; the callback gets the
        // exception's class name as its error string.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down"));
        server.enqueue(new MockResponse().setResponseCode(404).setBody("gone"));
        engine.request(url("/a"), "{}", "GET", "e1");
        assertEquals("bravotraCBMap[\"e1\"](\"com.android.volley.ServerError\")", await("[\"e1\"]"));
        engine.requestJSON(url("/a"), "{}", "GET", "e2");
        assertEquals("bravotraCBMap[\"e2\"](\"com.android.volley.ClientError\")", await("[\"e2\"]"));

        server.enqueue(new MockResponse().setResponseCode(503).setBody("busy"));
        List<Exception> errors = new ArrayList<>();
        // With a callback, fetch hands it the Volley error; the 503 arrives as ServerError.
        engine.fetch(url("/down.js"), (error, result) -> errors.add(error));
        for (int i = 0; i < 500 && errors.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one callback is required, and the message shows the list if not.
        assertTrue(String.valueOf(errors), errors.size() == 1 && errors.get(0) instanceof ServerError);
    }

    @Test
    public void fetchKeepsTheScriptForItsMaxAge() throws Exception {
        // Three scripts: one with max-age=60, one with no Cache-Control, and one with max-age=30
        // followed by another directive.
        server.enqueue(new MockResponse().setBody("kept()").addHeader("Cache-Control", "max-age=60"));
        server.enqueue(new MockResponse().setBody("plain()"));
        server.enqueue(new MockResponse().setBody("listed()").addHeader("Cache-Control", "max-age=30, public"));
        engine.fetch(url("/kept.js"), null);
        await("kept()");
        // Replaces the last script so that the second await has to see kept() evaluated again.
        engine.evaluate("");
        engine.fetch(url("/kept.js"), null);
        assertTrue(await("kept()").endsWith("kept()"));
        // The second fetch came from the cache, so only one request reached the server.
        assertEquals(1, server.getRequestCount());
        engine.fetch(url("/plain.js"), null);
        await("plain()");
        engine.fetch(url("/listed.js"), null);
        assertTrue(await("listed()").endsWith("listed()"));

        // The static queue's cache is reached by reflection to read each entry's expiry time.
        Cache cache = ReflectionHelpers.<RequestQueue>getStaticField(JavascriptEngine.class, "requestQueue").getCache();
        // Ages in tens of seconds: max-age=60, an hour without a Cache-Control header, and max-age=30.
        long now = System.currentTimeMillis();
        // ttl is an absolute time in milliseconds, so (ttl − now) / 10000 rounded gives 6 for 60
        // s, 360 for an hour (3,600,000 ms) and 3 for 30 s.
        assertEquals(6, Math.round((cache.get(url("/kept.js")).ttl - now) / 10000.0));
        assertEquals(360, Math.round((cache.get(url("/plain.js")).ttl - now) / 10000.0));
        assertEquals(3, Math.round((cache.get(url("/listed.js")).ttl - now) / 10000.0));
    }
}
