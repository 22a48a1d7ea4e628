/*
 * Constant building blocks for an error code string; joined as prefix, underscore and code, they
 * give for example RPC_LOGIN_REFRESH.
 */
package errorcode;

/** The parts of U_ERR_CODE: a prefix, "_" and a code. */
public class ErrorCodes {
    public static class Prefixes {
        public static final String PREFIX = "RPC";
    }

    public static class Codes {
        public static final String DEFAULT = "DEFAULT";
        public static final String DEVICE = "DEVICE_CHECK";
        public static final String LOGIN = "LOGIN_REFRESH";
    }
}
