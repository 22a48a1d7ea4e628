/*
 * Static switches and a key for app-side body encryption, plus a host whitelist that is checked
 * against a request's URL. The fields are plain statics set directly; the methods here only read
 * them.
 */
package crypto;

import http.BaseRequest;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** When RPC bodies are encrypted by the app itself, and with which key. */
public class SelfEncryptConfig {
    public static boolean enabled;
    public static String key;
    public static boolean defaultGlobalCrypt;
    /** Hosts of the gateways that accept encrypted bodies. */
    public static final Set<String> gwWhiteList = ConcurrentHashMap.newKeySet();

    public static boolean isSwitchOn() {
        return enabled;
    }

    public static boolean isNeedSelfEncrypt() {
        // Requires a non-empty key; this check is separate from the enabled switch.
        return key != null && !key.isEmpty();
    }

    public static boolean isInGwWhiteList(BaseRequest config) {
        // URI.create throws on a malformed URL, and a URL without a host, such as a relative one,
        // is never whitelisted.
        String host = URI.create(config.getUrl()).getHost();
        return host != null && gwWhiteList.contains(host);
    }

    public static boolean isDefaultGlobalCrypt() {
        return defaultGlobalCrypt;
    }
}
