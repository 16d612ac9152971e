/*
 * Starts the SDK again with configs built by TestSupport.encrypt and checks four features: events
 * cached on disk survive a restart and are uploaded, signKey adds an HMAC to events, the event
 * allowlist filters trackEvent and survives a restart, and refreshConfig switches both upload
 * domain and allowlist. Each Stand wraps its own MockWebServer and records only uploads it
 * acknowledged. The start helper waits for the previous init and then the new one to load the
 * cache. The allowlist store is cleared after each test.
 */
package com.drarelia.analyticssdk;

import static com.drarelia.analyticssdk.TestSupport.await;
import static com.drarelia.analyticssdk.TestSupport.encrypt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.cache.DomainConfigStore;

import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.jbzd.media.movecartoons.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 to 7: recovery, signing, the event allowlist and refreshConfig. */
@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {

    @After
    public void forgetAllowlist() {
        DomainConfigStore.instance = null;
    }

    @Test
    public void unacknowledgedCachedEventsComeBackOnNextStart() throws Exception {
        Stand stand = new Stand();
        AnalyticsSdk sdk = TestSupport.startedSdk();
        // domainList points uploads at this Stand's address.
        String config = encrypt("{\"domainList\":[\"" + stand.url() + "\"]}");
        start(sdk, "demo_app", config);
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        File dir = new File(TestSupport.app().getFilesDir(), "analytics_cache");

        // The first event is acknowledged: the test flushes until its id appears in the tombstone
        // file.
        sdk.trackEvent("acked_evt", null);
        String acked = capture.awaitOne("acked_evt").getString("event_id");
        await("tombstone", () -> {
            sdk.flush();
            return read(new File(dir, "data_plus_events_tombstone.txt")).contains(acked);
        });
        // From now on Stand answers 500, so lost_evt stays in the cache file unacknowledged.
        stand.code = 500;
        sdk.trackEvent("lost_evt", null);
        String lost = capture.awaitOne("lost_evt").getString("event_id");
        await("cached", () -> read(new File(dir, "data_plus_events_cache.jsonl")).contains(lost));
        // Appends a cut-off line, as if a write had been interrupted; after restart, lost_evt must
        // still be loaded from the lines before it.
        Files.write(new File(dir, "data_plus_events_cache.jsonl").toPath(),
                "{\"event\":\"cut\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        sdk.clearQueueForTest(); // the process ends mid-write, before an upload is acknowledged

        start(sdk, "demo_app", config);
        // After the restart, lost_evt is known again (timestamp > 0) while the tombstoned
        // acked_evt is not (-1).
        assertTrue(sdk.getDedupTimestampForTest(lost) > 0);
        assertEquals(-1L, sdk.getDedupTimestampForTest(acked));
        stand.code = 200;
        await("recovered upload", () -> {
            sdk.flush();
            return stand.count("lost_evt") == 1;
        });
        // acked_evt reached the server only once, so it was not resent after the restart.
        assertEquals(1, stand.count("acked_evt"));
    }

    @Test
    public void signKeySignsEachEventExceptExemptOnes() throws Exception {
        AnalyticsSdk sdk = TestSupport.startedSdk();
        start(sdk, "demo_app", encrypt("{\"signKey\":\"k-123\"}"));
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        sdk.trackEvent("sig_evt", null);
        sdk.trackEvent("user_login", null);

        // Rebuilds the expected signature: HMAC-SHA256 with the key over
        // event|event_id|app_id|client_ts|device_fingerprint, written as lowercase hex.
        JSONObject e = capture.named("sig_evt").get(0);
        String content = e.getString("event") + "|" + e.getString("event_id") + "|" + e.getString("app_id")
                + "|" + e.getLong("client_ts") + "|" + e.getString("device_fingerprint");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("k-123".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), e.getString("event_sig"));
        assertEquals("2.0.0", e.getString("event_sig_version"));
        // user_login is one of the exempt events and carries no signature.
        assertFalse(capture.named("user_login").get(0).has("event_sig"));
    }

    @Test
    public void signingFollowsTheLatestConfigUpToTheUpload() throws Exception {
        Stand stand = new Stand();
        // Uploads are refused at first, so early_evt is still queued when the key arrives.
        stand.code = 500;
        AnalyticsSdk sdk = TestSupport.startedSdk();
        start(sdk, "demo_app", encrypt("{\"domainList\":[\"" + stand.url() + "\"]}"));
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        sdk.trackEvent("early_evt", null);
        assertFalse(capture.named("early_evt").get(0).has("event_sig"));

        sdk.refreshConfig(encrypt("{\"signKey\":\"k-9\"}"));
        // refreshConfig takes effect asynchronously, so the test sends probe events until one
        // comes out signed.
        await("key", () -> probeSigned(sdk, capture));
        stand.code = 200;
        await("upload", () -> {
            sdk.flush();
            return stand.count("early_evt") == 1;
        });
        // The uploaded copy is signed although it was tracked before the key arrived, so signing
        // follows the config in force at upload.
        assertTrue(stand.events.stream().filter(TestSupport.named("early_evt")).findFirst().get().has("event_sig"));
        // A config without signKey turns signing off again.
        sdk.refreshConfig(encrypt("{}"));
        await("key removed", () -> !probeSigned(sdk, capture));
    }

    /**
     * Tracks one more probe and reports whether the newest captured probe carries event_sig.
     */
    private static boolean probeSigned(AnalyticsSdk sdk, TestSupport.Capture capture) {
        sdk.trackEvent("probe_evt", null);
        List<JSONObject> probes = capture.named("probe_evt");
        return probes.get(probes.size() - 1).has("event_sig");
    }

    @Test
    public void allowlistLetsOnlyListedEventsThroughAndIsKept() throws Exception {
        AnalyticsSdk sdk = TestSupport.startedSdk();
        // Both keys are given, but only the eventList entry passes; blocked_evt listed under
        // enabled_event_types is still filtered out.
        start(sdk, "demo_app", encrypt("{\"eventList\":[\"allowed_evt\"],\"enabled_event_types\":[\"blocked_evt\"]}"));
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        sdk.trackEvent("allowed_evt", null);
        sdk.trackEvent("blocked_evt", null);

        DomainConfigStore.instance = null; // a new process, started with the app's config (no list)
        start(sdk, "demo_app", TestSupport.app().getString(R.string.analytics_encrypted_config));
        sdk.trackEvent("allowed_evt", null);
        sdk.trackEvent("blocked_evt", null);
        // allowed_evt was captured in both starts and blocked_evt in neither, so the list was kept
        // through a start whose config had none.
        assertEquals(2, capture.named("allowed_evt").size());
        assertTrue(capture.named("blocked_evt").isEmpty());
    }

    @Test
    public void refreshConfigMovesUploadsAndReplacesAllowlist() throws Exception {
        Stand first = new Stand();
        Stand second = new Stand();
        AnalyticsSdk sdk = TestSupport.startedSdk();
        start(sdk, "demo_app", encrypt("{\"domainList\":[\"" + first.url() + "\"]}"));
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        sdk.trackEvent("old_evt", null);
        await("first server", () -> {
            sdk.flush();
            return first.count("old_evt") == 1;
        });

        // The new config moves uploads to the second server and allows only new_evt.
        sdk.refreshConfig(encrypt("{\"domainList\":[\"" + second.url() + "\"],\"enabled_event_types\":[\"new_evt\"]}"));
        // Waits until the refreshed allowlist has been stored.
        await("refresh", () -> DomainConfigStore.getInstance().allowedEventTypes != null);
        sdk.trackEvent("old_evt", null);
        sdk.trackEvent("new_evt", null);
        // old_evt is now filtered out, so only its first capture remains.
        assertEquals(1, capture.named("old_evt").size());
        await("second server", () -> {
            sdk.flush();
            return second.count("new_evt") == 1;
        });
        // new_evt went only to the second server.
        assertEquals(0, first.count("new_evt"));
    }

    /** Starts the SDK again with the config and waits until that start has applied it. */
    static void start(AnalyticsSdk sdk, String appId, String config) {
        await("previous start", sdk::isCacheLoadedForTest);
        sdk.init(TestSupport.app(), appId, config);
        await("start", sdk::isCacheLoadedForTest);
    }

    /**
     * A missing file reads as "", so polls made before the file exists simply fail the condition.
     */
    static String read(File file) {
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A report server that answers `code` and keeps the paths and events it acknowledged. */
    static final class Stand extends Dispatcher {
        /**
         * Copy-on-write lists because dispatch runs on the server's threads while the test reads
         * them.
         */
        final List<String> paths = new CopyOnWriteArrayList<>();
        final List<JSONObject> events = new CopyOnWriteArrayList<>();
        final MockWebServer server = new MockWebServer();
        /**
         * volatile so a change the test makes is seen by the server thread.
         */
        volatile int code = 200;

        Stand() throws Exception {
            server.setDispatcher(this);
            server.start();
        }

        String url() {
            return server.url("/").toString();
        }

        int count(String event) {
            return (int) events.stream().filter(TestSupport.named(event)).count();
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            // Events are recorded only when the answer is 200, so counts hold acknowledged
            // uploads; the body is a JSON array of events.
            if (code == 200 && "POST".equals(request.getMethod())) {
                try {
                    JSONArray array = new JSONArray(request.getBody().readUtf8());
                    for (int i = 0; i < array.length(); i++) events.add(array.getJSONObject(i));
                    paths.add(request.getPath());
                } catch (Exception e) {
                    // A body that is not a JSON array of objects fails the test.
                    throw new AssertionError(e);
                }
            }
            return new MockResponse().setResponseCode(code);
        }
    }
}
