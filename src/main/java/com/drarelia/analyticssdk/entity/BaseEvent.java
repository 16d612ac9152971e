package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.manager.SessionManager;
import com.drarelia.analyticssdk.manager.UserManager;
import com.drarelia.analyticssdk.utils.AnalyticsUtils;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event the SDK can track: the common envelope plus the payload a subclass builds.
 */
public abstract class BaseEvent {
    protected final String eventName;

    protected BaseEvent(String eventName) {
        this.eventName = eventName;
    }

    public abstract JSONObject buildPayload() throws JSONException;

    /**
     * A fresh random id for each serialization: a UUID without dashes, 32 hex characters.
     */
    protected String createEventId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Builds {event, event_id, app_id, channel, uid, user_type, sid, client_ts (epoch seconds),
     * the device common fields, payload}.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event", eventName);
        json.put("event_id", createEventId());
        json.put("app_id", AnalyticsUtils.getAppId());
        json.put("channel", AnalyticsUtils.getChannel());
        json.put("uid", AnalyticsUtils.getUid());
        json.put("user_type", UserManager.getUserType());
        json.put("sid", SessionManager.getInstance().getSessionId());
        json.put("client_ts", System.currentTimeMillis() / 1000);
        for (Map.Entry<String, String> field : AnalyticsUtils.getDeviceCommonFields().entrySet()) {
            json.put(field.getKey(), field.getValue());
        }
        json.put("payload", buildPayload());
        return json;
    }
}
