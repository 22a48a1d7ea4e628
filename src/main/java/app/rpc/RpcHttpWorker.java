/*
 * Per-request HTTP worker with RPC-specific behavior layered on BaseHttpWorker. The constructor
 * sets up self-encryption. executeRequest sends requests flagged as RPC through RpcDtnClient, and
 * addRpcProtocolHeaders stamps the RPC id, trace id, retry, encryption and attribute-version
 * headers before sending. After a 200 RPC response, onResponse feeds shared state that later
 * requests read back: Retryable2 updates RetryManager, and x-mgs-rpc-attr fills AttrCache under an
 * "appId_operationType" key. putMonitorLogs and the SPDY methods write into the shared netContext:
 * monitor values, linkType and routing flags.
 */
package app.rpc;

import android.text.TextUtils;

import attr.AttrCache;
import attr.AttrEntry;

import common.ConfigSource;

import config.DtnConfig;
import config.DtnConfigKey;

import crypto.SelfEncrypt;
import crypto.SelfEncryptConfig;

import errorcode.ErrorCodes;

import http.BaseHttpWorker;
import http.BaseRequest;
import http.BaseWorkerFactory;

import ipc.RpcBlackList;

import network.SpdyUtils;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

import util.AppLog;
import util.CheckUtils;
import util.ConfigCenter;
import util.ConfigKeys;
import util.MonitorUtils;
import util.RetryManager;

public class RpcHttpWorker extends BaseHttpWorker {

    public RpcHttpWorker(BaseWorkerFactory factory, BaseRequest request) {
        super(factory, request);

        // specialRpcGoSpdy acts only when mode is 1, so this assignment enables that routing path
        // for every worker built here.
        netContext.mode = 1;

        // When the request carries encryption, the static SelfEncryptConfig gets the enabled flag
        // and key; these are class-level fields, so the values are seen beyond this worker.
        boolean enable = request.isEncryptEnabled();
        if (enable) {
            SelfEncryptConfig.enabled = true;
            SelfEncryptConfig.key = request.getEncryptKey();
        }

        // Runs after the config update above, because isUseSelfEncrypt reads SelfEncryptConfig;
        // with request encryption the SelfEncrypt gets the request key and the app key and secret,
        // otherwise a default one is built.
        if (isUseSelfEncrypt()) {
            if (enable) {
                selfEncrypt = new SelfEncrypt(request.getEncryptKey());
                selfEncrypt.init(request.getAppKey(), request.getAppSecret());
            } else {
                selfEncrypt = new SelfEncrypt();
            }
        }
    }

    /**
     * Builds "operationType;UUID" from request params with "-" for empty values, e.g.
     * operationType "a.b" and no UUID give "a.b;-"; a null request gives "-;-;-", and any
     * exception gives "".
     */
    @Override
    public String getTraceInfo() {
        try {
            BaseRequest baseRequest = getRequest();
            if (baseRequest == null) {
                return "-;-;-";
            }
            String operationType = valueOrDash(baseRequest.getParam("operationType"));
            String uuid = valueOrDash(baseRequest.getParam("UUID"));
            String traceInfo = operationType + ";" + uuid;
            AppLog.info("HttpWorker", "getTraceInfo: " + traceInfo);
            return traceInfo;
        } catch (Throwable e) {
            AppLog.printError("HttpWorker", "[getTraceInfo] getTraceInfo Exception = " + e.toString(), e);
            return "";
        }
    }

    /**
     * Empty or null becomes "-", so the trace format always keeps its fields.
     */
    public static String valueOrDash(String s) {
        return TextUtils.isEmpty(s) ? "-" : s;
    }

    @Override
    public void logTraceInfo() {
        putTraceInfo(getTraceInfo());
    }

    @Override
    public HttpResponse executeRequest(HttpHost httpHost, HttpRequest httpRequest, HttpContext httpContext) {
        // Only an OriginRequest with rpcFlag set goes through RpcDtnClient; every other request
        // takes the base transport.
        if (getRequest() instanceof OriginRequest && ((OriginRequest) getRequest()).isRpcFlag()) {
            return RpcDtnClient.getInstance().execute(httpRequest, httpHost, httpContext);
        }
        return super.executeRequest(httpHost, httpRequest, httpContext);
    }

    @Override
    public void onResponse(BaseRequest req, HttpResponse response) {
        // Response processing applies only to RPC calls that returned 200; anything else leaves
        // the retry, attribute and monitor state untouched.
        if (!isRpc()) {
            return;
        }
        if (response == null) {
            return;
        }
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            return;
        }
        // Each step catches its own errors, so a failure in one does not skip the others.
        processRetryHeader(response);
        processRpcServerAttr(req, response);
        processGwType(response);
    }

    /**
     * Reads Retryable2 from the response and, when the request has an operation type, updates that
     * operation's retry state.
     */
    public final void processRetryHeader(HttpResponse response) {
        try {
            Header retryable2Header = response.getFirstHeader("Retryable2");
            if (retryable2Header == null) {
                return;
            }
            String value = retryable2Header.getValue();
            AppLog.debug("HttpWorker", "response header [retryable] = " + value);
            String operationType = getOperationType();
            if (TextUtils.isEmpty(operationType)) {
                AppLog.debug("HttpWorker", "operationType is null,not rpc");
                return;
            }
            retryFromHeader(value, operationType);
        } catch (Throwable e) {
            AppLog.printError("HttpWorker", "processRetry ", e);
        }
    }

    /**
     * Caches the server's attribute JSON under "AppId_operationType", e.g. AppId "A1" and
     * operation "op.x" give "A1_op.x"; addRpcProtocolHeaders later looks up this same key.
     */
    public final void processRpcServerAttr(BaseRequest req, HttpResponse response) {
        try {
            if (TextUtils.isEmpty(getOperationType())) {
                return;
            }
            Header attrHeader = response.getFirstHeader("x-mgs-rpc-attr");
            if (attrHeader == null) {
                return;
            }
            String attrJson = attrHeader.getValue();
            if (TextUtils.isEmpty(attrJson)) {
                return;
            }
            // The AppId comes from the raw request; if that header is absent the lookup throws and
            // the catch below logs it and caches nothing.
            String appid = req.getRawRequest().getFirstHeader("AppId").getValue();
            String key = appid + "_" + getOperationType();
            AttrCache.getInstance().put(key, attrJson);
        } catch (Throwable e) {
            AppLog.error("HttpWorker", "processRpcServerAttr ex=" + e.toString());
        }
    }

    /**
     * Always records gwType after a 200 RPC response, using "-" when the header is absent, so the
     * field is present either way.
     */
    public final void processGwType(HttpResponse response) {
        try {
            Header gwType = response.getFirstHeader("gwType");
            if (gwType == null) {
                MonitorUtils.putValue(netContext.getMonitor(), "gwType", "-");
                return;
            }
            String value = gwType.getValue();
            AppLog.debug("HttpWorker", "response header [gwType] = " + value);
            MonitorUtils.putValue(netContext.getMonitor(), "gwType", value);
        } catch (Throwable e) {
            AppLog.error("HttpWorker", "processGwType ex= " + e.toString());
        }
    }

    @Override
    public void addRpcProtocolHeaders() {
        try {
            if (!isRpc()) {
                return;
            }
            // setHeader replaces any earlier RpcId or TRACEID value on the request.
            int rpcId = getRpcId();
            getHttpRequest().setHeader("RpcId", String.valueOf(rpcId));
            // The trace id gets the RPC id appended, e.g. "t1" with id 7 becomes "t1_7"; each call
            // appends again.
            netContext.traceId = netContext.traceId + "_" + rpcId;
            getHttpRequest().setHeader("TRACEID", netContext.traceId);
            AppLog.debug("HttpWorker", "TRACEID:" + netContext.traceId);
            // Retryable2 is "0" only when RetryManager marks the operation non-retryable and the
            // request is not the mock demo operation; otherwise it is "1".
            boolean isMockDemo = getRequest().isMock() && TextUtils.equals(getOperationType(),
                    "alipay.mock.test4");
            if (!RetryManager.getInstance()
                    .isRetryable(getOperationType(), getRequest().retryable) && !isMockDemo) {
                getHttpRequest().addHeader("Retryable2", "0");
            } else {
                getHttpRequest().addHeader("Retryable2", "1");
            }
            // The same isUseSelfEncrypt decision that built selfEncrypt in the constructor decides
            // whether the encryption headers are sent.
            if (isUseSelfEncrypt()) {
                getHttpRequest().addHeader("x-mgs-encryption", "1");
                getHttpRequest().addHeader("X-Content-Encoding", "mgss");
            }
            // Sends the cached attribute version so the server can tell what the client holds; "0"
            // means nothing is cached for this AppId and operation.
            if (SpdyUtils.isRpcAttrEnabled()) {
                Header appIdHeader = getHttpRequest().getFirstHeader("AppId");
                if (appIdHeader == null) {
                    // Returning here is safe because this is the last step of the method.
                    return;
                }
                String appId = appIdHeader.getValue();
                String opType = getOperationType();
                String key = appId + "_" + opType;
                AttrEntry attrEntry = AttrCache.getInstance().get(key);
                if (attrEntry == null) {
                    getHttpRequest().addHeader("rpc-attr-version", "0");
                } else {
                    getHttpRequest().addHeader("rpc-attr-version", String.valueOf(attrEntry.getVersion()));

                }
            }
        } catch (Throwable e) {
            AppLog.error("HttpWorker", "addRpcProtocolHeaders ex= " + e.toString());
        }
    }

    /**
     * Prefers the numeric "id" param, e.g. "15" gives 15; a missing, empty or non-numeric value
     * falls back to RpcIdGenerator.nextId().
     */
    public final int getRpcId() {
        try {
            BaseRequest request = getRequest();
            if (request != null && !TextUtils.isEmpty(request.getParam("id"))) {
                return Integer.valueOf(request.getParam("id"));
            }
        } catch (Throwable e) {
            AppLog.error("HttpWorker", "getRpcIdInner ex= " + e.toString());
        }
        return RpcIdGenerator.nextId();
    }

    /**
     * "1" marks the operation retryable and "0" unmarks it; any other value, e.g. "2", leaves
     * RetryManager unchanged.
     */
    public static void retryFromHeader(String value, String operationType) {
        if (TextUtils.equals(value, "1")) {
            addRetryRpc(operationType);
        } else if (TextUtils.equals(value, "0")) {
            removeRetryRpc(operationType);
        }
    }

    public static void addRetryRpc(String operationType) {
        try {
            RetryManager.getInstance().addRetry(operationType);
        } catch (Throwable e) {
            AppLog.printException("HttpWorker", e);
        }
    }

    public static void removeRetryRpc(String operationType) {
        try {
            RetryManager.getInstance().removeRetry(operationType);
        } catch (Throwable e) {
            AppLog.printException("HttpWorker", e);
        }
    }

    /**
     * Encryption needs the global switch on, an RPC, a non-GET method, the need flag set and the
     * config in the gateway whitelist; any failed check or exception yields false.
     */
    @Override
    public boolean isUseSelfEncrypt() {
        try {
            if (!SelfEncryptConfig.isSwitchOn()) {
                AppLog.debug("HttpWorker", "rpcSelfEncryptSwitch is off");
                return false;
            }
            boolean isGetMethod = TextUtils.equals(config.getMethod(), "GET");

            if (CheckUtils.shouldLog(traceEnabled)) {
                AppLog.debug("HttpWorker", "isRpc: " + isRpc() + " ,isGetMethod: " + isGetMethod + " ,isNeedSelfEncrypt: " +
                        SelfEncryptConfig.isNeedSelfEncrypt() + " ,isInGwWhiteList: " + SelfEncryptConfig.isInGwWhiteList(config) +
                        " ,isDefaultGlobalCrypt: " + SelfEncryptConfig.isDefaultGlobalCrypt());
            }

            if (isRpc() &&
                    !isGetMethod &&
                    SelfEncryptConfig.isNeedSelfEncrypt() &&
                    SelfEncryptConfig.isInGwWhiteList(config)) {

                boolean encryptConfig = false;
                // With global encryption as the default, it stays on unless the config disables
                // it; otherwise it stays off unless the config enables it.
                if (SelfEncryptConfig.isDefaultGlobalCrypt()) {
                    encryptConfig = !config.isDisableEncrypt();

                    AppLog.debug("HttpWorker", "isDisableEncrypt: " + config.isDisableEncrypt()
                            + " ,result: " + encryptConfig);
                } else {
                    encryptConfig = config.isEnableEncrypt();

                    AppLog.debug("HttpWorker", "isEnableEncrypt: " + config.isEnableEncrypt() +
                            " ,result: " + encryptConfig);
                }
                return encryptConfig;
            }

            return false;
        } catch (Throwable t) {
            AppLog.error("HttpWorker", "isUseSelfEncrypt ex:" + t.toString());
            return false;
        }

    }

    /**
     * A flagged OriginRequest is never bypassed, so the self-encryption decision also applies on
     * the RpcDtnClient path.
     */
    @Override
    public boolean isSelfEncryptBypassed() {
        if (getRequest() instanceof OriginRequest && ((OriginRequest) getRequest()).isRpcFlag()) {
            return false;
        }
        return super.isSelfEncryptBypassed();
    }

    /**
     * The three steps share one try block, so an exception in an earlier one skips the later ones.
     */
    @Override
    public void putMonitorLogs() {
        try {
            putCommonMonitor();
            putResponseHeaderMonitor();
            putErrorCodeMonitor();
        } catch (Throwable t) {
            AppLog.error("HttpWorker", "putSubCommonMonitor ex=" + t.toString());
        }
    }

    /**
     * Sets U_ERR_CODE only when ERROR is present and no U_ERR_CODE is recorded yet, so an earlier
     * value wins. A device check takes priority over the login-message match, and all other errors
     * get the default code.
     */
    private void putErrorCodeMonitor() {
        String errorCode = MonitorUtils.getValue(netContext.getMonitor(), "ERROR");
        if (TextUtils.isEmpty(errorCode)) {
            return;
        }

        String recordedUErrCode = MonitorUtils.getValue(netContext.getMonitor(), "U_ERR_CODE");
        if (!TextUtils.isEmpty(recordedUErrCode)) {
            return;
        }

        String uErrorCode = ErrorCodes.Prefixes.PREFIX + "_" + ErrorCodes.Codes.DEFAULT;
        if (config.isDeviceCheck()) {
            uErrorCode = ErrorCodes.Prefixes.PREFIX + "_" + ErrorCodes.Codes.DEVICE;
        } else if (errorCode.contains("Login refresh check don't pass")) {
            uErrorCode = ErrorCodes.Prefixes.PREFIX + "_" + ErrorCodes.Codes.LOGIN;
        }
        MonitorUtils.putValue(netContext.getMonitor(), "U_ERR_CODE", uErrorCode);
    }

    private void putResponseHeaderMonitor() {
        HttpResponse response = httpResponse;
        if (response == null) {
            return;
        }
        try {
            // 获取 ResultStatus
            Header resultStatusHeader = response.getFirstHeader("Result-Status");
            String resultStatusValue = "";
            if (resultStatusHeader != null) {
                resultStatusValue = resultStatusHeader.getValue();
            }
            // GW_RS is written only when Result-Status has a non-empty value.
            if (!TextUtils.isEmpty(resultStatusValue)) {
                MonitorUtils.putValue(netContext.getMonitor(), "GW_RS", resultStatusValue);
            }
        } catch (Throwable t) {
            // 防御异常
            AppLog.warn("HttpWorker", "[putMonitorLogOfResponseHeader] Exception = " + t.toString());
        }
    }

    /**
     * Only RPC calls get these fields.
     */
    private void putCommonMonitor() {
        if (!isRpc()) {
            return;
        }

        // isNewPro
        Header contentTypeHeader = getContentTypeHeader();
        if (config != null && contentTypeHeader != null) {
            // The match is exact and case-sensitive, so "application/rpc-ext; charset=utf-8" does
            // not set isNewPro; aixSize and aixCost are copied as found in extras, including null.
            if (TextUtils.equals(contentTypeHeader.getValue(), "application/rpc-ext")) {
                MonitorUtils.putValue(netContext.getMonitor(), "isNewPro", "T");
                if (netContext.extras != null) {
                    String aixSize = netContext.extras.get("aixSize");
                    String aixCost = netContext.extras.get("aixCost");
                    MonitorUtils.putValue(netContext.getMonitor(), "aixSize", aixSize);
                    MonitorUtils.putValue(netContext.getMonitor(), "aixCost", aixCost);
                }
            }
        }

        // SLEN
        if (isUseSelfEncrypt()) {
            // Calls isUseSelfEncrypt again, so SLEN reflects the current config rather than the
            // constructor's earlier result.
            MonitorUtils.putValue(netContext.getMonitor(), "SLEN", "T");
        }

        // RPC_SOURCE
        if (netContext.extras != null) {
            String rpcSource = netContext.extras.get("RPC_SOURCE");
            if (!TextUtils.isEmpty(rpcSource)) {
                MonitorUtils.putValue(netContext.getMonitor(), "RPC_SOURCE", rpcSource);
            }
        }
    }

    /**
     * The three routing checks may each set linkType to 4 when SpdyUtils reports support, else 2;
     * then listed APIs get the same setting unless the block-list config is blank and the URL
     * lacks the domain string named in the code.
     */
    @Override
    public void specialRpcGoSpdy() {
        try {
            // Only workers with mode 1, set in the constructor, are routed here.
            if (netContext.mode != 1) {
                return;
            }

            //bgrpc 走spdy
            bgrpcGoSpdy();

            //ipc 黑名单走spdy
            goSpdyForIpcBlackList();

            //全局开启spdy
            globalRpcGoSpdy();

            //is go spdy rpc
            if (!isInGoSpdyApis()) {
                return;
            }

            // Each step catches nothing itself except bgrpcGoSpdy, so an exception in the IPC or
            // global step lands in the outer catch and the remaining steps are skipped.
            String retryBlockList = ConfigCenter.getInstance().getConfig(ConfigKeys.getBlockListKey());
            if (CheckUtils.isBlank(retryBlockList) && !getRequest().getUrl().contains("alipay.com")) {
                return;
            }

            if (SpdyUtils.isSpdySupported()) {
                netContext.linkType = 4;
            } else {
                netContext.linkType = 2;
            }
            AppLog.debug("HttpWorker", "inSpdyRpcList,API:" + getOperationType() + ",linkType=" + netContext.linkType);
        } catch (Throwable t) {
            AppLog.error("HttpWorker", "specialRpcGoSpdy ex:" + t.toString());
        }
    }

    /**
     * Exact match against a comma-separated config list with no trimming, e.g. "a.b, c.d" matches
     * "a.b" but not "c.d", because of the space.
     */
    public final boolean isInGoSpdyApis() {
        String apiInfoStr = DtnConfig.getInstance().getString(DtnConfigKey.GO_SPDY_APIS);
        if (TextUtils.isEmpty(apiInfoStr)) {
            return false;
        }
        String rpcApi = getOperationType();
        String[] strArray = apiInfoStr.split(",");
        for (String st : strArray) {
            if (TextUtils.equals(st, rpcApi)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies only to bgrpc requests whose switch group is listed in the gray config.
     */
    public final void bgrpcGoSpdy() {
        try {
            if (config.isBgrpc()) {
                String bgrpcGoSpdyGrayStr = DtnConfig.getInstance().getString(DtnConfigKey.BGRPC_GO_SPDY_GRAY);
                if (CheckUtils.contains(ConfigSource.getSwitchGroup(), bgrpcGoSpdyGrayStr)) {
                    if (SpdyUtils.isSpdySupported()) {
                        netContext.linkType = 4;
                    } else {
                        netContext.linkType = 2;
                    }
                    AppLog.debug("HttpWorker", "bgrpc go spdy,API:" + getOperationType() + ",linkType= " + netContext.linkType);
                }
            }
        } catch (Throwable e) {
            AppLog.printException("HttpWorker", e);
        }
    }

    /**
     * Needs both the switch group in the gray config and the operation on RpcBlackList; it also
     * sets ipcGoSpdy so the reason for the routing is recorded.
     */
    private void goSpdyForIpcBlackList() {
        String goSpdyGray = DtnConfig.getInstance().getString(DtnConfigKey.IPC_ERROR_GO_SPDY);

        if (!CheckUtils.contains(ConfigSource.getSwitchGroup(), goSpdyGray)) {
            return;
        }

        if (!RpcBlackList.isInBlackList(getOperationType())) {
            return;
        }

        netContext.ipcGoSpdy = true;
        if (SpdyUtils.isSpdySupported()) {
            netContext.linkType = 4;
        } else {
            netContext.linkType = 2;
        }
        AppLog.debug("HttpWorker", "IPC black rpc go spdy,API= " + getOperationType() + ",linkType= "
                + netContext.linkType);
    }

    /**
     * Same pattern as the black-list step, but gated on RpcBlackList.isEnabledForAll, so every RPC
     * is affected; it sets globalGoSpdy.
     */
    public final void globalRpcGoSpdy() {
        String goSpdyGray = DtnConfig.getInstance().getString(DtnConfigKey.IPC_ERROR_ALL_RPC_GO_SPDY);

        if (!CheckUtils.contains(ConfigSource.getSwitchGroup(), goSpdyGray)) {
            return;
        }

        if (!RpcBlackList.isEnabledForAll()) {
            return;
        }

        netContext.globalGoSpdy = true;
        if (SpdyUtils.isSpdySupported()) {
            netContext.linkType = 4;
        } else {
            netContext.linkType = 2;
        }
        AppLog.debug("HttpWorker", "globalRpcGoSpdy,API= " + getOperationType() + ",linkType= "
                + netContext.linkType);
    }
}
