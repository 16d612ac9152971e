/*
 * Robolectric tests of the SDK start that MyApp's launch triggers: sdk_init is tracked before
 * cold_start and carries hashed device ids and the stored fingerprint. Further tests check that a
 * configured domain list is probed for a live domain, and that an empty or undecryptable config
 * falls back to the cached domains and event types. The id services are seeded once before any
 * test runs. Methods run in name order so that a1 can still see the once-per-process start events.
 * The static allowlist store is reset after each test so that a later config start cannot reuse
 * it.
 */
package com.drarelia.analyticssdk;

import static com.drarelia.analyticssdk.SdkConfigTest.read;
import static com.drarelia.analyticssdk.SdkConfigTest.start;
import static com.drarelia.analyticssdk.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import app.analytics.event.DeviceFingerprint;
import app.cache.DomainConfigStore;

import com.drarelia.analyticssdk.core.AnalyticsSdk;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import vendor.device.id.core.DeviceIdUtils;
import vendor.device.id.core.provider.AaidProvider;

/** Jobs 1 and 18: the start, the device ids and the fingerprint; config fallbacks to the caches. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkStartTest {

    /** Before MyApp's first start: the id services answer these. */
    @BeforeClass
    public static void deviceIds() {
        // These must be set before the SDK's start reads them; a1 expects the MD5 of each value in
        // sdk_init.
        DeviceIdUtils.setVendorId("vendor-oaid-1");
        AaidProvider.setAdvertisingId("ad-id-1");
    }

    @After
    public void forgetAllowlist() {
        // Clearing the static store keeps one test's domains and event allowlist from leaking into
        // the next.
        DomainConfigStore.instance = null;
    }

    /** Named to run first: sdk_init and cold_start come once per process, from MyApp's start. */
    @Test
    public void a1StartTracksSdkInitWithIdsThenColdStart() throws Exception {
        // Brings up the loopback report server on port 18080 before any flush, so uploads have
        // somewhere to land.
        TestSupport.reportServer();
        AnalyticsSdk sdk = TestSupport.startedSdk();
        // cold_start is told apart by payload.lifecycle_event_key, not by the event name.
        Predicate<JSONObject> coldStart = e -> "cold_start".equals(e.optJSONObject("payload").optString("lifecycle_event_key"));
        // Flushes repeatedly until cold_start arrives and returns everything the server holds; the
        // index comparison below relies on that list's order.
        List<JSONObject> got = TestSupport.flushUntilReported(sdk, coldStart);
        JSONObject init = got.stream().filter(TestSupport.named("sdk_init")).findFirst().get();
        assertTrue(got.indexOf(init) < got.indexOf(got.stream().filter(coldStart).findFirst().get()));
        JSONObject ids = init.getJSONObject("payload");
        // The SDK keeps its generated guid in this preference file; the test hashes whatever value
        // it stored.
        String guid = app().getSharedPreferences("device_id_store", Context.MODE_PRIVATE).getString("guid", "");
        assertEquals(md5("vendor-oaid-1"), ids.getString("oaid"));
        assertEquals(md5("ad-id-1"), ids.getString("aaid"));
        assertEquals(md5(guid), ids.getString("guid"));
        assertTrue(ids.has("model") && ids.has("screen_width"));
        // With an OAID seeded, the event's top-level device_id equals that OAID's hash.
        assertEquals(md5("vendor-oaid-1"), init.getString("device_id"));
        String fingerprint = read(new File(app().getFilesDir(), "analytics_device_fingerprint.txt"));
        assertFalse(fingerprint.isEmpty());
        assertEquals(fingerprint, init.getString("device_fingerprint"));
        // The report URL is the server base followed by the app id as the path.
        assertEquals("http://127.0.0.1:18080/demo_app", sdk.getDebugInfo().get("reportUrl"));

        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        // An activity created after the start must yield an app_page_view through the listener.
        Robolectric.buildActivity(Activity.class).setup();
        capture.awaitOne("app_page_view");
    }

    @Test
    public void fingerprintIsStoredOnce() throws Exception {
        AnalyticsSdk sdk = TestSupport.startedSdk();
        File file = new File(app().getFilesDir(), "analytics_device_fingerprint.txt");
        String stored = read(file);
        // A second persist with different ids must leave the file unchanged, and later events keep
        // carrying the first fingerprint.
        DeviceFingerprint.persistFingerprint(app(), Collections.singletonMap("oaid", "another-device"));
        assertEquals(stored, read(file));
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);
        sdk.trackEvent("fp_evt", null);
        assertEquals(stored, capture.named("fp_evt").get(0).getString("device_fingerprint"));
    }

    @Test
    public void domainListIsProbedForALiveDomain() throws Exception {
        SdkConfigTest.Stand dead = new SdkConfigTest.Stand();
        SdkConfigTest.Stand live = new SdkConfigTest.Stand();
        // The first stand answers HTTP 500, so the SDK has to move on to the second domain in the
        // list.
        dead.code = 500;
        AnalyticsSdk sdk = TestSupport.startedSdk();
        // Applies an encrypted config whose domainList puts the failing domain first.
        start(sdk, "demo_app", TestSupport.encrypt("{\"domainList\":[\"" + dead.url() + "\",\"" + live.url() + "\"]}"));
        // Passes only once an upload reaches the live stand under the app id path.
        TestSupport.await("upload to the live domain", () -> {
            sdk.flush();
            return live.paths.contains("/demo_app");
        });
    }

    @Test
    public void emptyOrUndecryptableConfigUsesCachedDomainsAndEventTypes() throws Exception {
        SdkConfigTest.Stand stand = new SdkConfigTest.Stand();
        AnalyticsSdk sdk = TestSupport.startedSdk();
        // A valid config first caches the stand's domain and an event allowlist holding only
        // kept_evt.
        start(sdk, "demo_app", TestSupport.encrypt("{\"domainList\":[\"" + stand.url() + "\"],\"eventList\":[\"kept_evt\"]}"));
        TestSupport.Capture capture = TestSupport.Capture.on(sdk);

        // With the in-memory store cleared, the undecryptable config can only be answered from the
        // cache.
        DomainConfigStore.instance = null;
        start(sdk, "demo_app", "not-a-config");
        sdk.trackEvent("kept_evt", null);
        sdk.trackEvent("other_evt", null);
        DomainConfigStore.instance = null;
        // An empty config for a different app id must fall back to the same cached lists.
        start(sdk, "other_app", "");
        sdk.trackEvent("kept_evt", null);
        sdk.trackEvent("other_evt", null);
        // kept_evt passes after both fallbacks and other_evt never does, so the cached eventList
        // still filters.
        assertEquals(2, capture.named("kept_evt").size());
        assertTrue(capture.named("other_evt").isEmpty());
        // The upload goes to the cached domain with the new app id as its path.
        TestSupport.await("upload to the cached domain", () -> {
            sdk.flush();
            return stand.paths.contains("/other_app");
        });
    }

    /**
     * Returns lowercase hex MD5; %032x left-pads to 32 digits because BigInteger drops leading
     * zero bytes.
     */
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
