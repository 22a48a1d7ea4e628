/*
 * Creates the worker that runs a request. The base factory returns a plain BaseHttpWorker whose
 * hooks do nothing, and it keeps the Android Context for subclasses.
 */
package http;

import android.content.Context;

/** Makes the worker that runs a request. */
public class BaseWorkerFactory {
    protected final Context context;

    public BaseWorkerFactory(Context context) {
        this.context = context;
    }

    public BaseHttpWorker createWorker(BaseRequest request) {
        return new BaseHttpWorker(this, request);
    }
}
