/*
 * Builds the app_lifecycle event only through its three factories, since the constructor is
 * private, so only coldStart can pass a duration.
 */
package com.drarelia.analyticssdk.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "app_lifecycle": lifecycle_event_key is cold_start, foreground or background; a cold start also
 * carries its launch duration in ms as load_duration.
 */
public class AppLifecycleEvent extends BaseEvent {
    private final String lifecycleEventKey;
    // -1 for events without a duration
    private final long loadDurationMs;

    private AppLifecycleEvent(String lifecycleEventKey, long loadDurationMs) {
        super("app_lifecycle");
        this.lifecycleEventKey = lifecycleEventKey;
        this.loadDurationMs = loadDurationMs;
    }

    public static AppLifecycleEvent coldStart(long launchMs) {
        return new AppLifecycleEvent("cold_start", launchMs);
    }

    public static AppLifecycleEvent foreground() {
        return new AppLifecycleEvent("foreground", -1);
    }

    public static AppLifecycleEvent background() {
        return new AppLifecycleEvent("background", -1);
    }

    @Override
    public JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("lifecycle_event_key", lifecycleEventKey);
        // A negative duration is dropped, so coldStart(-5) sends no load_duration while
        // coldStart(0) sends 0; foreground and background pass -1 and never send one.
        if (loadDurationMs >= 0) {
            payload.put("load_duration", loadDurationMs);
        }
        return payload;
    }
}
