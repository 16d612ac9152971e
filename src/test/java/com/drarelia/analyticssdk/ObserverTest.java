/*
 * Checks the automatic tracking the SDK attaches to activities, taps, connectivity broadcasts and
 * fragments, and how the consent level passed at init narrows it. The FULL test uses the SDK as
 * the app started it. The DISABLED and SESSION_ONLY tests first delete the fingerprint file
 * through configForReinit, so startedSdk() waits for their own init. Input is driven through
 * Robolectric: activity controllers, touch events sent to the window callback, and a shadowed
 * ConnectivityManager.
 */
package com.drarelia.analyticssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.consent.ConsentLevel;

import com.drarelia.analyticssdk.core.AnalyticsSdk;
import com.jbzd.media.movecartoons.R;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 15 and 16: automatic tracking by consent level, and fragment pages. */
@RunWith(RobolectricTestRunner.class)
public class ObserverTest {

    /**
     * Empty fragments: the tests expect the class's full name as page_key and its simple name as
     * page_name.
     */
    public static class HomeFragment extends Fragment {
    }

    public static class MineFragment extends Fragment {
    }

    /**
     * Sends a down and, 80 ms later, an up at the same point through the window callback, the path
     * a real tap takes into the activity.
     */
    private static void tap(Activity activity, float x, float y) {
        long t = SystemClock.uptimeMillis();
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Marks wifi as the active network, broadcasts CONNECTIVITY_ACTION, and idles the main looper
     * so the receiver has run before the method returns.
     */
    private static void switchToWifi() {
        Application app = TestSupport.app();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lifecycle(JSONObject event) {
        return event.optJSONObject("payload").optString("lifecycle_event_key");
    }

    /** Drops the fingerprint file so that startedSdk() waits for the next init; returns the shipped config. */
    private static String configForReinit() {
        // Waits for any earlier start to finish before its fingerprint file is deleted.
        TestSupport.startedSdk();
        Application app = TestSupport.app();
        new File(app.getFilesDir(), "analytics_device_fingerprint.txt").delete();
        // Returns the config the app ships, so only the consent argument differs from a normal
        // start.
        return app.getString(R.string.analytics_encrypted_config);
    }

    /** At FULL: lifecycle, page view, page_click with percentages, network change. */
    @Test
    public void fullConsentTracksLifecyclePagesClicksAndNetwork() {
        AnalyticsSdk sdk = TestSupport.startedSdk();
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        capture.awaitOne("app_lifecycle");
        assertTrue(capture.named("app_lifecycle").stream().anyMatch(e -> "foreground".equals(lifecycle(e))));
        JSONObject view = capture.awaitOne("app_page_view").optJSONObject("payload");
        assertEquals(Activity.class.getName(), view.optString("page_key"));
        assertEquals("Activity", view.optString("page_name"));

        View decor = controller.get().getWindow().getDecorView();
        assertTrue(decor.getWidth() > 0 && decor.getHeight() > 0);
        // A tap at a quarter of the width and half the height should be reported as
        // click_x_percent 25 and click_y_percent 50 of the decor view.
        tap(controller.get(), decor.getWidth() / 4f, decor.getHeight() / 2f);
        JSONObject click = capture.awaitOne("page_click").optJSONObject("payload");
        assertEquals(Activity.class.getName(), click.optString("page_key"));
        assertEquals(25, click.optInt("click_x_percent"));
        assertEquals(50, click.optInt("click_y_percent"));

        switchToWifi();
        assertEquals("wifi", capture.awaitOne("network_state_change").optJSONObject("payload").optString("network_type"));

        // Pausing and stopping the only activity makes background the last lifecycle event.
        controller.pause().stop();
        List<JSONObject> lifecycles = capture.named("app_lifecycle");
        assertEquals("background", lifecycle(lifecycles.get(lifecycles.size() - 1)));
    }

    /** DISABLED through the boolean form: lifecycle and network only; fragments ignored. */
    @Test
    public void disabledConsentKeepsLifecycleAndNetworkOnly() {
        AnalyticsSdk sdk = AnalyticsSdk.getInstance();
        // The final false selects DISABLED, and the three nulls are left unset; startedSdk() then
        // waits for this init.
        sdk.init(TestSupport.app(), "demo_app", configForReinit(), null, null, null, false);
        TestSupport.startedSdk();
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        tap(controller.get(), 10, 10);
        sdk.onFragmentVisible(new HomeFragment());
        switchToWifi();
        controller.pause().stop();

        // Two lifecycle events (foreground and background) and one network change, but no page
        // view for the activity or the fragment and no click.
        assertEquals(1, capture.named("network_state_change").size());
        assertEquals(2, capture.named("app_lifecycle").size());
        assertTrue(capture.named("app_page_view").isEmpty());
        assertTrue(capture.named("page_click").isEmpty());
    }

    /** SESSION_ONLY: page views are tracked but taps are not. */
    @Test
    public void sessionOnlyConsentTracksPagesButNotClicks() {
        AnalyticsSdk sdk = AnalyticsSdk.getInstance();
        sdk.init(TestSupport.app(), "demo_app", configForReinit(), null, null, null, ConsentLevel.SESSION_ONLY);
        TestSupport.startedSdk();
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        tap(controller.get(), 10, 10);
        // Exactly one page view, for the activity, while the tap is ignored.
        assertEquals(1, capture.named("app_page_view").size());
        assertTrue(capture.named("page_click").isEmpty());
    }

    /** A visible fragment is the page once; a tab switch reports it every time. */
    @Test
    public void fragmentsAreTrackedAsPages() {
        AnalyticsSdk sdk = TestSupport.startedSdk();
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        // Seeing the same fragment class twice gives one page view, while each tab switch gives
        // one, so three in all.
        sdk.onFragmentVisible(new HomeFragment());
        sdk.onFragmentVisible(new HomeFragment());
        sdk.trackTabSwitch(new MineFragment());
        sdk.trackTabSwitch(new MineFragment());

        List<JSONObject> views = capture.named("app_page_view");
        assertEquals(3, views.size());
        JSONObject home = views.get(0).optJSONObject("payload");
        assertEquals(HomeFragment.class.getName(), home.optString("page_key"));
        assertEquals("HomeFragment", home.optString("page_name"));
        JSONObject mine = views.get(1).optJSONObject("payload");
        assertEquals(MineFragment.class.getName(), mine.optString("page_key"));
        // The Mine page's referrer is the Home fragment, the page shown just before it.
        assertEquals(HomeFragment.class.getName(), mine.optString("referrer_page_key"));
        assertEquals(MineFragment.class.getName(), views.get(2).optJSONObject("payload").optString("page_key"));
    }
}
