/*
 * Supplies the worker factory that gives every request an RpcHttpWorker bound to this factory and
 * that request.
 */
package app.rpc;

import android.content.Context;

import http.BaseHttpWorker;
import http.BaseRequest;
import http.BaseWorkerFactory;

public class HttpWorkerFactory extends BaseWorkerFactory {
    public HttpWorkerFactory(Context context) {
        super(context);
    }

    @Override
    public BaseHttpWorker createWorker(BaseRequest request) {
        return new RpcHttpWorker(this, request);
    }
}
