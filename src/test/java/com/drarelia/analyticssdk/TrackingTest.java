/*
 * Robolectric tests of the tracking path. Every track form (GenericEvent, name plus map, plain
 * Map, raw JSONObject) is checked to be sanitised, deduplicated and written to the on-disk event
 * cache. Ad impressions lose ids already shown on the page this session, and user and channel
 * fields flow into events and getParams. Request and response logging is split into numbered
 * chunks, and validation drops or repairs fields. Each test takes the started SDK with a fresh
 * Capture, and any upload hook a test sets is removed afterwards.
 */
package com.drarelia.analyticssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.drarelia.analyticssdk.entity.AdImpressionEvent;
import com.drarelia.analyticssdk.entity.GenericEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Jobs 2, 10, 11 and 12, and the validation rules every tracked event passes. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private AnalyticsSdk sdk;
    private TestSupport.Capture cap;

    @Before
    public void start() {
        sdk = TestSupport.startedSdk();
        cap = TestSupport.Capture.on(sdk);
    }

    @After
    public void release() {
        // Removing the hook lets later tests upload again.
        sdk.uploadBatchHook = null;
    }

    @Test
    public void allTrackFormsAreSanitisedDedupedCachedAndReported() throws Exception {
        // Uploads are held so that only the tracking path can write the cache.
        sdk.uploadBatchHook = () -> {
            throw new IllegalStateException("held");
        };
        // The 300-character title must be cut to 256, and canvas_fp must be removed from the
        // payload.
        sdk.track(new GenericEvent("base_event", Map.of("video_title", "t".repeat(300), "canvas_fp", "x")));
        JSONObject base = cap.awaitOne("base_event").getJSONObject("payload");
        assertEquals(256, base.getString("video_title").length());
        assertFalse(base.has("canvas_fp"));

        // Surrounding spaces are trimmed from the name, while a name with uppercase letters and a
        // hyphen is dropped.
        sdk.trackEvent("  named_event ", Map.of("k", 1));
        assertEquals(1, cap.awaitOne("named_event").getJSONObject("payload").getInt("k"));
        sdk.trackEvent("Bad-Name", Map.of());
        assertTrue(cap.named("Bad-Name").isEmpty());

        String mapId = newId();
        // A plain Map without a sid gets the current session id filled in.
        sdk.track(Map.of("event", "map_event", "event_id", mapId, "app_id", "demo_app",
                "client_ts", System.currentTimeMillis() / 1000, "device_id", "d1"));
        assertEquals(sdk.getSessionId(), cap.awaitOne("map_event").getString("sid"));

        String jsonId = newId();
        sdk.track(raw(jsonId));
        // The same event_id tracked twice in quick succession yields one captured event.
        sdk.track(raw(jsonId));
        assertEquals(1, seen(jsonId));

        String baseId = cap.named("base_event").get(0).getString("event_id");
        // The JSONL cache file is polled until it holds all three ids.
        TestSupport.await("events cached", () -> {
            String cache = cacheText();
            return cache.contains(baseId) && cache.contains(mapId) && cache.contains(jsonId);
        });
    }

    @Test
    public void adImpressionsDropIdsSeenOnThePageThisSession() throws Exception {
        // The second call keeps only a3 and the third is dropped, while the same a1 on another
        // page is kept; ad_impression_sdk is deduplicated by trace_id.
        sdk.track(new AdImpressionEvent("a1,a2", "ad_page"));
        sdk.track(new AdImpressionEvent("a2, a3", "ad_page"));
        sdk.track(new AdImpressionEvent("a1", "ad_page"));
        sdk.track(new AdImpressionEvent("a1", "other_page"));
        sdk.trackEvent("ad_impression_sdk", Map.of("trace_id", "t1"));
        sdk.trackEvent("ad_impression_sdk", Map.of("trace_id", "t1"));
        assertEquals(List.of("a1,a2", "a3", "a1"), adIds());
        assertEquals(1, cap.named("ad_impression_sdk").size());

        // A forced summary starts a new session, after which a1 and t1 are accepted again.
        assertTrue(sdk.debugTriggerSessionSummaryForQa());
        sdk.track(new AdImpressionEvent("a1", "ad_page"));
        sdk.trackEvent("ad_impression_sdk", Map.of("trace_id", "t1"));
        assertEquals(List.of("a1,a2", "a3", "a1", "a1"), adIds());
        assertEquals(2, cap.named("ad_impression_sdk").size());
    }

    @Test
    public void userAndCommonFieldsReachLaterEventsAndParams() throws Exception {
        // setUid alone gives user_type member; logoutUser clears uid and sets guest, and channel
        // and app version survive the logout.
        AnalyticsSdk.setUid("u42");
        AnalyticsSdk.setChannel("ch9");
        sdk.setAppVersion("2.3.4");
        JSONObject e = trackProbe();
        assertEquals("u42|member|ch9|2.3.4", fields(e));
        AnalyticsSdk.setUserIdAndType("u43", "vip");
        assertEquals("u43|vip|ch9|2.3.4", fields(trackProbe()));
        sdk.updateUserType("svip");
        assertEquals("u43|svip|ch9|2.3.4", fields(trackProbe()));
        AnalyticsSdk.logoutUser();
        e = trackProbe();
        assertEquals("|guest|ch9|2.3.4", fields(e));

        // Unknown keys are left out, and the rest come back in the requested order.
        Map<String, Object> params = AnalyticsSdk.getParams(List.of("user_type", "uid", "channel", "nope"));
        assertEquals("{user_type=guest, uid=, channel=ch9}", params.toString());
        Map<String, String> common = AnalyticsSdk.getDeviceCommonFields();
        assertEquals("2.3.4", common.get("app_version"));
        // An event's device_id matches the one in the common fields.
        assertEquals(common.get("device_id"), e.getString("device_id"));
    }

    @Test
    public void loggingPrintsEachRequestAndResponseInChunks() throws Exception {
        // With logging off, a complete upload writes nothing under the AnalyticsSdk tag.
        TestSupport.reportServer();
        String quietId = newId();
        sdk.track(raw(quietId));
        TestSupport.flushUntilReported(sdk, e -> quietId.equals(e.optString("event_id")));
        assertTrue(ShadowLog.getLogsForTag("AnalyticsSdk").isEmpty());

        AnalyticsSdk.setLoggingEnabled(true);
        try {
            Map<String, Object> payload = new HashMap<>();
            // Eight 500-character values make the body long enough to be logged in at least two
            // chunks.
            for (int i = 0; i < 8; i++) payload.put("text" + i, "x".repeat(500));
            String id = newId();
            sdk.track(raw(id).put("payload", new JSONObject(payload)));
            TestSupport.flushUntilReported(sdk, e -> id.equals(e.optString("event_id")));
            TestSupport.await("response logged", () -> logs().stream().anyMatch(m -> m.contains("RESPONSE BODY")));

            // Matches lines of the form [request id] REQUEST BODY (part/total) text; DOTALL lets
            // the text span newlines.
            Pattern chunk = Pattern.compile("\\[(\\d+)] REQUEST BODY \\((\\d+)/(\\d+)\\) (.*)", Pattern.DOTALL);
            Map<String, StringBuilder> bodies = new TreeMap<>();
            Map<String, Integer> parts = new HashMap<>();
            for (String m : logs()) {
                Matcher matcher = chunk.matcher(m);
                if (!matcher.matches()) continue;
                // Chunks are appended per request id in log order to rebuild each body, and the
                // last seen total is kept.
                bodies.computeIfAbsent(matcher.group(1), k -> new StringBuilder()).append(matcher.group(4));
                parts.put(matcher.group(1), Integer.parseInt(matcher.group(3)));
            }
            // The request whose rebuilt body holds this event's id is the one checked below.
            String req = bodies.keySet().stream().filter(k -> bodies.get(k).indexOf(id) >= 0).findFirst().get();
            assertTrue(parts.get(req) >= 2);
            assertTrue(new JSONArray(bodies.get(req).toString()).toString().contains(id));
            List<String> logs = logs();
            // The POST title must come before the headers, Content-Length must equal the rebuilt
            // body's length, and the empty response body is logged as a single part.
            int title = logs.indexOf("[" + req + "] REQUEST POST http://127.0.0.1:18080/demo_app");
            assertTrue(title >= 0 && title < logs.indexOf(logs.stream()
                    .filter(m -> m.startsWith("[" + req + "] REQUEST HEADERS ")).findFirst().get()));
            assertTrue(logs.stream().anyMatch(m -> m.startsWith("[" + req + "] REQUEST HEADERS (1/1) ")
                    && m.contains("Content-Length: " + bodies.get(req).length())));
            assertTrue(logs.contains("[" + req + "] RESPONSE BODY (1/1) "));
            assertTrue(logs.stream().anyMatch(m -> m.startsWith("[" + req + "] RESPONSE HEADERS (1/1) ")));
        } finally {
            // The logging switch is static, so it is turned off even when an assertion fails.
            AnalyticsSdk.setLoggingEnabled(false);
        }
    }

    @Test
    public void validationDropsBadEventsAndRepairsFixableFields() throws Exception {
        // An id with punctuation or one longer than 32 characters is dropped.
        sdk.track(raw("bad-id!"));
        String longId = "a".repeat(33);
        sdk.track(raw(longId));
        assertEquals(0, seen("bad-id!") + seen(longId));

        // An unknown device drops the event without holding its id; a known one is canonicalised.
        String id = newId();
        sdk.track(raw(id).put("device", "symbian"));
        assertEquals(0, seen(id));
        sdk.track(raw(id).put("device", "IOS"));
        assertEquals("iOS", event(id).getString("device"));

        // drama_id without video_id drops the event; with both, drama_id is sent as the string
        // "7".
        sdk.trackEvent("drama_event", Map.of("drama_id", 7));
        assertTrue(cap.named("drama_event").isEmpty());
        sdk.trackEvent("drama_event", Map.of("drama_id", 7, "video_id", 8));
        assertEquals("7", cap.awaitOne("drama_event").getJSONObject("payload").get("drama_id"));

        // An out-of-range percentage drops the key; a blank content id drops the event.
        sdk.trackEvent("page_click", Map.of("click_x_percent", 150, "click_y_percent", 50));
        JSONObject click = cap.awaitOne("page_click").getJSONObject("payload");
        assertFalse(click.has("click_x_percent"));
        assertEquals(50, click.getInt("click_y_percent"));
        sdk.trackEvent("video_event", Map.of("video_id", " "));
        assertTrue(cap.named("video_event").isEmpty());

        // A 310,000-character value makes the event too large, so it is dropped.
        sdk.trackEvent("big_event", Map.of("blob", "x".repeat(310_000)));
        assertTrue(cap.named("big_event").isEmpty());

        // The same event_id is accepted again once its last claim is older than 1.1 s.
        String again = newId();
        // A claim made 1200 ms ago is older than the 1100 ms window, so this track is captured
        // once.
        sdk.seedDedupEntryForTest(again, System.currentTimeMillis() - 1200);
        sdk.track(raw(again));
        assertEquals(1, seen(again));
    }

    /**
     * Produces 32 lowercase hex characters, the id format that validation accepts.
     */
    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static JSONObject raw(String id) throws Exception {
        // A valid GenericEvent's JSON with its event_id replaced, to exercise the raw JSONObject
        // path.
        return new GenericEvent("raw_event", null).toJson().put("event_id", id);
    }

    /**
     * Reads the entry at the previous count, which relies on trackEvent reaching the listener
     * before it returns.
     */
    private JSONObject trackProbe() {
        int n = cap.named("probe").size();
        sdk.trackEvent("probe", null);
        return cap.named("probe").get(n);
    }

    /**
     * Joins the fields with pipes for one-line comparison; a missing field becomes an empty
     * string.
     */
    private static String fields(JSONObject e) {
        return e.optString("uid") + "|" + e.optString("user_type") + "|" + e.optString("channel")
                + "|" + e.optString("app_version");
    }

    private long seen(String id) {
        return cap.events.stream().filter(e -> id.equals(e.optString("event_id"))).count();
    }

    private JSONObject event(String id) {
        return cap.events.stream().filter(e -> id.equals(e.optString("event_id"))).findFirst().get();
    }

    private List<String> adIds() {
        List<String> ids = new ArrayList<>();
        for (JSONObject e : cap.named("ad_impression")) ids.add(e.optJSONObject("payload").optString("ad_id"));
        return ids;
    }

    private static List<String> logs() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsSdk")) out.add(item.msg);
        return out;
    }

    /**
     * A missing file or any read failure yields an empty string, so the waiting check simply polls
     * again.
     */
    private static String cacheText() {
        try {
            File f = new File(TestSupport.app().getFilesDir(), "analytics_cache/data_plus_events_cache.jsonl");
            return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
        } catch (Exception e) {
            return "";
        }
    }
}
