/*
 * Seeds the persisted engagement queue with three hand-built entries, points the API client at a
 * server that answers every request with 500, and starts a flush by tracking a new cover click as
 * signed-in user u1. It waits until the queue shows the result of one flush pass. It then checks
 * both the queue and the event ids in the recorded request bodies. The seeded entries go straight
 * to storage, so they only count if the reporter has not yet loaded its queue.
 */
package app.engagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;

import com.drarelia.analyticssdk.TestSupport;
import com.jbzd.media.movecartoons.MyApp;
import com.jbzd.media.movecartoons.bean.response.UserTokenBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.network.ApiClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The queue's limits, from a queue persisted before EngagementReporter's first load in this JVM:
 * the sixth failed try drops an event, an event older than 72 h is dropped unsent, a fresh one
 * that fails stays for a retry.
 */
@RunWith(RobolectricTestRunner.class)
public class EngagementQueueTest {

    /**
     * Builds an entry in the persisted shape; attempts is the number of earlier failed tries, and
     * next_attempt_at 0 makes the entry due at once.
     */
    private static JSONObject entry(String id, long createdAt, int attempts) throws Exception {
        return new JSONObject().put("event", "cover_click").put("movie_id", "m").put("id", id)
                .put("user_id", "u1").put("created_at", createdAt).put("attempts", attempts)
                .put("next_attempt_at", 0);
    }

    /**
     * Parses the whole stored array on each call, with "[]" when nothing is stored, and returns
     * the first entry with a matching id or null; the await condition polls through it.
     */
    private static JSONObject queued(SharedPreferences prefs, String id) throws Exception {
        JSONArray all = new JSONArray(prefs.getString("video_engagement_queue", "[]"));
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.getJSONObject(i).optString("id"))) return all.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void lastTryAndExpiredEventsAreDroppedFreshOneKept() throws Exception {
        // One clock reading sets all three ages: "expired" is 73 h old, one hour past the 72 h
        // limit, while the other two are created now.
        long now = System.currentTimeMillis();
        SharedPreferences prefs = TestSupport.app().getSharedPreferences("default_storage", 0);
        // commit() writes synchronously, so the seeded queue is on storage before the reporter
        // reads it; "last-try" already has 5 attempts, so one more failure is its sixth.
        prefs.edit().putString("video_engagement_queue", new JSONArray()
                .put(entry("last-try", now, 5))
                .put(entry("expired", now - 73L * 3600 * 1000, 0))
                .put(entry("fresh", now, 0)).toString()).commit();
        MockWebServer server = new MockWebServer();
        // Every request fails with HTTP 500, so each try sent in this test counts as a failed
        // attempt.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(500);
            }
        });
        server.start();
        try {
            // The base URL and token are set before the click, so the flush the click starts goes
            // to this server as u1.
            ApiClient.setBaseUrl(server.url("/").toString());
            MyApp.setToken(new UserTokenBean("u1"));
            EngagementReporter.INSTANCE.trackCoverClick("m-new");
            TestSupport.await("one flush", () -> {
                try {
                    JSONObject fresh = queued(prefs, "fresh");
                    // Polls for both effects of a full pass: "last-try" gone after its sixth
                    // failure, and "fresh" kept with exactly one recorded attempt.
                    return queued(prefs, "last-try") == null && fresh != null && fresh.getInt("attempts") == 1;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            assertNull(queued(prefs, "expired"));
            List<String> sent = new ArrayList<>();
            // Takes exactly as many requests as the server counted, because takeRequest would
            // block waiting for one more.
            for (int i = server.getRequestCount(); i > 0; i--) {
                sent.add(new JSONObject(server.takeRequest().getBody().readUtf8()).getString("event_id"));
            }
            // "last-try" reached the server once, as its sixth try, before being dropped, while
            // "expired" was removed without being sent.
            assertEquals(1, sent.stream().filter("last-try"::equals).count());
            assertFalse(sent.contains("expired"));
        } finally {
            // Runs even when an assertion fails, so later tests in the same JVM start signed out
            // and without this server.
            MyApp.setToken(null);
            server.shutdown();
        }
    }
}
