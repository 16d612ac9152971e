package com.drarelia.analyticssdk.entity;

import java.util.Map;

import org.json.JSONObject;

/**
 * An event with a caller-chosen name and payload; nested maps and lists become JSON objects and
 * arrays.
 */
public class GenericEvent extends BaseEvent {
    private final JSONObject payload;

    public GenericEvent(String name, Map<String, ?> payload) {
        super(name);
        this.payload = payload == null ? new JSONObject() : new JSONObject(payload);
    }

    @Override
    public JSONObject buildPayload() {
        return payload;
    }
}
