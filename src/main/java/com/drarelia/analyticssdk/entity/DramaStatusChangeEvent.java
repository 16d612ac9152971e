/*
 * Holds one episode change and writes it into the payload; preEpisode goes out as pre_episode and
 * the behaviour as drama_behavior_name.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.DramaBehaviorEnum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "drama_status_change": a change of episode, episode being the one now shown and preEpisode the
 * one before.
 */
public class DramaStatusChangeEvent extends BaseEvent {
    private final String dramaId;
    private final String dramaTitle;
    private final int episode;
    private final String sourceId;
    private final String videoId;
    private final int preEpisode;
    private final DramaBehaviorEnum behavior;

    public DramaStatusChangeEvent(String dramaId, String dramaTitle, int episode, String sourceId,
                                  String videoId, int preEpisode, DramaBehaviorEnum behavior) {
        super("drama_status_change");
        this.dramaId = dramaId;
        this.dramaTitle = dramaTitle;
        this.episode = episode;
        this.sourceId = sourceId;
        this.videoId = videoId;
        this.preEpisode = preEpisode;
        this.behavior = behavior;
    }

    @Override
    public JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        // Null strings drop their key, since org.json removes a mapping when put is given null;
        // episode and pre_episode are ints and always present.
        payload.put("drama_id", dramaId);
        payload.put("drama_title", dramaTitle);
        // Nothing relates episode to preEpisode here, so a jump from 2 to 5 is sent as given.
        payload.put("episode", episode);
        payload.put("source_id", sourceId);
        payload.put("video_id", videoId);
        payload.put("pre_episode", preEpisode);
        // EP_SWITCH sends "ep_switch"; a null behaviour leaves the key out.
        payload.put("drama_behavior_name", behavior == null ? null : behavior.value);
        return payload;
    }
}
