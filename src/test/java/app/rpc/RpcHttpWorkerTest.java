/*
 * Tests the RPC worker built by HttpWorkerFactory against a GatewayStandIn. It covers the headers
 * the worker sends, what it keeps from the gateway's answer, self-encryption of the body, the
 * choice of link type, the error codes written to the monitor and the Retryable2 exchange. Each
 * test builds OriginRequest objects with a fixed AppId and id/UUID params, then reads the sent
 * headers back from the raw request. Link and encryption choices depend on static switches in
 * SelfEncryptConfig, SpdyUtils, RpcBlackList and ConfigSource, which tearDown resets so that one
 * test does not carry them into the next.
 */
package app.rpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import attr.AttrCache;

import common.ConfigSource;

import config.DtnConfigKey;

import crypto.SelfEncryptConfig;

import gateway.GatewayStandIn;

import http.BaseHttpWorker;

import ipc.RpcBlackList;

import java.nio.charset.StandardCharsets;

import network.SpdyUtils;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.ConfigCenter;
import util.ConfigKeys;
import util.RetryManager;

@RunWith(RobolectricTestRunner.class)
public class RpcHttpWorkerTest {
    private final HttpWorkerFactory factory = new HttpWorkerFactory(RuntimeEnvironment.getApplication());
    private GatewayStandIn gateway;

    @Before
    public void setUp() throws Exception {
        // A fresh gateway for each test, answering for test.retryable.
        gateway = new GatewayStandIn("test.retryable");
    }

    @After
    public void tearDown() {
        gateway.close();
        SelfEncryptConfig.enabled = false;
        SelfEncryptConfig.key = null;
        SelfEncryptConfig.gwWhiteList.clear();
        SpdyUtils.spdySupported = false;
        RpcBlackList.enabledForAll = false;
        ConfigSource.switchGroup = null;
    }

    private OriginRequest request(String operationType, String id, String body) {
        OriginRequest request = new OriginRequest(gateway.url());
        request.addHeader("AppId", "TEST_APP");
        request.setOperationType(operationType);
        // id becomes the RpcId header and the TRACEID suffix; UUID appears in TRACE_INFO after the
        // operation type.
        request.addParam("id", id);
        request.addParam("UUID", "u" + id);
        request.setBodyBytes(body.getBytes(StandardCharsets.UTF_8));
        return request;
    }

    private static String sent(OriginRequest request, String header) {
        // Reads what was actually sent; an absent header makes getFirstHeader return null and this
        // call throw.
        return request.getRawRequest().getFirstHeader(header).getValue();
    }

    @Test
    public void callThroughFactorySendsRpcHeadersAndKeepsWhatTheGatewayAnswers() throws Exception {
        OriginRequest first = request("test.retryable", "7", "{\"a\":1}");
        BaseHttpWorker worker = factory.createWorker(first);
        HttpResponse response = worker.call();

        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("{\"a\":1}", EntityUtils.toString(response.getEntity()));
        assertEquals("7", sent(first, "RpcId"));
        assertTrue(sent(first, "TRACEID").endsWith("_7"));
        assertFalse(sent(first, "TRACEID").startsWith("null"));
        // On the first call the operation is not yet retryable and no attributes are cached, so
        // both headers are "0". The answer then registers the operation in RetryManager and caches
        // attributes at version 1, so the second call sends "1" for both.
        assertEquals("0", sent(first, "Retryable2"));
        assertEquals("0", sent(first, "rpc-attr-version"));
        assertEquals("gateway-stand-in", worker.netContext.getMonitor().get("gwType"));
        assertEquals("1000", worker.netContext.getMonitor().get("GW_RS"));
        // TRACE_INFO joins the operation type and the UUID param with a semicolon.
        assertEquals("test.retryable;u7", worker.netContext.getMonitor().get("TRACE_INFO"));
        assertTrue(RetryManager.getInstance().isRetryable("test.retryable", false));
        assertEquals(1, AttrCache.getInstance().get("TEST_APP_test.retryable").getVersion());

        OriginRequest second = request("test.retryable", "8", "{}");
        factory.createWorker(second).call();
        assertEquals("1", sent(second, "Retryable2"));
        assertEquals("1", sent(second, "rpc-attr-version"));
    }

    @Test
    public void selfEncryptionEncryptsThePostBodyToAWhiteListedGatewayAndLeavesGetPlain() throws Exception {
        byte[] plain = "{\"amount\":100}".getBytes(StandardCharsets.UTF_8);
        OriginRequest notListed = request("test.pay", "8", "{\"amount\":100}");
        notListed.encryptEnabled = true;
        notListed.encryptKey = "k1";
        assertArrayEquals(plain, EntityUtils.toByteArray(factory.createWorker(notListed).call().getEntity()));

        SelfEncryptConfig.gwWhiteList.add("127.0.0.1");
        OriginRequest post = request("test.pay", "9", "{\"amount\":100}");
        post.encryptEnabled = true;
        post.encryptKey = "k1";
        BaseHttpWorker worker = factory.createWorker(post);
        byte[] received = EntityUtils.toByteArray(worker.call().getEntity());

        // The gateway echoes what it got, so the 14-byte JSON arrived as 32 bytes without the
        // plain text, marked by the two encryption headers and by SLEN "T" in the monitor.
        assertEquals(32, received.length);
        assertFalse(new String(received, StandardCharsets.ISO_8859_1).contains("amount"));
        assertEquals("1", sent(post, "x-mgs-encryption"));
        assertEquals("mgss", sent(post, "X-Content-Encoding"));
        assertEquals("T", worker.netContext.getMonitor().get("SLEN"));

        OriginRequest get = request("test.pay", "10", "{\"amount\":100}");
        get.method = "GET";
        get.encryptEnabled = true;
        get.encryptKey = "k1";
        worker = factory.createWorker(get);
        // A GET keeps the body plain and sets neither the encryption header nor SLEN, even with
        // the gateway white-listed.
        assertArrayEquals(plain, EntityUtils.toByteArray(worker.call().getEntity()));
        assertNull(get.getRawRequest().getFirstHeader("x-mgs-encryption"));
        assertNull(worker.netContext.getMonitor().get("SLEN"));
    }

    private BaseHttpWorker linkChoice(String operationType) {
        // Only the link decision runs: specialRpcGoSpdy sets the netContext fields without sending
        // anything.
        BaseHttpWorker worker = factory.createWorker(request(operationType, "1", ""));
        worker.specialRpcGoSpdy();
        return worker;
    }

    @Test
    public void linkChoiceFollowsTheApiListAndTheGrayLists() {
        ConfigCenter.getInstance().putConfig(DtnConfigKey.GO_SPDY_APIS, "test.spdy,test.other");
        ConfigCenter.getInstance().putConfig(ConfigKeys.getBlockListKey(), "");
        // With a blank block list a listed API stays at linkType 0. Once the list is non-blank, a
        // listed API gets 2 without SPDY support and 4 with it, and an unlisted one stays at 0.
        assertEquals("a blank block list keeps the default link", 0, linkChoice("test.spdy").netContext.linkType);
        ConfigCenter.getInstance().putConfig(ConfigKeys.getBlockListKey(), "test.block");
        assertEquals(2, linkChoice("test.spdy").netContext.linkType);
        assertEquals(0, linkChoice("test.plain").netContext.linkType);
        SpdyUtils.spdySupported = true;
        assertEquals(4, linkChoice("test.spdy").netContext.linkType);

        RpcBlackList.operationTypes.add("test.ipc");
        RpcBlackList.enabledForAll = true;
        ConfigCenter.getInstance().putConfig(DtnConfigKey.IPC_ERROR_GO_SPDY, "G1,G2");
        ConfigCenter.getInstance().putConfig(DtnConfigKey.IPC_ERROR_ALL_RPC_GO_SPDY, "G2");
        // G3 is in neither gray list, so a blacklisted operation sets neither flag and keeps
        // linkType 0.
        ConfigSource.switchGroup = "G3";
        BaseHttpWorker worker = linkChoice("test.ipc");
        assertFalse(worker.netContext.ipcGoSpdy || worker.netContext.globalGoSpdy);
        assertEquals(0, worker.netContext.linkType);
        // With the group in the IPC gray list, only operations in RpcBlackList get ipcGoSpdy and
        // linkType 4; SPDY support is still on from above.
        ConfigSource.switchGroup = "G1";
        worker = linkChoice("test.ipc");
        assertTrue(worker.netContext.ipcGoSpdy);
        assertFalse(worker.netContext.globalGoSpdy);
        assertEquals(4, worker.netContext.linkType);
        assertFalse(linkChoice("test.plain").netContext.ipcGoSpdy);
        // With the group in the all-RPC gray list, any operation gets globalGoSpdy and linkType 4.
        ConfigSource.switchGroup = "G2";
        worker = linkChoice("test.plain");
        assertTrue(worker.netContext.globalGoSpdy);
        assertEquals(4, worker.netContext.linkType);
    }

    @Test
    public void errorCodeComesFromTheErrorWithTheDeviceCheckFirst() throws Exception {
        // Port 9 on loopback has no listener here, so the send fails and the worker throws
        // IllegalStateException after recording the default code.
        OriginRequest failing = new OriginRequest("http://127.0.0.1:9/gateway.do");
        failing.setOperationType("test.fail");
        BaseHttpWorker worker = factory.createWorker(failing);
        try {
            worker.call();
            fail("nothing listens on the port");
        } catch (IllegalStateException expected) {
            assertEquals("RPC_DEFAULT", worker.netContext.getMonitor().get("U_ERR_CODE"));
        }

        // putMonitorLogs maps the ERROR text. The login refresh message gives RPC_LOGIN_REFRESH,
        // but with deviceCheck set RPC_DEVICE_CHECK takes precedence. A code already present is
        // kept, and a null error leaves the code null.
        assertEquals("RPC_LOGIN_REFRESH", errorCode(false, "Login refresh check don't pass", null));
        assertEquals("RPC_DEVICE_CHECK", errorCode(true, "Login refresh check don't pass", null));
        assertEquals("kept", errorCode(true, "any", "kept"));
        assertNull(errorCode(true, null, null));
    }

    private String errorCode(boolean deviceCheck, String error, String earlierCode) {
        OriginRequest request = request("test.error", "1", "");
        request.deviceCheck = deviceCheck;
        BaseHttpWorker worker = factory.createWorker(request);
        // The monitor is filled in directly so that putMonitorLogs can be checked without a
        // failing call.
        worker.netContext.getMonitor().put("ERROR", error);
        worker.netContext.getMonitor().put("U_ERR_CODE", earlierCode);
        worker.putMonitorLogs();
        return worker.netContext.getMonitor().get("U_ERR_CODE");
    }

    @Test
    public void retryable2AddsOnOneRemovesOnZeroAndTheRequestFlagIsSent() throws Exception {
        // Both "1" and "true" leave the operation retryable.
        RpcHttpWorker.retryFromHeader("1", "test.flag");
        assertTrue(RetryManager.getInstance().isRetryable("test.flag", false));
        RpcHttpWorker.retryFromHeader("true", "test.flag");
        assertTrue(RetryManager.getInstance().isRetryable("test.flag", false));

        OriginRequest request = request("test.flag", "12", "{}");
        // The request's own retryable flag makes the worker send Retryable2 "1" even though
        // RetryManager no longer holds the operation. The gateway, built for test.retryable,
        // answers 0, and the operation stays out.
        request.retryable = true;
        RetryManager.getInstance().removeRetry("test.flag");
        factory.createWorker(request).call();
        assertEquals("1", sent(request, "Retryable2"));
        assertFalse("the gateway answered 0", RetryManager.getInstance().isRetryable("test.flag", false));
    }
}
