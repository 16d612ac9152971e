package com.drarelia.analyticssdk.entity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event identified by its name and ordered values: the same name and values always give the
 * same event_id, so a repeat inside the SDK's dedup window is dropped.
 */
public abstract class AbstractEvent extends BaseEvent {
    private final List<String> values;

    protected AbstractEvent(String event, List<String> values) {
        super(event);
        this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    @Override
    public abstract JSONObject buildPayload() throws JSONException;

    /**
     * MD5 of the name and the values joined by U+001F (a character no value is expected to hold),
     * as 32 lowercase hex characters.
     */
    @Override
    protected String createEventId() {
        StringBuilder source = new StringBuilder(String.valueOf(eventName));
        for (String value : values) {
            source.append('\u001f').append(value);
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(source.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return super.createEventId();
        }
    }
}
