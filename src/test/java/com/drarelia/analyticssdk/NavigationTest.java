/*
 * Exercises the SDK's manual tracking calls: updateCurrentPage and trackNavigation, page item
 * clicks and exposures, and events handed over through AnalyticsSink. Each test takes the started
 * SDK, attaches a Capture and reads back the captured events. Navigation events are released when
 * Robolectric's paused main looper runs, so tests call idle() before checking them. One test
 * leaves the looper alone and waits for the 5 s timer instead.
 */
package com.drarelia.analyticssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.analytics.AnalyticsSink;

import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.drarelia.analyticssdk.entity.DramaEvent;
import com.drarelia.analyticssdk.enums.DramaContentTypeEnum;
import com.drarelia.analyticssdk.enums.DramaPlayBehaviorEnum;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8, 9 and 19: manual navigation, page item clicks and exposures, the player sink. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /**
     * Runs every task posted so far to the paused main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the payload object of the i-th event in the list.
     */
    private static JSONObject payload(List<JSONObject> events, int i) {
        return events.get(i).optJSONObject("payload");
    }

    /** Page view then navigation, referrer from updateCurrentPage, once per destination. */
    @Test
    public void navigationTracksPageViewThenNavigationOncePerDestination() {
        AnalyticsSdk sdk = TestSupport.startedSdk();
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        // Leading slashes are stripped, so "/nav_home" becomes page_key "nav_home".
        sdk.updateCurrentPage("/nav_home", "Home");
        sdk.trackNavigation("/nav_list", "List");
        idle();

        List<JSONObject> events = new ArrayList<>(capture.events);
        // Lifecycle and other captured events are filtered out, so only these two and their order
        // are checked.
        events.removeIf(e -> !e.optString("event").matches("app_page_view|navigation"));
        assertEquals(2, events.size());
        assertEquals("app_page_view", events.get(0).optString("event"));
        JSONObject view = payload(events, 0);
        assertEquals("nav_list", view.optString("page_key"));
        assertEquals("List", view.optString("page_name"));
        assertEquals("nav_home", view.optString("referrer_page_key"));
        assertEquals("Home", view.optString("referrer_page_name"));
        assertEquals("navigation", events.get(1).optString("event"));
        assertEquals("nav_list", payload(events, 1).optString("page_key"));
        assertEquals("List", payload(events, 1).optString("navigation_name"));

        // The same destination without a slash is the same page, so no second navigation event is
        // sent.
        sdk.trackNavigation("nav_list", "List");
        idle();
        assertEquals(1, capture.named("navigation").size());
    }

    /** Only the newest of quick navigations is sent; without the main looper the 5 s timer sends. */
    @Test
    public void newestNavigationWinsAndTimerSendsWhenLooperIsBusy() {
        AnalyticsSdk sdk = TestSupport.startedSdk();
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        // Two navigations queued before the looper runs: only the newer, nav_b, is sent.
        sdk.trackNavigation("nav_a", "A");
        sdk.trackNavigation("nav_b", "B");
        idle();
        assertEquals(1, capture.named("navigation").size());
        assertEquals("nav_b", capture.awaitOne("app_page_view").optJSONObject("payload").optString("page_key"));

        // Without idle() the looper never runs, so the event only arrives through the 5 s timer;
        // idling afterwards shows the looper does not send it a second time.
        sdk.trackNavigation("nav_late", "Late");
        TestSupport.await("timer navigation", () -> capture.named("navigation").size() == 2);
        idle();
        assertEquals(2, capture.named("navigation").size());
        assertEquals("nav_late", payload(capture.named("app_page_view"), 1).optString("page_key"));
    }

    /** Item clicks and exposures with resolved pages (mapped name when blank) and extras. */
    @Test
    public void pageItemClicksAndExposuresCarryResolvedPagesAndExtras() {
        AnalyticsSdk sdk = TestSupport.startedSdk();
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        sdk.updateCurrentPage("/item_detail", "Detail");
        // A blank page name for the current page's key is filled with "Detail", the name given to
        // updateCurrentPage.
        sdk.trackPageItemClick("i1", "Item1", "banner", "v1", 3, "/item_detail", "");
        // The three trailing strings become extra_value1 to extra_value3.
        sdk.trackPageItemClick("i2", "Item2", "card", "v2", 4, "list", "List", "x1", "x2", "x3");
        // The null page name resolves to "Detail", and the referrer "/home" loses its slash.
        sdk.trackPageItemExposure("i3", "Item3", "card", "v3", "/item_detail", null, "/home", "Home");
        // The referrer "item_detail" with a blank name resolves to "Detail", the name known for
        // that key.
        sdk.trackPageItemExposure("i4", "Item4", "card", "v4", "list", "List", "item_detail", " ",
                "y1", "y2", "y3");

        List<JSONObject> clicks = capture.named("page_item_click");
        assertEquals(2, clicks.size());
        JSONObject c1 = payload(clicks, 0);
        assertEquals("i1", c1.optString("item_id"));
        assertEquals("banner", c1.optString("click_item_type_name"));
        assertEquals(3, c1.optInt("action_value"));
        assertEquals("item_detail", c1.optString("page_key"));
        assertEquals("Detail", c1.optString("page_name"));
        // Without extras, the keys are absent rather than present and empty.
        assertFalse(c1.has("extra_value1"));
        JSONObject c2 = payload(clicks, 1);
        assertEquals("List", c2.optString("page_name"));
        assertEquals("x1x2x3", c2.optString("extra_value1") + c2.optString("extra_value2") + c2.optString("extra_value3"));

        List<JSONObject> shown = capture.named("page_item_exposure");
        assertEquals(2, shown.size());
        JSONObject e1 = payload(shown, 0);
        assertEquals("i3", e1.optString("item_id"));
        assertEquals("Detail", e1.optString("page_name"));
        assertEquals("home", e1.optString("referrer_page_key"));
        assertEquals("Home", e1.optString("referrer_page_name"));
        assertFalse(e1.has("extra_value1"));
        JSONObject e2 = payload(shown, 1);
        assertEquals("item_detail", e2.optString("referrer_page_key"));
        assertEquals("Detail", e2.optString("referrer_page_name"));
        assertEquals("y1y2y3", e2.optString("extra_value1") + e2.optString("extra_value2") + e2.optString("extra_value3"));
    }

    /** A player event handed to AnalyticsSink is tracked by the SDK. */
    @Test
    public void playerEventHandedToSinkIsTracked() {
        AnalyticsSdk sdk = TestSupport.startedSdk();
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        // The DramaEvent is filled in full; only drama_id, video_id and the session are checked.
        AnalyticsSink.INSTANCE.track(new DramaEvent("d1", "Drama", 2, 10, "s1", "v1", 30, 600, 5,
                DramaPlayBehaviorEnum.EP_PLAY, "c1", "Cat", "t1", "Tag",
                DramaContentTypeEnum.SHORT_DRAMA, "tr1", 100));
        JSONObject event = capture.awaitOne("drama_event");
        assertEquals("d1", event.optJSONObject("payload").optString("drama_id"));
        assertEquals("v1", event.optJSONObject("payload").optString("video_id"));
        // The sid equals the SDK's session id, so the sink tracks through this same SDK instance.
        assertEquals(sdk.getSessionId(), event.optString("sid"));
    }
}
