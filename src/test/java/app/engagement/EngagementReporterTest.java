/*
 * Drives EngagementReporter through enqueue, trackCoverClick and onVideoClicked, and observes the
 * results in three places: the count kept by TestSupport's API server, the persisted queue, and
 * requests captured by a MockWebServer that returns scripted replies. Signing in goes through
 * MyApp.setToken, and the @After hook signs out after every method. Flushes are asynchronous, so
 * each check polls with TestSupport.await. A fixed sleep is used where the test must show that
 * nothing more arrives.
 */
package app.engagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.drarelia.analyticssdk.TestSupport;
import com.jbzd.media.movecartoons.MyApp;
import com.jbzd.media.movecartoons.bean.response.UserTokenBean;
import com.jbzd.media.movecartoons.bean.response.VideoItemBean;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.network.ApiClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import server.ApiServer;

/**
 * EngagementReporter's queue (SharedPreferences "default_storage") against the API
 * stand-in, and each kind of reply against a scripted server. The queue lives on between methods,
 * so each checks only its own ids; events left queued belong to user u2 and are never sent for u1.
 */
@RunWith(RobolectricTestRunner.class)
public class EngagementReporterTest {
    /**
     * The singleton is shared by all methods, so queue contents and click timing carry over from
     * one test to the next.
     */
    private static final EngagementReporter R = EngagementReporter.INSTANCE;

    @After
    public void signOut() {
        MyApp.setToken(null);
    }

    /** The persisted queue entry with this id, or null. */
    private static JSONObject queued(String id) {
        // Reads the same preferences file and key the reporter persists to; mode 0 is
        // MODE_PRIVATE.
        String raw = TestSupport.app().getSharedPreferences("default_storage", 0)
                .getString("video_engagement_queue", "[]");
        // JSON errors are rethrown as AssertionError, so callers such as await conditions need not
        // handle checked exceptions.
        try {
            JSONArray all = new JSONArray(raw);
            for (int i = 0; i < all.length(); i++) {
                if (id.equals(all.getJSONObject(i).optString("id"))) return all.getJSONObject(i);
            }
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * With "y" in is_ad or is_image, the bean's isAd() or isImage() is true, which the click test
     * expects onVideoClicked to skip.
     */
    private static VideoItemBean item(String id, String ad, String image) {
        VideoItemBean bean = new VideoItemBean();
        bean.id = id;
        bean.is_ad = ad;
        bean.is_image = image;
        return bean;
    }

    @Test
    public void signedInEventIsCountedByTheApiServerAndARepeatIsRemovedAsDuplicate() {
        ApiServer api = TestSupport.apiServer();
        MyApp.setToken(new UserTokenBean("u1"));
        // Counts are compared against the value read before the test, because the API server keeps
        // counting across methods.
        int before = api.count();
        String id = UUID.randomUUID().toString();
        // While signed in, enqueue returns true; the same call signed out returns false.
        assertTrue(R.enqueue("complete", "m1", id, 1000, 2000));
        // The event is done when the server has counted it and it is gone from the queue.
        TestSupport.await("counted", () -> api.count() == before + 1 && queued(id) == null);

        // The repeat is answered duplicate (not counted again) and leaves the queue; a fresh id
        // enqueued after it shows the flush has passed it.
        R.enqueue("complete", "m1", id, 1000, 2000);
        String next = UUID.randomUUID().toString();
        R.enqueue("cover_click", "m1", next, 0, 0);
        // The expected count is before + 2, not + 3, because the repeated id added nothing.
        TestSupport.await("next counted", () -> api.count() == before + 2
                && queued(id) == null && queued(next) == null);
    }

    @Test
    public void coverClicksOnceWithin500msNotForAdsOrImagesAndNothingSignedOut() throws Exception {
        ApiServer api = TestSupport.apiServer();
        int before = api.count();
        String out = UUID.randomUUID().toString();
        // While signed out, enqueue refuses the event and the cover click is dropped; neither
        // appears in the count or in the queue.
        assertFalse(R.enqueue("complete", "m-out", out, 0, 0));
        R.trackCoverClick("m-out");

        MyApp.setToken(new UserTokenBean("u1"));
        // Two clicks on the same movie at the same instant should count once.
        R.trackCoverClick("m-c1");
        R.trackCoverClick("m-c1");
        // The ad and the image item are skipped, so of these three clicks only m-c2 counts.
        R.onVideoClicked(item("m-ad", "y", "n"));
        R.onVideoClicked(item("m-image", "n", "y"));
        R.onVideoClicked(item("m-c2", "n", "n"));
        // Moving the main looper 501 ms ahead passes the 500 ms window, so this third m-c1 click
        // counts again: m-c1, m-c2 and m-c1 make 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(501));
        R.trackCoverClick("m-c1");

        TestSupport.await("three clicks", () -> api.count() >= before + 3);
        // After the count reaches 3, the 300 ms pause gives any extra event time to arrive before
        // the test asserts exactly 3.
        Thread.sleep(300);
        assertEquals(before + 3, api.count());
        assertNull(queued(out));
    }

    @Test
    public void rejectionsRemoveTheEventServerErrorRetriesIn5sOfflineWaits30s() throws Exception {
        // Replies are enqueued one at a time, just before their event, so each request gets its
        // own scripted answer.
        MockWebServer server = new MockWebServer();
        server.start();
        try {
            ApiClient.setBaseUrl(server.url("/").toString());
            MyApp.setToken(new UserTokenBean("u2"));
            // Five replies that must each remove the event: three are code 200 with a reason in
            // data, and two carry non-200 codes.
            String[] removing = {
                "{\"code\":200,\"data\":{\"reason\":\"disabled\"}}",
                "{\"code\":200,\"data\":{\"reason\":\"below_threshold\"}}",
                "{\"code\":200,\"data\":{\"reason\":\"other\"}}",
                "{\"code\":4002,\"msg\":\"no\"}",
                "{\"code\":2001,\"msg\":\"no\"}",
            };
            for (String reply : removing) {
                server.enqueue(new MockResponse().setBody(reply));
                String id = UUID.randomUUID().toString();
                R.enqueue("complete", "m2", id, 7, 9);
                // The 10 s timeout makes a missing request fail the assertion, labelled with the
                // reply, instead of hanging the test.
                RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
                assertNotNull(reply, request);
                assertEquals("/movie/engagement", request.getPath());
                // The body carries the enqueue arguments: the id as session_id and the first
                // number, 7, as position_ms.
                JSONObject params = new JSONObject(request.getBody().readUtf8());
                assertEquals(id, params.getString("session_id"));
                assertEquals(7, params.getLong("position_ms"));
                TestSupport.await(reply, () -> queued(id) == null);
            }

            // An HTTP 500 keeps the event with attempts 1 and schedules the next try 5 s later.
            server.enqueue(new MockResponse().setResponseCode(500));
            String retry = UUID.randomUUID().toString();
            long start = System.currentTimeMillis();
            R.enqueue("cover_click", "m2", retry, 0, 0);
            TestSupport.await("retry kept", () -> queued(retry) != null && queued(retry).optInt("attempts") == 1);
            long next = queued(retry).getLong("next_attempt_at");
            // The retry time was set somewhere between start and now, so it must lie between start
            // + 5000 and now + 5000.
            assertTrue(next >= start + 5000 && next <= System.currentTimeMillis() + 5000);

            ConnectivityManager cm = TestSupport.app().getSystemService(ConnectivityManager.class);
            // With no active network, the reporter keeps the event unsent: attempts stays 0 and
            // next_attempt_at moves about 30 s ahead.
            shadowOf(cm).setActiveNetworkInfo(null);
            int requests = server.getRequestCount();
            String offline = UUID.randomUUID().toString();
            long start2 = System.currentTimeMillis();
            R.enqueue("cover_click", "m2", offline, 0, 0);
            TestSupport.await("offline kept", () -> queued(offline) != null
                    && queued(offline).optLong("next_attempt_at") > 0);
            JSONObject kept = queued(offline);
            assertEquals(0, kept.getInt("attempts"));
            long next2 = kept.getLong("next_attempt_at");
            assertTrue(next2 >= start2 + 30000 && next2 <= System.currentTimeMillis() + 30000);
            // An unchanged request count shows that nothing was sent while offline.
            assertEquals(requests, server.getRequestCount());
        } finally {
            MyApp.setToken(null);
            server.shutdown();
        }
    }
}
