/*
 * Checks that the SDK posts queued analytics events as JSON arrays to a report URL aimed at a
 * MockWebServer, and that the server's answer decides whether they stay queued. Setup starts the
 * server, starts the SDK and inits it with an encrypted config whose domainList is the server's
 * root URL. It then waits until the cache is loaded and the report URL has switched, empties the
 * queue and attaches a capture. Each test tracks "upload_probe" events, takes their event_ids from
 * the capture and matches them with the ids in request bodies. It then checks the queue length,
 * the last debug step and the cache and tombstone files under analytics_cache.
 */
package com.drarelia.analyticssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.drarelia.analyticssdk.core.AnalyticsSdk;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Batches POSTed to the report URL (a mockwebserver set by an encrypted config). */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Static because JUnit makes a new instance for each test, so the cold-start wait runs only in
     * the first setup in this class loader.
     */
    private static boolean coldStartSeen;
    /**
     * The dispatcher reads this on each request on the server's threads, so a test can switch the
     * answer from 500 to 200 without restarting the server.
     */
    private final AtomicInteger status = new AtomicInteger(200);
    private MockWebServer server;
    private AnalyticsSdk sdk;
    private TestSupport.Capture cap;

    @Before
    public void start() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The response has no body, only the status code.
                return new MockResponse().setResponseCode(status.get());
            }
        });
        server.start();
        sdk = TestSupport.startedSdk();
        if (!coldStartSeen) {
            // The process's first start still tracks sdk_init and cold_start; let them land first.
            TestSupport.await("cold start", () -> cacheFile("cache.jsonl").contains("cold_start"));
            coldStartSeen = true;
        }
        sdk.init(TestSupport.app(), "demo_app",
                TestSupport.encrypt("{\"domainList\":[\"" + server.url("/") + "\"]}"));
        // The condition is polled because the new config does not take effect at once.
        TestSupport.await("mock report URL", () -> sdk.isCacheLoadedForTest()
                && sdk.getDebugInfo().get("reportUrl").endsWith(server.getPort() + "/demo_app"));
        // This runs after the wait, so events queued before the mock URL took effect are dropped
        // and request bodies hold only the ids each test tracks.
        sdk.clearQueueForTest();
        cap = TestSupport.Capture.on(sdk);
    }

    @After
    public void stop() throws Exception {
        sdk.uploadBatchHook = null;
        server.shutdown();
    }

    @Test
    public void tenQueuedAndFlushPostTheBatchAndA200AcknowledgesIt() throws Exception {
        List<String> ids = track(10, null);
        // There is no flush before this, so ten queued events alone must start the upload within 4
        // s.
        RecordedRequest request = server.takeRequest(4, TimeUnit.SECONDS);
        assertNotNull("10 queued events upload without flush", request);
        assertEquals("POST /demo_app", request.getMethod() + " " + request.getPath());
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        // Comparing sets ignores the order inside the batch but needs exactly these ten ids.
        assertEquals(new HashSet<>(ids), ids(request.getBody().readUtf8()));

        ids.addAll(track(1, null));
        // Flush is called on every poll until a second request is seen, because a single event
        // does not start an upload by count.
        TestSupport.await("flushed", () -> {
            sdk.flush();
            return server.getRequestCount() == 2;
        });
        // ids.get(10) is the one event tracked above, so the second batch must not resend the
        // first ten.
        assertEquals(Set.of(ids.get(10)), ids(server.takeRequest(4, TimeUnit.SECONDS).getBody().readUtf8()));
        // Acknowledgement shows as an empty queue and every id written to the tombstone file.
        TestSupport.await("acknowledged", () -> sdk.queueLengthForTest() == 0
                && ids.stream().allMatch(cacheFile("tombstone.txt")::contains));
    }

    @Test
    public void aFailedUploadKeepsTheEventsAndALaterUploadDeliversThem() throws Exception {
        status.set(500);
        String id = track(1, null).get(0);
        sdk.flush();
        assertTrue(ids(server.takeRequest(4, TimeUnit.SECONDS).getBody().readUtf8()).contains(id));
        // The last debug step records the failure as "HTTP 500".
        TestSupport.await("failure recorded", () -> "HTTP 500".equals(lastUpload().get("detail")));
        // After the failure the event is still queued, still in cache.jsonl and not in the
        // tombstone file.
        assertEquals(1, sdk.queueLengthForTest());
        assertTrue(cacheFile("cache.jsonl").contains(id));
        assertFalse(cacheFile("tombstone.txt").contains(id));

        // No flush: the backoff retry (or the 5 s upload) sends the batch again.
        status.set(200);
        // The 10 s wait leaves room for the retry delay.
        RecordedRequest retry = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("retried", retry);
        assertTrue(ids(retry.getBody().readUtf8()).contains(id));
        TestSupport.await("acknowledged", () -> sdk.queueLengthForTest() == 0
                && cacheFile("tombstone.txt").contains(id));
        assertEquals("✓成功", lastUpload().get("status"));
    }

    @Test
    public void aBodyOverFiveMegabytesIsSentAsTwoRequests() throws Exception {
        // Uploads wait until all 18 events (about 296 KB each, 5.3 MB together) are queued.
        sdk.uploadBatchHook = () -> {
            throw new IllegalStateException("held");
        };
        List<String> ids = track(18, List.of("x".repeat(295_000)));
        // While the hook throws, all 18 events stay queued, although 18 is past the ten that
        // started an upload in the first test.
        assertEquals(18, sdk.queueLengthForTest());
        sdk.uploadBatchHook = null;
        sdk.flush();

        Set<String> sent = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = server.takeRequest(15, TimeUnit.SECONDS);
            assertNotNull(request);
            // Each request must stay under 5 MiB (5,242,880 bytes), so the 5.3 MB of events cannot
            // fit in one.
            assertTrue(request.getBodySize() < 5L * 1024 * 1024);
            sent.addAll(ids(request.getBody().readUtf8()));
        }
        // The two bodies together must hold every tracked id, so no event is lost in the split.
        assertEquals(new HashSet<>(ids), sent);
        TestSupport.await("acknowledged", () -> sdk.queueLengthForTest() == 0);
    }

    /**
     * The size is read before tracking, so indexes before to before+count-1 give only this call's
     * ids. A null blob gives {"n": i}, and any other blob gives {"blob": blob}.
     */
    private List<String> track(int count, Object blob) {
        int before = cap.named("upload_probe").size();
        for (int i = 0; i < count; i++) {
            sdk.trackEvent("upload_probe", blob == null ? Map.of("n", i) : Map.of("blob", blob));
        }
        List<String> ids = new ArrayList<>();
        for (int i = before; i < before + count; i++) {
            ids.add(cap.named("upload_probe").get(i).optString("event_id"));
        }
        return ids;
    }

    private static Set<String> ids(String body) throws Exception {
        JSONArray array = new JSONArray(body);
        Set<String> ids = new HashSet<>();
        // getString throws when an object has no event_id, which fails the test.
        for (int i = 0; i < array.length(); i++) ids.add(array.getJSONObject(i).getString("event_id"));
        return ids;
    }

    private Map<String, String> lastUpload() {
        List<Map<String, String>> steps = sdk.getDebugSteps();
        // The newest debug step describes the latest upload; an empty list throws here.
        return steps.get(steps.size() - 1);
    }

    private static String cacheFile(String suffix) {
        try {
            File f = new File(TestSupport.app().getFilesDir(), "analytics_cache/data_plus_events_" + suffix);
            // A missing file gives "", and so does any read error below, so await conditions just
            // stay false until the file appears.
            return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
        } catch (Exception e) {
            return "";
        }
    }
}
