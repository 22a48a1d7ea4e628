/*
 * Callback contract for reporting progress as a current count against a total.
 */
package app.rpc;

public interface ProgressListener {
    void onProgress(int progress, int total);
}
