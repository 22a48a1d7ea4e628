/*
 * Supplies, through a static method, the ConfigCenter key for the retry block list.
 */
package util;

public class ConfigKeys {
    /** The ConfigCenter key of the retry block list. */
    public static String getBlockListKey() {
        return "rpc_retry_block_list";
    }
}
