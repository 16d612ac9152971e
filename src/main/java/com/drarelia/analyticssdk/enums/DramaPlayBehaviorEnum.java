package com.drarelia.analyticssdk.enums;

/**
 * Playback behaviours of a drama_event; value goes out as play_behavior_name.
 */
public enum DramaPlayBehaviorEnum {
    EP_PLAY("ep_play"),
    EP_COMPLETE("ep_complete");

    public final String value;

    DramaPlayBehaviorEnum(String value) {
        this.value = value;
    }
}
