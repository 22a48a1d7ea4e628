/*
 * Turns one JSON config string into a set of switches, lists and maps, stores them on a shared
 * DtnConfig, and then lets a subclass act on them. onConfigChanged first parses every section
 * ("quic", "h5", "download", "log", "third" and others) into local variables, and only then copies
 * them onto config in one run. applyConfig runs only after that whole run succeeds. The
 * pendingUpdate flag tracks whether a config value is still waiting to be handled. Switch strings
 * are all turned into booleans by SwitchParser against ConfigSource.getSource(), so the same JSON
 * can give different results for different sources.
 */
package app.dtn;

import common.AppLog;
import common.SwitchParser;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import preconnect.Dtn2Preconnect;
import env.ConfigSource;

/**
 * Base for listeners that own one config key. A subclass supplies getKey and applyConfig and must
 * set the public config field before any value arrives. Parsing and the copy onto config are
 * shared here, so every subclass sees the same field layout.
 */
public abstract class DtnConfigListener implements ConfigListener {
    /**
     * Log tag used by every message this class writes, including the parse-failure log that prints
     * the whole raw value.
     */
    private static final String TAG = "DtnConfigChangedListener";

    /**
     * Target of every parsed value. It must be non-null before onConfigChanged runs; if it is
     * null, the first assignment throws, and the catch below turns that into a failed parse.
     * Collection fields are replaced with newly built objects on each successful parse rather than
     * cleared and refilled.
     */
    public DtnConfig config;

    // Cleared once a config value has been handled, whether parsing succeeded or not
    public boolean pendingUpdate = true;

    /**
     * The key this listener is registered for. onConfigChanged does not compare its key argument
     * with this value and uses that argument only in log messages.
     */
    @Override
    public abstract String getKey();

    /**
     * Parses value in three stages: build locals with defaults, fill them from the JSON, then copy
     * all of them onto config. Any Throwable in the first two stages or in the copy sets success
     * to false, so applyConfig is skipped. Both the success and failure paths clear pendingUpdate,
     * but the empty-value path returns without touching it.
     */
    @Override
    public void onConfigChanged(String key, String value) {
        // Set to false only inside the catch. It decides whether applyConfig runs after the try
        // block.
        boolean success = true;
        // An empty or null value is logged and ignored. config keeps its old contents, applyConfig
        // is not called and pendingUpdate keeps its current value, so an empty push does not count
        // as handled.
        if (TextUtils.isEmpty(value)) {
            AppLog.w(TAG, "Key:" + key + ", value is empty");
            return;
        }
        try {
            // Throws JSONException if value is not well-formed JSON or its top level is not an
            // object, for example a JSON array. That lands in the catch and counts as a failed
            // parse.
            final JSONObject root = new JSONObject(value);
            // The raw switch string is kept as well as its boolean form; both are copied onto
            // config later (dtnSwitchValue and dtnSwitch). A missing key gives "0".
            final String dtnSwitchValue = root.optString("dtn_switch", "0");
            // Each switch in this method goes through the same call with the current config
            // source, so the boolean depends on both the string and that source, not on the string
            // alone.
            final boolean dtnSwitch = SwitchParser.isEnabled(ConfigSource.getSource(), dtnSwitchValue);

            // optJSONObject returns null both when "blacklist" is missing and when it holds a
            // non-object. Either way the three lists below stay empty and the old blacklist is
            // replaced by empty lists.
            final JSONObject blacklistObj = root.optJSONObject("blacklist");
            // New lists are built on every call, so a previous parse's lists held by config are
            // never changed in place.
            List<String> blacklistHosts = new ArrayList<>();
            List<String> blacklistPathPrefixes = new ArrayList<>();
            List<String> blacklistPathSuffixes = new ArrayList<>();
            if (blacklistObj != null) {
                // Entries keep their JSON order; duplicates are kept and empty strings are
                // dropped. For example ["a", "", "a"] becomes [a, a].
                JSONArray hostArr = blacklistObj.optJSONArray("host");
                if (hostArr != null) {
                    for (int i = 0; i < hostArr.length(); i++) {
                        String v = hostArr.optString(i);
                        if (!TextUtils.isEmpty(v)) {
                            blacklistHosts.add(v);
                        }
                    }
                }
                // In this section path prefixes and suffixes are plain string lists. Under "quic",
                // "h5" and "download" the same key names hold objects that map a path to a switch.
                JSONArray pathPrefixArr = blacklistObj.optJSONArray("path_prefix");
                if (pathPrefixArr != null) {
                    for (int i = 0; i < pathPrefixArr.length(); i++) {
                        String v = pathPrefixArr.optString(i);
                        if (!TextUtils.isEmpty(v)) {
                            blacklistPathPrefixes.add(v);
                        }
                    }
                }
                JSONArray pathSuffixArr = blacklistObj.optJSONArray("path_suffix");
                if (pathSuffixArr != null) {
                    for (int i = 0; i < pathSuffixArr.length(); i++) {
                        String v = pathSuffixArr.optString(i);
                        if (!TextUtils.isEmpty(v)) {
                            blacklistPathSuffixes.add(v);
                        }
                    }
                }
            }

            // If "quic" is absent, every quic local keeps the default set below. quicSwitch and
            // ccdnPpushClose are then false and the four flags that start as true stay true.
            final JSONObject quicObj = root.optJSONObject("quic");
            boolean quicSwitch = false;
            boolean ccdnPpushClose = false;
            Map<String, Boolean> quicSupport = new HashMap<>();
            List<String> quicOnly = new ArrayList<>();
            Map<String, String> tranUrl = new HashMap<>();
            // These four start as true and stay true only when the whole "quic" object is missing.
            // If "quic" is present but lacks one of their keys, the fallback string in the
            // optString call further down is passed to SwitchParser, and the result depends on
            // that parser.
            boolean quic0RttEnable = true;
            boolean quicUdpGro = true;
            boolean channelSelect  = true;
            boolean dtnSos = true;
            // -1 stays when "quic" is missing or its "mode" is absent or cannot be read as a
            // number by optInt.
            int quicMode = -1;
            Map<String, Boolean> quicPathPrefix = new HashMap<>();
            Map<String, Boolean> quicPathSuffix = new HashMap<>();
            Map<String, Boolean> quicBiz = new HashMap<>();
            Map<String, Boolean> quicBizPrefix = new HashMap<>();
            List<String> quicBlackBizs = new ArrayList<>();
            if (quicObj != null) {
                // Missing "quic_switch" falls back to "0" before SwitchParser sees it.
                final String quicSwitchValue = quicObj.optString("quic_switch", "0");
                quicSwitch = SwitchParser.isEnabled(ConfigSource.getSource(), quicSwitchValue);

                final String ccdnPpushCloseValue = quicObj.optString("ccdn_ppush_close", "0");
                ccdnPpushClose = SwitchParser.isEnabled(ConfigSource.getSource(), ccdnPpushCloseValue);

                // Object form, key to switch string. Entries with an empty key or an empty value
                // are skipped, so {"x": ""} adds nothing, while {"x": "0"} stores x mapped to
                // whatever SwitchParser makes of "0".
                JSONObject quicSupportObj = quicObj.optJSONObject("quic_support");
                if (quicSupportObj != null) {
                    Iterator<String> iterator = quicSupportObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = quicSupportObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                quicSupport.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                            }
                        }
                    }
                }
                JSONArray quicOnlyArr = quicObj.optJSONArray("quic_only");
                if (quicOnlyArr != null) {
                    for (int i = 0; i < quicOnlyArr.length(); i++) {
                        String v = quicOnlyArr.optString(i);
                        if (!TextUtils.isEmpty(v)) {
                            quicOnly.add(v);
                        }
                    }
                }

                // Unlike the other maps in this method, values here are stored as raw strings and
                // are not run through SwitchParser.
                JSONObject tranUrlObj = quicObj.optJSONObject("tran_url");
                if (tranUrlObj != null ) {
                    Iterator<String> iterator = tranUrlObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = tranUrlObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                tranUrl.put(k, v);
                            }
                        }
                    }
                }

                // The fallback "64,64,64" is passed to SwitchParser unchanged when the key is
                // missing. It is not the "0" fallback used by most other switches, so a missing
                // key can give a different boolean here.
                final String quic0RttEnableValue = quicObj.optString("quic_0_rtt_enable", "64,64,64");
                quic0RttEnable = SwitchParser.isEnabled(ConfigSource.getSource(), quic0RttEnableValue);

                final String quicUdpGroValue = quicObj.optString("d_quic_udp_gro", "64,64,64");
                quicUdpGro = SwitchParser.isEnabled(ConfigSource.getSource(), quicUdpGroValue);

                final String channelSelectValue = quicObj.optString("channel_select", "64,64,64");
                channelSelect = SwitchParser.isEnabled(ConfigSource.getSource(), channelSelectValue);

                final String dtnSosValue = quicObj.optString("dtn_sos", "64,64,64");
                dtnSos = SwitchParser.isEnabled(ConfigSource.getSource(), dtnSosValue);

                // optInt also accepts a number written as a JSON string; a non-numeric value gives
                // -1.
                quicMode = quicObj.optInt("mode", -1);

                // Map of path prefix to switch. The same skip rules as quic_support apply, and an
                // empty key is never stored.
                JSONObject pathPrefixObj = quicObj.optJSONObject("path_prefix");
                if (pathPrefixObj != null) {
                    Iterator<String> iterator = pathPrefixObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = pathPrefixObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                quicPathPrefix.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                            }
                        }
                    }
                }

                // Same shape and skip rules as path_prefix, feeding the suffix map.
                JSONObject pathSuffixObj = quicObj.optJSONObject("path_suffix");
                if (pathSuffixObj != null) {
                    Iterator<String> iterator = pathSuffixObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = pathSuffixObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                quicPathSuffix.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                            }
                        }
                    }
                }

                // Biz keys are split between an exact-match map and a prefix map by whether they
                // end in "*".
                JSONObject bizObj = quicObj.optJSONObject("biz");
                if (bizObj != null) {
                    Iterator<String> iterator = bizObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = bizObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                // 这里支持 * 结尾的请求，以 * 前缀分开处理
                                if (TextUtils.equals(k, "*") || !k.endsWith("*")) {
                                    quicBiz.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                                } else {
                                    // The single trailing "*" is cut off, and the key cannot be
                                    // empty here because "*" itself took the other branch. Prefix
                                    // keys are therefore always at least one character long.
                                    quicBizPrefix.put(k.substring(0, k.length() - 1), SwitchParser.isEnabled(ConfigSource.getSource(), v));
                                }
                            }
                        }
                    }
                }
                // List of biz names, kept in order with empties dropped. It is not split on "*"
                // like the biz map above.
                JSONArray blackBizsArr = quicObj.optJSONArray("blackbizs");
                if (blackBizsArr != null) {
                    for (int i = 0; i < blackBizsArr.length(); i++) {
                        String v = blackBizsArr.optString(i);
                        if (!TextUtils.isEmpty(v)) {
                            quicBlackBizs.add(v);
                        }
                    }
                }
            }

            // Only "h2_support" is read from this section. Any other key under "http2" is ignored,
            // and a missing section leaves an empty map.
            JSONObject http2Obj = root.optJSONObject("http2");
            Map<String, Boolean> http2Support = new HashMap<>();
            if (http2Obj != null) {
                JSONObject h2SupportObj = http2Obj.optJSONObject("h2_support");
                if (h2SupportObj != null) {
                    Iterator<String> iterator = h2SupportObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = h2SupportObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                http2Support.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                            }
                        }
                    }
                }
            }

            // Same layout as the quic path and biz handling, plus host and mode. A missing "h5"
            // leaves mode 0 and all five maps empty.
            final JSONObject h5Obj = root.optJSONObject("h5");
            int h5Mode = 0;
            Map<String, Boolean> h5Host = new HashMap<>();
            Map<String, Boolean> h5PathPrefix = new HashMap<>();
            Map<String, Boolean> h5PathSuffix = new HashMap<>();
            Map<String, Boolean> h5Biz = new HashMap<>();
            Map<String, Boolean> h5BizPrefix = new HashMap<>();
            if (h5Obj != null) {
                // Defaults to 0 here, not -1 as for the quic mode.
                h5Mode = h5Obj.optInt("mode", 0);
                // Host keys map to switch results. Empty keys or values are skipped, as elsewhere.
                JSONObject hostObj = h5Obj.optJSONObject("host");
                if (hostObj != null) {
                    Iterator<String> iterator = hostObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = hostObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                h5Host.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                            }
                        }
                    }
                }
                JSONObject pathPrefixObj = h5Obj.optJSONObject("path_prefix");
                if (pathPrefixObj != null) {
                    Iterator<String> iterator = pathPrefixObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = pathPrefixObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                h5PathPrefix.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                            }
                        }
                    }
                }
                JSONObject pathSuffixObj = h5Obj.optJSONObject("path_suffix");
                if (pathSuffixObj != null) {
                    Iterator<String> iterator = pathSuffixObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = pathSuffixObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                h5PathSuffix.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                            }
                        }
                    }
                }
                // Biz keys are split on a trailing "*" exactly as under "quic"; for example "a*"
                // becomes prefix key "a" in h5BizPrefix.
                JSONObject bizObj = h5Obj.optJSONObject("biz");
                if (bizObj != null) {
                    Iterator<String> iterator = bizObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = bizObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                // 这里支持 * 结尾的请求，以 * 前缀分开处理
                                if (TextUtils.equals(k, "*") || !k.endsWith("*")) {
                                    h5Biz.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                                } else {
                                    h5BizPrefix.put(k.substring(0, k.length() - 1), SwitchParser.isEnabled(ConfigSource.getSource(), v));
                                }
                            }
                        }
                    }
                }
            }

            // Same structure and defaults as "h5": mode 0 and empty host, path and biz maps when
            // the section is missing.
            final JSONObject downloadObj = root.optJSONObject("download");
            int downloadMode = 0;
            Map<String, Boolean> downloadHost = new HashMap<>();
            Map<String, Boolean> downloadPathPrefix = new HashMap<>();
            Map<String, Boolean> downloadPathSuffix = new HashMap<>();
            Map<String, Boolean> downloadBiz = new HashMap<>();
            Map<String, Boolean> downloadBizPrefix = new HashMap<>();
            if (downloadObj != null) {
                downloadMode = downloadObj.optInt("mode", 0);
                JSONObject hostObj = downloadObj.optJSONObject("host");
                if (hostObj != null) {
                    Iterator<String> iterator = hostObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = hostObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                downloadHost.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                            }
                        }
                    }
                }
                JSONObject pathPrefixObj = downloadObj.optJSONObject("path_prefix");
                if (pathPrefixObj != null) {
                    Iterator<String> iterator = pathPrefixObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = pathPrefixObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                downloadPathPrefix.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                            }
                        }
                    }
                }
                JSONObject pathSuffixObj = downloadObj.optJSONObject("path_suffix");
                if (pathSuffixObj != null) {
                    Iterator<String> iterator = pathSuffixObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = pathSuffixObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                downloadPathSuffix.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                            }
                        }
                    }
                }
                // Trailing "*" keys go to downloadBizPrefix with the "*" removed; a lone "*" stays
                // in downloadBiz.
                JSONObject bizObj = downloadObj.optJSONObject("biz");
                if (bizObj != null) {
                    Iterator<String> iterator = bizObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = bizObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                // 这里支持 * 结尾的请求，以 * 前缀分开处理
                                if (TextUtils.equals(k, "*") || !k.endsWith("*")) {
                                    downloadBiz.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                                } else {
                                    downloadBizPrefix.put(k.substring(0, k.length() - 1), SwitchParser.isEnabled(ConfigSource.getSource(), v));
                                }
                            }
                        }
                    }
                }
            }

            // The log section has no mode and no path maps, only host and biz switches plus a biz
            // blacklist.
            JSONObject logObj = root.optJSONObject("log");
            Map<String, Boolean> logHost = new HashMap<>();
            Map<String, Boolean> logBiz = new HashMap<>();
            Map<String, Boolean> logBizPrefix = new HashMap<>();
            List<String> logBlackBizs = new ArrayList<>();
            if (logObj != null) {
                JSONObject hostObj = logObj.optJSONObject("host");
                if (hostObj != null) {
                    Iterator<String> iterator = hostObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = hostObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                logHost.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                            }
                        }
                    }
                }

                // Same "*" split as the other biz maps, filling logBiz and logBizPrefix.
                JSONObject bizObj = logObj.optJSONObject("biz");
                if (bizObj != null) {
                    Iterator<String> iterator = bizObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = bizObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                // 这里支持 * 结尾的请求，以 * 前缀分开处理
                                if (TextUtils.equals(k, "*") || !k.endsWith("*")) {
                                    logBiz.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                                } else {
                                    logBizPrefix.put(k.substring(0, k.length() - 1), SwitchParser.isEnabled(ConfigSource.getSource(), v));
                                }
                            }
                        }
                    }
                }

                // Plain list of biz names, with empty strings dropped and order kept.
                JSONArray blackBizsArr = logObj.optJSONArray("blackbizs");
                if (blackBizsArr != null) {
                    for (int i = 0; i < blackBizsArr.length(); i++) {
                        String v = blackBizsArr.optString(i);
                        if (!TextUtils.isEmpty(v)) {
                            logBlackBizs.add(v);
                        }
                    }
                }
            }

            // If "third" is missing, the protocol stays "h1", js_allow stays false and all lists
            // and maps stay empty.
            final JSONObject thirdObj = root.optJSONObject("third");
            String thirdProtocol = "h1";
            List<String> thirdH1 = new ArrayList<>();
            List<String> thirdH12 = new ArrayList<>();
            List<String> thirdH123 = new ArrayList<>();
            List<String> thirdBlackHost = new ArrayList<>();
            Map<String, Boolean> thirdAppId = new HashMap<>();
            List<String> thirdHosts = new ArrayList<>();
            Map<String, Boolean> thirdHappId = new HashMap<>();
            List<String> saveTicket = new ArrayList<>();
            List<String> saveTicketDot = new ArrayList<>();
            boolean thirdJsAllow = false;
            if (thirdObj != null) {
                // Kept as a raw string; no check limits it to the list names read below.
                thirdProtocol = thirdObj.optString("protocol", "h1");
                // The h1, h12, h123, black_host and hosts arrays all follow the same rule: string
                // entries in order, with empties dropped.
                JSONArray h1Arr = thirdObj.optJSONArray("h1");
                if (h1Arr != null) {
                    for (int i = 0; i < h1Arr.length(); i++) {
                        String v = h1Arr.optString(i);
                        if (!TextUtils.isEmpty(v)) {
                            thirdH1.add(v);
                        }
                    }
                }

                JSONArray h12Arr = thirdObj.optJSONArray("h12");
                if (h12Arr != null) {
                    for (int i = 0; i < h12Arr.length(); i++) {
                        String v = h12Arr.optString(i);
                        if (!TextUtils.isEmpty(v)) {
                            thirdH12.add(v);
                        }
                    }
                }

                JSONArray h123Arr = thirdObj.optJSONArray("h123");
                if (h123Arr != null) {
                    for (int i = 0; i < h123Arr.length(); i++) {
                        String v = h123Arr.optString(i);
                        if (!TextUtils.isEmpty(v)) {
                            thirdH123.add(v);
                        }
                    }
                }

                JSONArray blackHostArr = thirdObj.optJSONArray("black_host");
                if (blackHostArr != null) {
                    for (int i = 0; i < blackHostArr.length(); i++) {
                        String v = blackHostArr.optString(i);
                        if (!TextUtils.isEmpty(v)) {
                            thirdBlackHost.add(v);
                        }
                    }
                }

                // appid and happid are object maps whose values go through SwitchParser, unlike
                // the plain lists around them.
                JSONObject appIdObj = thirdObj.optJSONObject("appid");
                if (appIdObj != null) {
                    Iterator<String> iterator = appIdObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = appIdObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                thirdAppId.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                            }
                        }
                    }
                }

                JSONArray hostArr = thirdObj.optJSONArray("hosts");
                if (hostArr != null) {
                    for (int i = 0; i < hostArr.length(); i++) {
                        String v = hostArr.optString(i);
                        if (!TextUtils.isEmpty(v)) {
                            thirdHosts.add(v);
                        }
                    }
                }

                JSONObject happIdObj = thirdObj.optJSONObject("happid");
                if (happIdObj != null) {
                    Iterator<String> iterator = happIdObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = happIdObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                thirdHappId.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                            }
                        }
                    }
                }

                // Entries are split into two lists by a leading dot.
                JSONArray saveTicketArr = thirdObj.optJSONArray("save_ticket");
                if (saveTicketArr != null) {
                    for (int i = 0; i < saveTicketArr.length(); i++) {
                        String v = saveTicketArr.optString(i);
                        if (!TextUtils.isEmpty(v)) {
                            // An entry ".b.c" goes to saveTicketDot with its dot kept, while "b.c"
                            // goes to saveTicket. The dot is not stripped.
                            if (v.startsWith(".")) {
                                saveTicketDot.add(v);
                            } else {
                                saveTicket.add(v);
                            }
                        }
                    }
                }

                // Missing "js_allow" falls back to "0".
                final String thirdJsAllowValue = thirdObj.optString("js_allow", "0");
                thirdJsAllow = SwitchParser.isEnabled(ConfigSource.getSource(), thirdJsAllowValue);
            }

            // A missing "shadow" leaves zero times per hour and an empty host map.
            final JSONObject shadowObj = root.optJSONObject("shadow");
            int shadowTimesPerHour = 0;
            Map<String, Boolean> shadowHost = new HashMap<>();
            if (shadowObj != null) {
                // Taken as given by optInt. A negative or very large number is stored unchanged,
                // and a missing or unreadable value gives 0.
                shadowTimesPerHour = shadowObj.optInt("times_per_hour", 0);
                JSONObject hostObj = shadowObj.optJSONObject("host");
                if (hostObj != null) {
                    Iterator<String> iterator = hostObj.keys();
                    while (iterator.hasNext()) {
                        String k = iterator.next();
                        if (!TextUtils.isEmpty(k)) {
                            String v = hostObj.optString(k);
                            if (!TextUtils.isEmpty(v)) {
                                shadowHost.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                            }
                        }
                    }
                }
            }

            // Unlike the other sections, the keys of "ccdn" itself are the hosts; there is no
            // nested "host" object.
            final JSONObject ccdnObj = root.optJSONObject("ccdn");
            Map<String, Boolean> ccdnHost = new HashMap<>();
            if (ccdnObj != null) {
                Iterator<String> iterator = ccdnObj.keys();
                while (iterator.hasNext()) {
                    String k = iterator.next();
                    if (!TextUtils.isEmpty(k)) {
                        String v = ccdnObj.optString(k);
                        if (!TextUtils.isEmpty(v)) {
                            ccdnHost.put(k, SwitchParser.isEnabled(ConfigSource.getSource(), v));
                        }
                    }
                }
            }

            // A missing "downgrade" leaves the switch off and the error count at 0.
            final JSONObject downgradeObj = root.optJSONObject("downgrade");
            boolean downgradeSwitch = false;
            int downgradeMaxErrCount = 0;
            if (downgradeObj != null) {
                final String downgradeEnableValue = downgradeObj.optString("switch", "0");
                downgradeSwitch = SwitchParser.isEnabled(ConfigSource.getSource(), downgradeEnableValue);
                // The error count is stored as read, with no lower or upper bound applied.
                downgradeMaxErrCount = downgradeObj.optInt("max_err_count", 0);
            }

            // The remaining settings sit at the top level of the JSON. Each switch is read as a
            // string with its own fallback and then turned into a boolean by SwitchParser.
            final String perfNotSamplingValue = root.optString("perf_not_sampling", "0");
            boolean perfNotSampling = SwitchParser.isEnabled(ConfigSource.getSource(), perfNotSamplingValue);

            // optString with no fallback gives an empty string when "group" is missing, so
            // config.group is never null after a successful parse.
            String group = root.optString("group");
            final String raiseThreadPriorityValue = root.optString("raise_thread_priority", "0");
            final boolean raiseThreadPriority = SwitchParser.isEnabled(ConfigSource.getSource(), raiseThreadPriorityValue);

            final String preconnectionWhenInitValue = root.optString("preconnection_when_init", "0");
            final boolean preconnectionWhenInit = SwitchParser.isEnabled(ConfigSource.getSource(), preconnectionWhenInitValue);

            final String preconnectionValue = root.optString("preconnection", "0");
            final boolean preconnection = SwitchParser.isEnabled(ConfigSource.getSource(), preconnectionValue);

            // Like the quic flags, this falls back to "64,64,64" rather than "0" when the key is
            // missing.
            final String printInfoLogValue = root.optString("print_info_log", "64,64,64");
            final boolean printInfoLog = SwitchParser.isEnabled(ConfigSource.getSource(), printInfoLogValue);
            // Stored as read. A missing or non-numeric value gives 7000, and no range check is
            // applied.
            final int startTimeout = root.optInt("start_timeout", 7000);

            final String dtnUseNetSourceValue = root.optString("dtn_use_net_source", "64,64,64");
            final boolean dtnUseNetSource = SwitchParser.isEnabled(ConfigSource.getSource(), dtnUseNetSourceValue);

            final String dtnMoreMainIpValue = root.optString("dtn_more_main_ip", "0");
            final boolean dtnMoreMainIp = SwitchParser.isEnabled(ConfigSource.getSource(), dtnMoreMainIpValue);

            final String dtnCleanIpv6Value = root.optString("dtn_clean_ipv6", "0");
            final boolean dtnCleanIpv6 = SwitchParser.isEnabled(ConfigSource.getSource(), dtnCleanIpv6Value);

            // Fallback strings vary per key ("64" here, "64,64,64" or "0" elsewhere). Each is
            // passed to SwitchParser verbatim.
            final String dtnLdnsFilterValue = root.optString("dtn_ldns_filter", "64");
            final boolean dtnLdnsFilter = SwitchParser.isEnabled(ConfigSource.getSource(), dtnLdnsFilterValue);

            final String dtnEnableTlsv13Value = root.optString("dtn_enable_tlsv1_3", "0");
            final boolean dtnEnableTlsv13 = SwitchParser.isEnabled(ConfigSource.getSource(), dtnEnableTlsv13Value);

            final String dtnTlsv13ZeroRttValue = root.optString("dtn_tlsv1_3_0rtt", "0");
            final boolean dtnTlsv13ZeroRtt = SwitchParser.isEnabled(ConfigSource.getSource(), dtnTlsv13ZeroRttValue);

            final String dtnDisableQuicRecordValue = root.optString("dtn_disable_quic_record", "64,64,64");
            final boolean dtnDisableQuicRecord = SwitchParser.isEnabled(ConfigSource.getSource(), dtnDisableQuicRecordValue);

            final String dtnEnableRangeValue = root.optString("dtn_enable_range", "0");
            final boolean dtnEnableRange = SwitchParser.isEnabled(ConfigSource.getSource(), dtnEnableRangeValue);

            final String dtnIgnoreUnknownSsidValue = root.optString("dtn_ignore_unknown_ssid", "0");
            final boolean dtnIgnoreUnknownSsid = SwitchParser.isEnabled(ConfigSource.getSource(), dtnIgnoreUnknownSsidValue);

            final String dtnReportLinkPerfLogValue = root.optString("dtn_report_link_perf_log", "0");
            final boolean dtnReportLinkPerfLog = SwitchParser.isEnabled(ConfigSource.getSource(), dtnReportLinkPerfLogValue);

            final String systemCertVerifyValue = root.optString("system_cert_verify", "0");
            final boolean systemCertVerify = SwitchParser.isEnabled(ConfigSource.getSource(), systemCertVerifyValue);

            final String dtnEnableGmCaValue = root.optString("dtn_enable_gm_ca", "0");
            final boolean dtnEnableGmCa = SwitchParser.isEnabled(ConfigSource.getSource(), dtnEnableGmCaValue);

            final String stayConnectionsValue = root.optString("stay_connections", "64");
            final boolean stayConnections = SwitchParser.isEnabled(ConfigSource.getSource(), stayConnectionsValue);
            // Kept as the raw string, with no splitting into hosts here. It is empty when the key
            // is missing.
            final String dtnGmHostList = root.optString("dtn_gm_host_list");

            final String netchangeOptimValue = root.optString("netchange_optim", "0");
            final boolean netchangeOptim = SwitchParser.isEnabled(ConfigSource.getSource(), netchangeOptimValue);

            // 以下参数必须全部解析完毕后才能修改
            config.dtnSwitch = dtnSwitch;
            // From here on, each local is copied onto config. Because all parsing is finished by
            // now, a JSON error raised earlier leaves every config field at its previous value.
            config.dtnSwitchValue = dtnSwitchValue;

            // Whole references are swapped. A reader that captured the previous list keeps seeing
            // the previous contents.
            config.blacklistHosts = blacklistHosts;
            config.blacklistPathPrefixes = blacklistPathPrefixes;
            config.blacklistPathSuffixes = blacklistPathSuffixes;

            // The quic fields are written in the order they were declared above; the order has no
            // effect on the results.
            config.quicSwitch = quicSwitch;
            config.ccdnPpushClose = ccdnPpushClose;
            config.quicSupport = quicSupport;
            config.quicOnly = quicOnly;
            config.tranUrl = tranUrl;
            config.quic0RttEnable = quic0RttEnable;
            config.quicUdpGro = quicUdpGro;
            config.channelSelect = channelSelect;
            config.dtnSos = dtnSos;
            config.quicMode = quicMode;
            config.quicPathPrefix = quicPathPrefix;
            config.quicPathSuffix = quicPathSuffix;
            config.quicBiz = quicBiz;
            config.quicBizPrefix = quicBizPrefix;
            config.quicBlackBizs = quicBlackBizs;

            // An empty map is written when "http2" or "h2_support" is missing, which clears any
            // hosts set by an earlier parse.
            config.http2Support = http2Support;

            config.h5Mode = h5Mode;
            config.h5Host = h5Host;
            config.h5PathPrefix = h5PathPrefix;
            config.h5PathSuffix = h5PathSuffix;
            config.h5Biz = h5Biz;
            config.h5BizPrefix = h5BizPrefix;

            config.downloadMode = downloadMode;
            config.downloadHost = downloadHost;
            config.downloadPathPrefix = downloadPathPrefix;
            config.downloadPathSuffix = downloadPathSuffix;
            config.downloadBiz = downloadBiz;
            config.downloadBizPrefix = downloadBizPrefix;

            config.logHost = logHost;
            config.logBiz = logBiz;
            config.logBizPrefix = logBizPrefix;
            config.logBlackBizs = logBlackBizs;

            // The raw protocol string and all third lists are replaced together, including
            // saveTicket and saveTicketDot as a pair.
            config.thirdProtocol = thirdProtocol;
            config.thirdH1 = thirdH1;
            config.thirdH12 = thirdH12;
            config.thirdH123 = thirdH123;
            config.thirdAppId = thirdAppId;
            config.thirdBlackHost = thirdBlackHost;
            config.thirdHosts = thirdHosts;
            config.thirdHappId = thirdHappId;
            config.saveTicketDot = saveTicketDot;
            config.saveTicket = saveTicket;
            config.thirdJsAllow = thirdJsAllow;

            config.shadowTimesPerHour = shadowTimesPerHour;
            config.shadowHost = shadowHost;

            // Like every other collection, this overwrites the previous ccdn host map rather than
            // merging with it.
            config.ccdnHost = ccdnHost;

            config.downgradeSwitch = downgradeSwitch;
            config.downgradeMaxErrCount = downgradeMaxErrCount;

            config.perfNotSampling = perfNotSampling;
            // The top-level values follow. group and dtnGmHostList are strings, startTimeout is an
            // int, and the rest are booleans from SwitchParser.
            config.group = group;
            config.raiseThreadPriority = raiseThreadPriority;
            config.preconnectionWhenInit = preconnectionWhenInit;
            config.preconnection = preconnection;
            config.printInfoLog = printInfoLog;
            config.startTimeout = startTimeout;
            config.dtnUseNetSource = dtnUseNetSource;
            config.dtnMoreMainIp = dtnMoreMainIp;
            config.dtnCleanIpv6 = dtnCleanIpv6;
            config.dtnLdnsFilter = dtnLdnsFilter;
            config.dtnEnableTlsv13 = dtnEnableTlsv13;
            config.dtnTlsv13ZeroRtt = dtnTlsv13ZeroRtt;
            config.dtnDisableQuicRecord = dtnDisableQuicRecord;
            config.dtnEnableRange = dtnEnableRange;
            config.dtnIgnoreUnknownSsid = dtnIgnoreUnknownSsid;
            config.dtnReportLinkPerfLog = dtnReportLinkPerfLog;
            config.systemCertVerify = systemCertVerify;
            config.dtnEnableGmCa = dtnEnableGmCa;
            config.dtnGmHostList = dtnGmHostList;
            config.stayConnections = stayConnections;
            config.netchangeOptim = netchangeOptim;
        } catch (Throwable e) {
            // Reached for any Throwable thrown while parsing or copying, including a null config.
            // The code after the try then skips applyConfig.
            success = false;
            // Logs the full raw value, so the failing JSON can be seen in the log next to the key.
            AppLog.e(TAG, "parse config failed, key: " + key + ", value:" + value, e);
        }

        // 解析成功才应用配置
        if (!success) {
            // A failed parse still counts as handled: the flag is cleared without calling
            // applyConfig.
            pendingUpdate = false;
            return;
        }
        // Runs only after a full parse and copy. It is outside the try, so if it throws, the
        // exception reaches the caller and pendingUpdate stays true.
        applyConfig();

        // Cleared only after applyConfig returns normally.
        pendingUpdate = false;
    }

    /**
     * Subclass hook that acts on the freshly written config fields. It is called at most once per
     * onConfigChanged, and only after a successful parse.
     */
    public abstract void applyConfig();

    /**
     * Builds one preconnect target per fixed host, each created with true as its first argument,
     * and hands all of them to Dtn2Preconnect.start along with waitUntilAllConnected. The method
     * does not read config or pendingUpdate.
     */
    public void preconnectWhenInit(boolean waitUntilAllConnected) {
        String [] initPreconnectHosts = {"gw.alipayobjects.com", "mdn.alipayobjects.com"};
        // The array is sized from the host list, so adding a host to that list needs no other
        // change here.
        Dtn2Preconnect.PreconnectTarget[] targets = new Dtn2Preconnect.PreconnectTarget[initPreconnectHosts.length];
        for (int i = 0; i < initPreconnectHosts.length; i++) {
            targets[i] = new Dtn2Preconnect.PreconnectTarget(true, initPreconnectHosts[i]);
        }
        AppLog.i(TAG, "start async dtn2 preconnect when transport init");
        // The waitUntilAllConnected argument is passed through unchanged; this method adds no wait
        // of its own.
        Dtn2Preconnect.start(targets, waitUntilAllConnected);
    }
}
