package com.drarelia.analyticssdk.enums;

/**
 * Event names of the SDK's predefined events.
 */
public enum EventType {
    USER_REGISTER("user_register");

    public final String event;

    EventType(String event) {
        this.event = event;
    }
}
