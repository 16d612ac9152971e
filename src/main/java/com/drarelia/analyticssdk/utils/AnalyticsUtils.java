/*
 * configure() stores the application context and the identity fields, turning each null into "",
 * and every getter and builder reads these volatile statics at call time, so a later setUid,
 * setChannel or setAppVersion shows on the next event. getDeviceCommonFields and
 * getSdkInitEnvironmentFields build a fresh map on each call in a fixed insertion order, mixing
 * stored values with live reads of locale, time zone, OS release and connectivity. networkType
 * resolves the active network, and cellularType splits mobile networks by radio generation. Every
 * failure path in those two ends in "unknown".
 */
package com.drarelia.analyticssdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import app.analytics.event.DeviceFingerprint;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Common fields every event carries, set once by configure() and read on each event.
 */
public final class AnalyticsUtils {

    private static final String SDK_VERSION = "1.5.1";

    /**
     * Null until configure(); while it is null the builders blank or omit the fields that need a
     * context.
     */
    private static volatile Context context;
    private static volatile boolean debugMode;
    private static volatile String appId = "";
    private static volatile String channel = "";
    /**
     * Read by UserManager: empty means guest, anything else member; logoutUser sets it back to "".
     */
    private static volatile String uid = "";
    private static volatile String appVersion = "";
    private static volatile String device = "";
    private static volatile String deviceId = "";
    private static volatile String manufacturer = "";
    private static volatile String model = "";

    private AnalyticsUtils() {
    }

    /**
     * Can be called again; each call overwrites every field it takes and leaves appVersion and
     * debugMode as they were, so appVersion stays "" until setAppVersion.
     */
    public static void configure(Context ctx, String appId, String channel, String uid, String device,
                                 String deviceId, String manufacturer, String model) {
        // Only the application context is kept, so an activity passed in is not held beyond its
        // own lifetime.
        AnalyticsUtils.context = ctx == null ? null : ctx.getApplicationContext();
        AnalyticsUtils.appId = orEmpty(appId);
        AnalyticsUtils.channel = orEmpty(channel);
        AnalyticsUtils.uid = orEmpty(uid);
        AnalyticsUtils.device = orEmpty(device);
        AnalyticsUtils.deviceId = orEmpty(deviceId);
        AnalyticsUtils.manufacturer = orEmpty(manufacturer);
        AnalyticsUtils.model = orEmpty(model);
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getChannel() {
        return channel;
    }

    public static void setChannel(String value) {
        channel = orEmpty(value);
    }

    public static String getUid() {
        return uid;
    }

    /**
     * Null is stored as "", which UserManager treats as having no uid.
     */
    public static void setUid(String value) {
        uid = orEmpty(value);
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static void setAppVersion(String value) {
        appVersion = orEmpty(value);
    }

    /**
     * The device fields every event carries at its top level; network_type is read live.
     */
    public static Map<String, String> getDeviceCommonFields() {
        // Read once into a local, so package_name and network_type use the same context even if
        // configure() runs at the same time.
        Context ctx = context;
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("device", device);
        fields.put("device_id", deviceId);
        fields.put("device_fingerprint", DeviceFingerprint.getCachedFingerprint());
        fields.put("device_brand", manufacturer);
        fields.put("device_model", model);
        fields.put("system_name", "Android");
        fields.put("system_version", orEmpty(android.os.Build.VERSION.RELEASE));
        fields.put("user_agent", userAgent());
        fields.put("sdk_version", SDK_VERSION);
        fields.put("app_version", appVersion);
        fields.put("language", language());
        // Language and time zone are read on every call, so a change of system locale or zone
        // shows on the next event.
        fields.put("timezone", TimeZone.getDefault().getID());
        // Without a context, package_name is "" and network_type is "unknown" instead of throwing.
        fields.put("package_name", ctx == null ? "" : orEmpty(ctx.getPackageName()));
        fields.put("network_type", networkType(ctx));
        return fields;
    }

    /**
     * Screen, orientation, network, language and time zone for sdk_init; the screen fields are
     * left out before configure().
     */
    public static Map<String, Object> getSdkInitEnvironmentFields() {
        Context ctx = context;
        Map<String, Object> fields = new LinkedHashMap<>();
        if (ctx != null) {
            // The pixel sizes follow the current configuration, so width and height swap when the
            // device rotates.
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            fields.put("screen_width", metrics.widthPixels);
            fields.put("screen_height", metrics.heightPixels);
            fields.put("screen_dpi", metrics.densityDpi);
            int orientation = ctx.getResources().getConfiguration().orientation;
            // Any value other than landscape, including an undefined orientation, is reported as
            // portrait.
            fields.put("orientation", orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
        }
        fields.put("network_type", networkType(ctx));
        fields.put("language", language());
        fields.put("timezone", TimeZone.getDefault().getID());
        return fields;
    }

    /**
     * The active network as wifi, ethernet, cellular_2g to cellular_5g, or unknown (no network,
     * no context, or the state cannot be read).
     */
    public static String networkType(Context ctx) {
        if (ctx == null) return "unknown";
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager is treated the same as having no active network.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A network that exists but is not connected counts as unknown, just like no network.
            if (info == null || !info.isConnected()) return "unknown";
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "wifi";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ethernet";
                case ConnectivityManager.TYPE_MOBILE:
                    return cellularType(info.getSubtype());
                default:
                    return "unknown";
            }
        } catch (RuntimeException e) {
            // Without ACCESS_NETWORK_STATE the read throws SecurityException.
            return "unknown";
        }
    }

    /**
     * Any subtype not listed, including the unknown one, gives "unknown" rather than a guessed
     * generation.
     */
    private static String cellularType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "cellular_2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "cellular_3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is grouped with LTE under 4g.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "cellular_4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "cellular_5g";
            default:
                return "unknown";
        }
    }

    /**
     * The system's http.agent, or "Android <release>; <model>" when it is not set.
     */
    private static String userAgent() {
        String agent = System.getProperty("http.agent");
        // A property that is blank or only whitespace counts as unset.
        if (agent != null && !agent.trim().isEmpty()) return agent;
        return "Android " + orEmpty(android.os.Build.VERSION.RELEASE) + "; " + orEmpty(android.os.Build.MODEL);
    }

    private static String language() {
        // A BCP 47 tag such as en-US; a script subtag, as in zh-Hant-TW, is kept.
        return Locale.getDefault().toLanguageTag();
    }

    /**
     * Shared null guard, so every stored string, and every field built from one, is non-null.
     */
    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
