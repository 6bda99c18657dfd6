/*
 * Checks that EventLogSender posts one JSON record for each call and logs the outcome. The HTTP
 * proxy properties send the requests to a local server that captures each record. Each test reads
 * the posted body with takeRecord and checks its fields and whether error_reason is present. It
 * then waits for the logged outcome lines so the background sends finish inside the test.
 */
package com.bravotra.sdk;

import com.bravotra.sdk.reporting.EventLogSender;
import com.bravotra.sdk.stubs.EventLogServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.calvonia.adplugin.TestSupport.countLogged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class EventLogSenderTest {

    /**
     * The log text each completed send is expected to write under its tag.
     */
    private static final String OUTCOME = "send custom event log returned status: 200";
    private EventLogServer server;

    // The sender's fixed endpoint is reached through the JVM's HTTP proxy: the stand-in.
    @Before
    public void start() throws Exception {
        server = new EventLogServer();
        // Plain http URLs follow these JVM properties, so every request goes to the local port
        // whatever host it names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stop() {
        // Cleared so that later tests connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    // Waits for the senders' threads to log n outcomes, so none logs into the next test.
    private static int awaitOutcomes(int n) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, then returns whatever count it
        // reached so a failing assertion shows it.
        for (int i = 0; i < 500 && countLogged("BravoTraBanner", OUTCOME) < n; i++) {
            Thread.sleep(10);
        }
        return countLogged("BravoTraBanner", OUTCOME);
    }

    @Test
    public void sendPostsOneRecordAndLogsTheOutcome() throws Exception {
        EventLogSender.send("hash-1", "item-1", "impression", "");
        JSONObject record = new JSONObject(server.takeRecord());
        assertEquals("hash-1", record.getString("request_hash"));
        assertEquals("item-1", record.getString("item_id"));
        assertEquals("impression", record.getString("event"));
        // An empty reason is left out of the record altogether.
        assertFalse(record.has("error_reason"));
        assertEquals(1, awaitOutcomes(1));
    }

    @Test
    public void errorReasonIsSentOnlyWhenNonEmpty() throws Exception {
        EventLogSender.send("hash-2", "item-2", "error", "no fill");
        assertEquals("no fill", new JSONObject(server.takeRecord()).getString("error_reason"));
        // null is handled like an empty reason, so the key is absent again.
        EventLogSender.send("hash-3", "item-3", "error", null);
        assertFalse(new JSONObject(server.takeRecord()).has("error_reason"));
        // Waits for both sends to finish without asserting the count.
        awaitOutcomes(2);
    }
}
