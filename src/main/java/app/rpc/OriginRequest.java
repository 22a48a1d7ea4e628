/*
 * A request that also carries rpcFlag; RpcHttpWorker uses that flag to choose the RpcDtnClient
 * path.
 */
package app.rpc;

import http.BaseRequest;

public class OriginRequest extends BaseRequest {

    public boolean rpcFlag;

    public OriginRequest(String url) {
        super(url);
    }

    public boolean isRpcFlag() {
        return rpcFlag;
    }

    public void setRpcFlag(boolean rpcFlag) {
        this.rpcFlag = rpcFlag;
    }
}
