/*
 * Names the ConfigCenter keys used with DtnConfig.getString for the link choice settings; each
 * constant's value equals its own name.
 */
package config;

/** ConfigCenter keys of the link choice settings. */
public class DtnConfigKey {
    public static final String GO_SPDY_APIS = "GO_SPDY_APIS";
    public static final String BGRPC_GO_SPDY_GRAY = "BGRPC_GO_SPDY_GRAY";
    public static final String IPC_ERROR_GO_SPDY = "IPC_ERROR_GO_SPDY";
    public static final String IPC_ERROR_ALL_RPC_GO_SPDY = "IPC_ERROR_ALL_RPC_GO_SPDY";
}
