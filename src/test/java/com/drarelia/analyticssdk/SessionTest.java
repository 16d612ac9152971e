/*
 * Robolectric tests of session handling: a background gap past the idle limit ends the session
 * with an app_session_summary and starts a new sid. QA hooks force summaries only while the app is
 * debuggable. dispose sends an app_exit summary and then stops tracking. The summary carries
 * counts, page records, scroll stats and a sensor fingerprint, and the debug panel reports info,
 * steps, config validation and ad SDK sections. Activities built through Robolectric drive the
 * lifecycle callbacks the SDK reacts to, and a Capture listener records each queued event for the
 * assertions.
 */
package com.drarelia.analyticssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;

import app.cache.SensorCollector;

import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.drarelia.analyticssdk.manager.SessionManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Jobs 13, 14 and 17: sessions and their summary, the debug panel. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * One minute in milliseconds, used to set the simulated background time.
     */
    private static final long MINUTE = 60_000L;

    private static ActivityController<Activity> open() {
        // setup() takes the activity through create, start and resume, so the SDK sees it come to
        // the foreground.
        return Robolectric.buildActivity(Activity.class).setup();
    }

    /** Opens an activity and sends it to the background. */
    private static void openAndLeave() {
        // Once the only activity is stopped, the app is in the background.
        open().pause().stop();
    }

    /** A touch from y0 to y1 (a tap when equal) on the activity's window. */
    private static void touch(Activity activity, float y0, float y1) {
        // Dispatching through the window's callback routes the events as a real touch would,
        // through any callback set on the window.
        Window.Callback callback = activity.getWindow().getCallback();
        long t = SystemClock.uptimeMillis();
        // DOWN at (20, y0) and UP 100 ms later at (20, y1); for example, 100 then 300 is a 200 px
        // vertical drag.
        callback.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y0, 0));
        callback.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, y1, 0));
    }

    /**
     * Fails if no summary was captured, otherwise returns the most recent one.
     */
    private static JSONObject lastSummary(TestSupport.Capture capture) {
        List<JSONObject> summaries = capture.named("app_session_summary");
        assertFalse(summaries.isEmpty());
        return summaries.get(summaries.size() - 1);
    }

    /** 29 minutes in the background keep the session; 31 end it with a summary. */
    @Test
    public void longBackgroundEndsTheSessionWithASummary() {
        AnalyticsSdk sdk = TestSupport.startedSdk();
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        String sid = sdk.getSessionId();
        // A session id is 32 lowercase hex digits.
        assertTrue(sid.matches("[0-9a-f]{32}"));

        openAndLeave();
        // Set while backgrounded, the hook reports true when applied; 29 minutes is under the
        // limit, so reopening keeps the sid and no summary appears.
        assertTrue(SessionManager.getInstance().debugSetBackgroundElapsedForQa(29 * MINUTE));
        openAndLeave();
        assertEquals(sid, sdk.getSessionId());
        assertTrue(capture.named("app_session_summary").isEmpty());

        // 31 minutes crosses the limit; the next foreground emits the summary under the old sid.
        SessionManager.getInstance().debugSetBackgroundElapsedForQa(31 * MINUTE);
        open();
        JSONObject summary = lastSummary(capture);
        assertEquals(sid, summary.optString("sid"));
        assertEquals("idle_timeout", summary.optJSONObject("payload").optString("end_reason"));
        String newSid = sdk.getSessionId();
        assertNotEquals(sid, newSid);
        // The lifecycle event from that reopen already belongs to the new session.
        List<JSONObject> lifecycles = capture.named("app_lifecycle");
        assertEquals(newSid, lifecycles.get(lifecycles.size() - 1).optString("sid"));
    }

    /** The QA hooks end the session in debuggable builds and refuse in release ones. */
    @Test
    public void debugHooksWorkOnlyInDebuggableBuilds() throws Exception {
        AnalyticsSdk sdk = TestSupport.startedSdk();
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        openAndLeave();
        String sid = sdk.getSessionId();
        // The idle trigger reports end_reason idle_timeout and the plain trigger reports forced;
        // the sid is checked to change after the forced one.
        assertTrue(sdk.debugTriggerIdleSessionSummaryForQa());
        assertEquals(sid, lastSummary(capture).optString("sid"));
        assertEquals("idle_timeout", lastSummary(capture).optJSONObject("payload").optString("end_reason"));

        sid = sdk.getSessionId();
        assertTrue(sdk.debugTriggerSessionSummaryForQa());
        assertEquals(sid, lastSummary(capture).optString("sid"));
        assertEquals("forced", lastSummary(capture).optJSONObject("payload").optString("end_reason"));
        assertNotEquals(sid, sdk.getSessionId());

        ApplicationInfo info = TestSupport.app().getApplicationInfo();
        // Clearing FLAG_DEBUGGABLE makes the app look like a release build; the finally block
        // restores the flag so other tests keep the hooks.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            sid = sdk.getSessionId();
            assertFalse(sdk.debugTriggerIdleSessionSummaryForQa());
            assertFalse(sdk.debugTriggerSessionSummaryForQa());
            assertEquals(sid, sdk.getSessionId());
            // In a release build, config validation is refused with a fixed error text even for
            // well-formed input, and the sid stays unchanged.
            Map<String, Object> release = sdk.validateEncryptedConfig(TestSupport.encrypt("[\"x\"]"));
            assertEquals(false, release.get("success"));
            assertEquals("release 包不可用", release.get("error"));
        } finally {
            info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
    }

    /** Dispose ends the session, its app_exit summary is uploaded, then nothing is tracked. */
    @Test
    public void disposeUploadsTheExitSummaryAndShutsDown() throws Exception {
        AnalyticsSdk sdk = TestSupport.startedSdk();
        // Earlier reports are cleared, so any exit summary found must come from this dispose.
        TestSupport.reportServer().clear();
        String sid = sdk.getSessionId();
        // join waits for dispose to return, and the check below expects its upload to be finished
        // by then.
        Thread worker = new Thread(sdk::dispose);
        worker.start();
        worker.join();
        assertTrue(TestSupport.reportServer().received().stream().anyMatch(e ->
                sid.equals(e.optString("sid")) && "app_session_summary".equals(e.optString("event"))
                        && "app_exit".equals(e.optJSONObject("payload").optString("end_reason"))));

        // After dispose, neither a new page nor trackEvent may grow the queue, and the session id
        // is empty.
        int queued = sdk.queueLengthForTest();
        open();
        sdk.trackEvent("after_exit", Collections.singletonMap("k", "v"));
        assertEquals("", sdk.getSessionId());
        assertEquals(queued, sdk.queueLengthForTest());
    }

    /** The summary holds this session's counts, page records, scrolls and sensor fingerprint. */
    @Test
    public void summaryDescribesTheSession() throws Exception {
        AnalyticsSdk sdk = TestSupport.startedSdk();
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Shadow accelerometer and gyroscope sensors are added to the manager the SDK's collector
        // holds, so readings can be sent to its listeners.
        ShadowSensorManager sensors = shadowOf(SensorCollector.INSTANCE.sensorManager);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(accelerometer);
        sensors.addSensor(gyroscope);
        ActivityController<Activity> first = open();
        // The first session gets a drag and is then closed with a forced summary, so only the
        // second session's activity is counted.
        touch(first.get(), 100, 300);
        first.pause().stop();
        Thread.sleep(250);
        sdk.debugTriggerSessionSummaryForQa();
        // Capture is attached after the first summary, so lastSummary reads the second.
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        String sid = sdk.getSessionId();

        ActivityController<Activity> second = open();
        // Runs the tasks posted to the main looper by the page view before any touches or readings
        // are sent.
        shadowOf(Looper.getMainLooper()).idle();
        touch(second.get(), 50, 50);
        // Each sensor sends two differing readings 250 ms apart, both within the window opened by
        // this page view.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{0, 0, 0}).build());
        Thread.sleep(250);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 10.5f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{0, 0, 1}).build());
        // The 300 to 100 drag is the only scroll and counts as downward; the earlier tap at 50 is
        // not a scroll.
        touch(second.get(), 300, 100);
        sdk.trackEvent("custom_tap", Collections.singletonMap("k", "v"));
        second.pause().stop();
        sdk.debugTriggerSessionSummaryForQa();

        JSONObject summary = lastSummary(capture);
        assertEquals(sid, summary.optString("sid"));
        JSONObject p = summary.optJSONObject("payload");
        // Each of these counts is exactly one for the second session.
        for (String key : Arrays.asList("page_view_count", "page_click_count", "foreground_count",
                "background_count", "custom_event_count", "distinct_page_count")) {
            assertEquals(key, 1, p.optInt(key));
        }
        // The last event before the summary is the background lifecycle event.
        assertEquals("app_lifecycle", p.optString("last_event_name"));
        // 64 hex digits is the length of a SHA-256 digest in hex.
        assertTrue(p.optString("event_sequence_hash").matches("[0-9a-f]{64}"));
        JSONArray pages = p.optJSONArray("page_records");
        assertEquals(1, pages.length());
        assertEquals(Activity.class.getName(), pages.getJSONObject(0).optString("page_key"));
        assertEquals(1, pages.getJSONObject(0).optInt("has_interaction"));
        JSONObject scroll = p.optJSONObject("scroll_stats");
        assertEquals(1, scroll.optInt("scroll_count"));
        assertEquals(1, scroll.optInt("scroll_down_count"));
        assertTrue(p.optString("sensor_fingerprint").matches("[0-9a-f]{64}"));
        // Two sensors varied within the one window that the second page view opened.
        assertEquals(1, p.optInt("sensor_window_count"));
    }

    /** Debug info and steps, config validation, and the ad SDK's four sections. */
    @Test
    public void debugPanelReportsStateAndValidatesConfigs() throws Exception {
        AnalyticsSdk sdk = TestSupport.startedSdk();
        Map<String, String> info = sdk.getDebugInfo();
        assertEquals("✓已初始化", info.get("inited"));
        assertEquals("http://127.0.0.1:18080/demo_app", info.get("reportUrl"));
        assertNull(sdk.getDebugReportEventLogPath());
        assertEquals("不可用", info.get("debugReportEventLogPath"));
        assertEquals("⑦最近上报", info.get("lastStep"));
        List<Map<String, String>> steps = sdk.getDebugSteps();
        // There are seven steps: index 2 shows the server base, and index 4 shows the host plus
        // the app path.
        assertEquals(7, steps.size());
        assertEquals("http://127.0.0.1:18080", steps.get(2).get("detail"));
        assertEquals("127.0.0.1/demo_app", steps.get(4).get("detail"));

        Map<String, Object> ok = sdk.validateEncryptedConfig(TestSupport.encrypt("{\"eventList\":[\"a\",\"b\"]}"));
        // On success, preview is the first event name, count is the list size and error is null.
        assertEquals(Arrays.asList(true, "a", 2, null), Arrays.asList(ok.get("success"), ok.get("preview"), ok.get("count"), ok.get("error")));
        // An empty list and an undecryptable string both fail, each with an error text that
        // identifies the case.
        Map<String, Object> empty = sdk.validateEncryptedConfig(TestSupport.encrypt("[]"));
        assertEquals(false, empty.get("success"));
        assertTrue(String.valueOf(empty.get("error")).contains("列表为空"));
        Map<String, Object> bad = sdk.validateEncryptedConfig("not a config");
        assertEquals(false, bad.get("success"));
        assertTrue(String.valueOf(bad.get("error")).startsWith("解密失败"));

        Map<String, Object> ad = sdk.getAdSdkInitInfo();
        // The key order is compared, so the map must keep insertion order.
        assertEquals(Arrays.asList("media_info", "device_id_info", "device_hardware_info", "network_info"),
                Arrays.asList(ad.keySet().toArray()));
        Map<?, ?> ids = (Map<?, ?>) ad.get("device_id_info");
        // The ad section's device id matches the common fields and is not empty.
        assertEquals(AnalyticsSdk.getDeviceCommonFields().get("device_id"), ids.get("device_id"));
        assertFalse(String.valueOf(ids.get("device_id")).isEmpty());
        Map<?, ?> hardware = (Map<?, ?>) ad.get("device_hardware_info");
        assertEquals("Android", hardware.get("system_name"));
        assertTrue((Integer) hardware.get("screen_width") > 0);
    }
}
