package com.drarelia.analyticssdk.entity;

import android.content.Context;
import android.provider.Settings;

import app.cache.PageTracker;
import app.cache.ScrollTracker;
import app.cache.SensorCollector;
import app.cache.SessionStats;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * "app_session_summary": what a session did, built from the session counters, the page records,
 * the touch and scroll counts and the sensor fingerprint, all read when the event is created.
 */
public class AppSessionSummaryEvent extends BaseEvent {
    private final SessionStats.SessionSnapshot snapshot;
    private final String endReason;
    private final List<Map<String, Object>> pages;
    private final ScrollTracker.ScrollSnapshot scroll;
    private final SensorCollector.SensorSnapshot sensor;

    public AppSessionSummaryEvent(SessionStats.SessionSnapshot snapshot, String endReason) {
        super("app_session_summary");
        this.snapshot = snapshot;
        this.endReason = endReason;
        this.pages = PageTracker.INSTANCE.getSnapshot(snapshot.snapshotTime);
        this.scroll = ScrollTracker.INSTANCE.getSnapshot();
        this.sensor = SensorCollector.INSTANCE.buildSnapshot(readBrightnessPercent());
    }

    /**
     * Screen brightness (0..255) scaled to 0..100, or -1 when there is no context or no value.
     */
    private static int readBrightnessPercent() {
        Context context = SensorCollector.INSTANCE.context;
        if (context == null) {
            return -1;
        }
        try {
            int raw = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            return Math.round(raw * 100f / 255f);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The counter keys name what AnalyticsSdk.enqueueAndNotify counts into each snapshot field,
     * which differs from the field names (e.g. networkChangeCount counts app_page_view events).
     * Times: session_start_ts and session_end_ts in epoch seconds, session_duration_ms in ms.
     */
    @Override
    public JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("end_reason", endReason);
        payload.put("session_start_ts", snapshot.sessionStartTime / 1000);
        payload.put("session_end_ts", snapshot.snapshotTime / 1000);
        payload.put("session_duration_ms", Math.max(0L, snapshot.snapshotTime - snapshot.sessionStartTime));
        payload.put("event_count", snapshot.pageViewCount);
        payload.put("page_view_count", snapshot.networkChangeCount);
        payload.put("page_click_count", snapshot.initCount);
        payload.put("network_change_count", snapshot.summaryCount);
        payload.put("foreground_count", snapshot.lifecycleCount);
        payload.put("background_count", snapshot.clickCount);
        payload.put("custom_event_count", snapshot.navigationCount);
        payload.put("distinct_page_count", snapshot.distinctEventCount);
        payload.put("last_event_name", snapshot.lastPageName);
        payload.put("event_sequence_hash", snapshot.fingerprint);

        JSONArray pageRecords = new JSONArray();
        for (Map<String, Object> page : pages) {
            pageRecords.put(new JSONObject(page));
        }
        payload.put("page_records", pageRecords);

        JSONObject scrollStats = new JSONObject();
        scrollStats.put("total_events", scroll.totalEvents);
        scrollStats.put("touch_count", scroll.touchCount);
        scrollStats.put("long_press_count", scroll.longPressCount);
        scrollStats.put("pinch_count", scroll.pinchCount);
        scrollStats.put("scroll_count", scroll.scrollCount);
        scrollStats.put("total_distance", scroll.totalDistance);
        scrollStats.put("scroll_up_count", scroll.upwardScrolls);
        scrollStats.put("scroll_down_count", scroll.downwardScrolls);
        scrollStats.put("direction_changes", scroll.directionChanges);
        scrollStats.put("time_to_first_event_ms", scroll.timeToFirstEvent);
        scrollStats.put("time_to_first_scroll_ms", scroll.timeToFirstScroll);
        payload.put("scroll_stats", scrollStats);

        payload.put("sensor_fingerprint", sensor.fingerprint);
        // SensorSnapshot.windowCount holds -1 when no sensor registered, 0 when none varied, else
        // the number of windows collected.
        payload.put("sensor_window_count", sensor.windowCount);
        return payload;
    }
}
