/*
 * Holds one drama playback report and writes it into the payload, renaming several fields on the
 * way: duration becomes drama_duration, completionRate becomes play_progress, and catId and
 * catName become drama_type_id and drama_type_name. The two enums go out through their value
 * strings.
 */
package com.drarelia.analyticssdk.entity;

import com.drarelia.analyticssdk.enums.DramaContentTypeEnum;
import com.drarelia.analyticssdk.enums.DramaPlayBehaviorEnum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "drama_event": playback of one episode of a drama. Values go out as given; the caller clamps
 * them (episode and total at least 1, position and duration at least 0, completion 0..100).
 */
public class DramaEvent extends BaseEvent {
    private final String dramaId;
    private final String dramaTitle;
    private final int episode;
    private final int totalEpisode;
    private final String sourceId;
    private final String videoId;
    private final int position;
    private final int duration;
    private final int completionRate;
    private final DramaPlayBehaviorEnum playBehavior;
    private final String catId;
    private final String catName;
    private final String tagIds;
    private final String tagNames;
    private final DramaContentTypeEnum contentType;
    private final String traceId;
    private final int playSpeed;

    public DramaEvent(String dramaId, String dramaTitle, int episode, int totalEpisode,
                      String sourceId, String videoId, int position, int duration,
                      int completionRate, DramaPlayBehaviorEnum playBehavior,
                      String catId, String catName, String tagIds, String tagNames,
                      DramaContentTypeEnum contentType, String traceId, int playSpeed) {
        super("drama_event");
        this.dramaId = dramaId;
        this.dramaTitle = dramaTitle;
        // episode and totalEpisode are independent; nothing here checks episode against
        // totalEpisode.
        this.episode = episode;
        this.totalEpisode = totalEpisode;
        this.sourceId = sourceId;
        this.videoId = videoId;
        this.position = position;
        this.duration = duration;
        this.completionRate = completionRate;
        this.playBehavior = playBehavior;
        this.catId = catId;
        this.catName = catName;
        this.tagIds = tagIds;
        this.tagNames = tagNames;
        this.contentType = contentType;
        this.traceId = traceId;
        this.playSpeed = playSpeed;
    }

    @Override
    public JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        // Null strings drop their key, since org.json removes a mapping when put is given null;
        // the six int fields are always present.
        payload.put("drama_id", dramaId);
        payload.put("drama_title", dramaTitle);
        payload.put("episode", episode);
        payload.put("total_episode", totalEpisode);
        payload.put("source_id", sourceId);
        payload.put("video_id", videoId);
        // position and drama_duration share whatever unit the caller uses; play_progress is not
        // derived from them here but passed separately.
        payload.put("position", position);
        payload.put("drama_duration", duration);
        payload.put("play_progress", completionRate);
        // A null behaviour leaves play_behavior_name out; EP_COMPLETE goes out as "ep_complete".
        payload.put("play_behavior_name", playBehavior == null ? null : playBehavior.value);
        payload.put("drama_type_id", catId);
        payload.put("drama_type_name", catName);
        payload.put("tag_ids", tagIds);
        payload.put("tag_names", tagNames);
        // Same rule: SHORT_DRAMA sends "short_drama", and null sends nothing.
        payload.put("drama_content_type", contentType == null ? null : contentType.value);
        payload.put("trace_id", traceId);
        // Sent as the int given; the class sets no unit or default for it.
        payload.put("play_speed", playSpeed);
        return payload;
    }
}
