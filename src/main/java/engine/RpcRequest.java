/*
 * Adds to BaseRequest the two settings that HttpEngine reads: whether the response body is
 * streamed, and the id logged with each send.
 */
package engine;

import http.BaseRequest;

/** A request that RpcDtnClient sends through the tunnel with HttpEngine. */
public class RpcRequest extends BaseRequest {
    /**
     * Defaults to false, so responses are held in memory unless a caller opts in.
     */
    private boolean streamMode;
    /**
     * Null until setRpcId runs.
     */
    private String rpcId;

    public RpcRequest(String url) {
        super(url);
    }

    public boolean isStreamMode() {
        return streamMode;
    }

    /** In stream mode the response body is read from the connection as the caller reads it. */
    public void setStreamMode(boolean streamMode) {
        this.streamMode = streamMode;
    }

    /** The tunnel's id of the call, e.g. "rpcid=42", which HttpEngine logs with it. */
    public String getRpcId() {
        return rpcId;
    }

    public void setRpcId(String rpcId) {
        this.rpcId = rpcId;
    }
}
