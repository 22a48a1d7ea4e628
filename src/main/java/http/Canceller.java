/*
 * Single-method callback that is stored on a request and run by BaseRequest.abort.
 */
package http;

/**
 * Called when a request is cancelled, to stop whatever is sending it.
 */
public interface Canceller {
    void cancel();
}
