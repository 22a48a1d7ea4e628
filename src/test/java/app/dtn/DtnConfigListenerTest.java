/*
 * Tests how a DtnConfigListener registered with ConfigCenter turns a JSON value stored under its
 * key into a DtnConfig and then calls applyConfig. The Listener subclass registers itself on
 * construction, counts applyConfig calls and records pendingUpdate as seen during the call, so
 * each test can check both the parsed fields and whether the apply step ran. Parsed switches
 * depend on the static ConfigSource.source index, which one test changes and tearDown restores.
 * The last test drives Dtn2Preconnect directly against a loopback socket and then through
 * preconnectWhenInit.
 */
package app.dtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import env.ConfigSource;
import preconnect.Dtn2Preconnect;
import util.ConfigCenter;

@RunWith(RobolectricTestRunner.class)
public class DtnConfigListenerTest {
    private static class Listener extends DtnConfigListener {
        final String key;
        int applied;
        boolean pendingWhileApplying;

        Listener(String key) {
            this.key = key;
            // The config starts non-null because parsing into a null config fails and skips
            // applyConfig, as the malformed-input test shows.
            config = new DtnConfig();
            ConfigCenter.getInstance().addListener(this);
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public void applyConfig() {
            // Captured during the call because the tests expect pendingUpdate to be true while
            // applying and cleared once applyConfig returns.
            pendingWhileApplying = pendingUpdate;
            applied++;
        }
    }

    @After
    public void tearDown() {
        // ConfigSource.source is static and shared across tests; restoring index 0 keeps a later
        // test from reading switches at another index.
        ConfigSource.source = 0;
    }

    @Test
    public void valuePutInConfigCenterIsParsedAndApplied() {
        Listener listener = new Listener("test_dtn_a");
        ConfigCenter.getInstance().putConfig("test_dtn_a", "{\"dtn_switch\":\"64\",\"quic\":{\"mode\":2,"
                + "\"quic_support\":{\"h1\":\"64\",\"h2\":\"0\",\"h3\":\"\"},\"biz\":{\"pay\":\"1\",\"media*\":\"1\",\"*\":\"0\"}},"
                + "\"third\":{\"save_ticket\":[\".a.com\",\"b.com\",\"\"]},\"blacklist\":{\"host\":\"not-a-list\"}}");

        // One put produces one apply. "h3" with an empty string is dropped from quic_support.
        // "media*" becomes the prefix entry "media" in quicBizPrefix. ".a.com" goes to
        // saveTicketDot and "b.com" to saveTicket, while the empty entry is dropped. A blacklist
        // host that is not a list gives an empty list. Keys absent from the value keep 7000, "h1"
        // and "".
        assertEquals(1, listener.applied);
        assertTrue(listener.pendingWhileApplying);
        assertFalse(listener.pendingUpdate);
        DtnConfig parsed = listener.config;
        assertTrue(parsed.dtnSwitch);
        assertEquals("64", parsed.dtnSwitchValue);
        assertEquals(2, parsed.quicMode);
        assertEquals(2, parsed.quicSupport.size());
        assertTrue(parsed.quicSupport.get("h1"));
        assertFalse(parsed.quicSupport.get("h2"));
        assertEquals(2, parsed.quicBiz.size());
        assertTrue(parsed.quicBizPrefix.get("media"));
        assertEquals(Collections.singletonList(".a.com"), parsed.saveTicketDot);
        assertEquals(Collections.singletonList("b.com"), parsed.saveTicket);
        assertTrue(parsed.blacklistHosts.isEmpty());
        assertTrue("quic given, key missing", parsed.quic0RttEnable);
        assertEquals(7000, parsed.startTimeout);
        assertEquals("h1", parsed.thirdProtocol);
        assertEquals("", parsed.group);

        // A value under a different key never reaches this listener, so the apply count and
        // dtnSwitch stay as they were.
        ConfigCenter.getInstance().putConfig("test_dtn_other", "{\"dtn_switch\":\"0\"}");
        assertEquals(1, listener.applied);
        assertTrue(listener.config.dtnSwitch);
    }

    @Test
    public void malformedValueKeepsTheConfigAndEmptyValueChangesNothing() {
        Listener listener = new Listener("test_dtn_b");
        ConfigCenter.getInstance().putConfig("test_dtn_b", "{\"dtn_switch\":\"64\"}");
        DtnConfig before = listener.config;
        listener.pendingUpdate = true;

        // A truncated document leaves the earlier config in place, skips applyConfig and still
        // clears pendingUpdate; a JSON array instead of an object is handled the same way.
        ConfigCenter.getInstance().putConfig("test_dtn_b", "{\"dtn_switch\":");
        assertEquals(1, listener.applied);
        assertFalse(listener.pendingUpdate);
        assertTrue(listener.config.dtnSwitch);
        ConfigCenter.getInstance().putConfig("test_dtn_b", "[1]");
        assertEquals(1, listener.applied);

        listener.pendingUpdate = true;
        // An empty value is ignored entirely: pendingUpdate is not cleared and the very same
        // DtnConfig object remains.
        ConfigCenter.getInstance().putConfig("test_dtn_b", "");
        assertTrue(listener.pendingUpdate);
        assertEquals(1, listener.applied);
        assertSame(before, listener.config);

        listener.config = null;
        ConfigCenter.getInstance().putConfig("test_dtn_b", "{}");
        assertEquals("a null config fails the parse", 1, listener.applied);
        assertFalse(listener.pendingUpdate);
    }

    @Test
    public void switchesAreReadAtThisProcessSourceIndex() {
        Listener listener = new Listener("test_dtn_c");
        String value = "{\"dtn_switch\":\"64\",\"perf_not_sampling\":\"64,64,64\",\"preconnection\":\"64,0,x\","
                + "\"quic\":{}}";
        ConfigCenter.getInstance().putConfig("test_dtn_c", value);
        assertTrue(listener.config.dtnSwitch);
        assertTrue(listener.config.perfNotSampling);
        assertTrue(listener.config.preconnection);

        // At index 1 a single "64" reads as off, while "64,64,64" and "64,0,x" are read per index,
        // so perfNotSampling stays on and preconnection turns off.
        ConfigSource.source = 1;
        ConfigCenter.getInstance().putConfig("test_dtn_c", value);
        assertFalse("\"64\" names source 0 only", listener.config.dtnSwitch);
        assertTrue(listener.config.perfNotSampling);
        assertFalse(listener.config.preconnection);
        assertTrue("quic given, key missing: 64,64,64", listener.config.dtnSos);

        ConfigSource.source = 2;
        ConfigCenter.getInstance().putConfig("test_dtn_c", value);
        assertFalse("non-numeric entry", listener.config.preconnection);
    }

    @Test
    public void preconnectReachesItsTargetAndEndsEachAttempt() throws Exception {
        // Uses an ephemeral loopback port with a backlog of 1; accept waits at most five seconds
        // for the preconnect to arrive.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Dtn2Preconnect.start(new Dtn2Preconnect.PreconnectTarget[] {
                    new Dtn2Preconnect.PreconnectTarget(false, "127.0.0.1:" + server.getLocalPort())}, true);
            server.setSoTimeout(5000);
            try (Socket arrived = server.accept()) {
                assertTrue(arrived.isConnected());
            }
        }

        // Clearing the log first makes the count cover only preconnectWhenInit, which must return
        // within twenty seconds and leave exactly two entries under the Dtn2Preconnect tag.
        ShadowLog.clear();
        long start = System.nanoTime();
        new Listener("test_dtn_d").preconnectWhenInit(true);
        assertTrue(System.nanoTime() - start < 20_000_000_000L);
        assertEquals(2, ShadowLog.getLogsForTag("Dtn2Preconnect").size());
    }
}
