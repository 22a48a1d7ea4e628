/*
 * Two static flags about SPDY support and RPC attributes; rpcAttrEnabled starts true and
 * spdySupported starts false.
 */
package network;

public class SpdyUtils {
    public static boolean spdySupported;
    public static boolean rpcAttrEnabled = true;

    public static boolean isSpdySupported() {
        return spdySupported;
    }

    public static boolean isRpcAttrEnabled() {
        return rpcAttrEnabled;
    }
}
