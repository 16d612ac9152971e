/*
 * Shared helpers for the Robolectric tests: loopback report and API servers started lazily on
 * fixed ports, and a wait for the SDK that MyApp's launch starts. There is also a polling wait, a
 * flush loop that runs until the report server holds a matching event, and AES encryption of test
 * configs. Capture.on sets a new Capture as the SDK's event listener, and each tracked event's
 * JSON is parsed into its list for lookups by name.
 */
package com.drarelia.analyticssdk;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.drarelia.analyticssdk.core.AnalyticsSdk;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import server.ApiServer;
import server.ReportServer;

/**
 * Shared test helpers: the loopback stand-in servers the app's settings name, waiting for the
 * SDK that MyApp started, capturing tracked events, and encrypting test configs.
 */
public final class TestSupport {
    /**
     * Each server is created on first request and then reused; the synchronized getters keep two
     * threads from binding the same port twice.
     */
    private static ReportServer report;
    private static ApiServer api;

    private TestSupport() {
    }

    public static synchronized ReportServer reportServer() {
        if (report == null) report = ReportServer.start(18080);
        return report;
    }

    public static synchronized ApiServer apiServer() {
        if (api == null) api = ApiServer.start(18081);
        return api;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits until the init that MyApp started has applied its config and computed the fingerprint. */
    public static AnalyticsSdk startedSdk() {
        // The fingerprint file's existence is taken as the sign that the start has finished.
        File fingerprint = new File(app().getFilesDir(), "analytics_device_fingerprint.txt");
        await("SDK start", fingerprint::exists);
        return AnalyticsSdk.getInstance();
    }

    public static void await(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 15 s, then fails naming what was awaited; an interrupt also
        // fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Flushes until the report server holds an event matching the predicate; returns all it holds. */
    public static List<JSONObject> flushUntilReported(AnalyticsSdk sdk, Predicate<JSONObject> match) {
        // Every poll flushes again, so events queued after the first flush are sent too; the whole
        // received list is returned, not only the matches.
        ReportServer server = reportServer();
        await("a reported event", () -> {
            sdk.flush();
            return server.received().stream().anyMatch(match);
        });
        return server.received();
    }

    public static Predicate<JSONObject> named(String event) {
        return e -> event.equals(e.optString("event"));
    }

    public static String encrypt(String plain) throws Exception {
        // The key is the SHA-256 of a fixed passphrase: 32 bytes, hence AES-256.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("YOUR_CONFIG_DECRYPTION_KEY".getBytes(StandardCharsets.UTF_8));
        // A fresh random 16-byte IV on every call, so the same plain text encrypts differently
        // each time.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // The result is Base64 of the IV followed by the ciphertext; a 20-byte plain text pads to
        // 32 bytes, giving 48 bytes before encoding.
        byte[] all = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(body, 0, all, iv.length, body.length);
        return Base64.getEncoder().encodeToString(all);
    }

    /** Records every event the SDK queues, through its OnEventTrackedListener. */
    public static final class Capture implements AnalyticsSdk.OnEventTrackedListener {
        /**
         * Copy-on-write lets a test iterate the list while the listener appends to it.
         */
        public final List<JSONObject> events = new CopyOnWriteArrayList<>();

        public static Capture on(AnalyticsSdk sdk) {
            Capture capture = new Capture();
            sdk.setOnEventTrackedListener(capture);
            return capture;
        }

        @Override
        public void onEventTracked(String eventName, String fullJson) {
            // JSON that cannot be parsed surfaces as an AssertionError on whichever thread called
            // the listener.
            try {
                events.add(new JSONObject(fullJson));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        /**
         * Matches keep arrival order, so get(n) is the event that followed n earlier ones with
         * that name.
         */
        public List<JSONObject> named(String event) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject e : events) if (event.equals(e.optString("event"))) out.add(e);
            return out;
        }

        /**
         * Waits until at least one match is recorded and returns the first, not necessarily the
         * latest.
         */
        public JSONObject awaitOne(String event) {
            await(event, () -> !named(event).isEmpty());
            return named(event).get(0);
        }
    }
}
