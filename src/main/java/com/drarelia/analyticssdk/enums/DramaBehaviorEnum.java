package com.drarelia.analyticssdk.enums;

/**
 * Behaviours of a drama_status_change; value goes out as drama_behavior_name.
 */
public enum DramaBehaviorEnum {
    EP_SWITCH("ep_switch");

    public final String value;

    DramaBehaviorEnum(String value) {
        this.value = value;
    }
}
