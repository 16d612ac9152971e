package com.drarelia.analyticssdk.player;

import com.drarelia.analyticssdk.entity.BaseEvent;

/**
 * Player-side tracking hooks.
 */
public final class PlayerTracker {

    /**
     * Receives the events the player side produces.
     */
    public interface EventSink {
        void track(BaseEvent e);
    }
}
