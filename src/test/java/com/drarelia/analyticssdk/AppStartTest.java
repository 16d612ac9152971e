/*
 * Clears what the report server has received, takes the SDK that MyApp started, and runs one bare
 * Activity through setup, pause, stop and destroy. It then flushes until the background lifecycle
 * event has been reported. Finally it checks for the init event and a page view, and that every
 * received event carries app id demo_app.
 */
package com.drarelia.analyticssdk;

import static com.drarelia.analyticssdk.TestSupport.named;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.drarelia.analyticssdk.core.AnalyticsSdk;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start command: MyApp, started from the manifest, starts the SDK from
 * the app's settings, one activity is opened and closed, and the events reach the report server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsTheSdkAndItsEventsReachTheReportServer() {
        TestSupport.apiServer();
        // Clearing first limits the later assertions to events from this run.
        TestSupport.reportServer().clear();
        AnalyticsSdk sdk = TestSupport.startedSdk();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Stopping the only activity sends the app to background, which is the event the flush
        // loop waits for.
        activity.pause().stop().destroy();

        // Flushes repeatedly until an event whose payload has lifecycle_event_key "background" has
        // arrived, and returns every event the report server holds.
        List<JSONObject> received = TestSupport.flushUntilReported(sdk, e ->
                "background".equals(e.optJSONObject("payload").optString("lifecycle_event_key")));
        for (JSONObject event : received) {
            System.out.println("report server received: " + event);
        }
        assertTrue(received.stream().anyMatch(named("sdk_init")));
        assertTrue(received.stream().anyMatch(named("app_page_view")));
        assertTrue(received.stream().allMatch(e -> "demo_app".equals(e.optString("app_id"))));
    }
}
