/*
 * Builds a map of device identifiers, each kept both as plain text and as an MD5 digest.
 * readDeviceId tries four sources in order and keeps the first non-blank value as the plain OAID,
 * and the stored GUID is read on its own. The AAID entries start empty and are filled by
 * deliverIds, which runs for whichever comes first: the AaidProvider result, its error, a failure
 * to start the request, or a 1.5-second timeout posted on the main looper. A lock and a
 * one-element boolean array, both created per call, let the callback fire at most once.
 */
package app.analytics.event;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.drarelia.analyticssdk.core.AnalyticsSdk;

import shared.util.text.string.check.TextChecks;
import vendor.device.id.core.AsyncIdReceiver;
import vendor.device.id.core.DeviceIdStore;
import vendor.device.id.core.DeviceIdUtils;
import vendor.device.id.core.IdCallback;
import vendor.device.id.core.provider.AaidProvider;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects OAID, GUID and AAID values; the AAID is delivered asynchronously with a timeout fallback.
 */
public final class DeviceIdCollector {

    /**
     * Declares no methods: deliverIds casts the callback to AnalyticsSdk.DeviceIdHandler, so
     * callers must pass an object of that type or the result is silently lost.
     */
    public interface DeviceIdCallback {
    }

    /**
     * Returns before the AAID is known; the callback receives the map later, possibly on the main
     * thread or on whatever thread the provider answers on.
     */
    public static void collectIds(Context context, DeviceIdCallback callback) {
        final String deviceId = readDeviceId(context);
        String guid = "";
        // A failure or null while reading the GUID leaves it as the empty string.
        try {
            String value = DeviceIdStore.getGuid(context);
            guid = value == null ? "" : value.trim();
        } catch (Throwable ignored) {
        }
        // A blank source becomes "", and md5Hex("") is also "", so a missing id yields two empty
        // entries rather than a digest of nothing.
        final String oaidPlain = TextChecks.hasText(deviceId) ? deviceId.trim() : "";
        final String guidPlain = TextChecks.hasText(guid) ? guid.trim() : "";
        // Insertion order is kept, so the keys always come out as oaid, oaid_o, aaid, aaid_o,
        // guid, guid_o, where the _o keys hold the plain value.
        final Map<String, Object> ids = new LinkedHashMap<>();
        ids.put("oaid", md5Hex(oaidPlain));
        ids.put("oaid_o", oaidPlain);
        // Placeholders fix the AAID keys' position; deliverIds later overwrites them in place.
        ids.put("aaid", "");
        ids.put("aaid_o", "");
        ids.put("guid", md5Hex(guidPlain));
        ids.put("guid_o", guidPlain);
        // Shared only by this call's timeout, listener and catch block, so separate collectIds
        // calls never block or suppress each other.
        final Object lock = new Object();
        final boolean[] delivered = new boolean[]{false};
        // Because this handler uses the main looper, the timeout always runs on the main thread,
        // whatever thread called collectIds.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                deliverIds("", ids, callback, lock, delivered);
            }
        };
        // If the provider never answers within 1500 ms, the map is delivered with empty AAID
        // entries.
        handler.postDelayed(timeout, 1500L);
        try {
            IdCallback listener = new IdCallback() {
                @Override
                public void onIdReceived(String id) {
                    // Cancels the pending timeout; if it has already fired, the delivered flag
                    // makes this late call return without calling back again.
                    handler.removeCallbacks(timeout);
                    deliverIds(id, ids, callback, lock, delivered);
                }

                @Override
                public void onIdError(Exception error) {
                    handler.removeCallbacks(timeout);
                    deliverIds("", ids, callback, lock, delivered);
                }
            };

            // Whether the listener fires synchronously inside requestId or later, the delivered
            // flag admits only the first outcome.
            new AaidProvider(context).requestId(listener);
        } catch (Throwable ignored) {
            // Covers a throw while building the provider or starting the request, so the caller
            // still gets the OAID and GUID without waiting for the timeout.
            handler.removeCallbacks(timeout);
            deliverIds("", ids, callback, lock, delivered);
        }
    }

    /**
     * Fills in the AAID and hands a copy of the map to the callback, but only for the first caller
     * sharing this lock and flag; later callers return immediately.
     */
    public static void deliverIds(String rawId,
                                  Map<String, Object> ids,
                                  DeviceIdCallback callback,
                                  Object lock,
                                  boolean[] delivered) {
        LinkedHashMap<String, Object> result;
        // The check and set happen under one lock, so the timeout on the main thread and a
        // provider callback on another thread cannot both deliver.
        synchronized (lock) {
            if (delivered[0]) {
                return;
            }
            delivered[0] = true;
            String aaid = rawId == null ? "" : rawId.trim();
            ids.put("aaid", md5Hex(aaid));
            ids.put("aaid_o", aaid);
            // Copies the map while still holding the lock and then calls back outside it, so the
            // callback gets a stable snapshot and a slow callback holds no lock.
            result = new LinkedHashMap<>(ids);
        }
        try {
            ((AnalyticsSdk.DeviceIdHandler) callback).onResult(result);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the MD5 digest of the trimmed value, or an empty string when it is empty or hashing fails.
     */
    public static String md5Hex(String value) {
        // A null value is treated as empty and surrounding spaces are dropped, so " abc " and
        // "abc" give the same digest.
        String text = (value == null ? "" : value.trim());
        if (text.isEmpty()) {
            return "";
        }
        try {
            return DeviceIdUtils.hash(text, "MD5");
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns the first non-blank identifier from the known sources; any failure returns an empty string.
     */
    public static String readDeviceId(final Context context) {
        if (context == null) {
            return "";
        }
        // Order matters: primary id, then the asynchronously cached id, then the fallback id, then
        // the GUID.
        IdSupplier[] sources = new IdSupplier[4];
        sources[0] = new IdSupplier() {
            @Override
            public String get() {
                // Double-checked lazy read guarded by DeviceIdStore.class; the result is kept in a
                // static field and reused by every later call in the process.
                if (DeviceIdStore.primaryId == null) {
                    synchronized (DeviceIdStore.class) {
                        if (DeviceIdStore.primaryId == null) {
                            DeviceIdStore.primaryId = DeviceIdUtils.readPrimaryId(context);
                        }
                    }
                }
                // A null read is stored as "", which is no longer null, so an empty primary id is
                // cached and never read again.
                if (DeviceIdStore.primaryId == null) {
                    DeviceIdStore.primaryId = "";
                }
                return DeviceIdStore.primaryId;
            }
        };

        sources[1] = new IdSupplier() {
            @Override
            public String get() {
                // Unlike the other sources, an empty value counts as unset here, so each call
                // re-checks the holder's cache and may start another fetch until a value arrives.
                if (TextUtils.isEmpty(DeviceIdStore.asyncId)) {
                    synchronized (DeviceIdStore.class) {
                        if (TextUtils.isEmpty(DeviceIdStore.asyncId)) {
                            String cached = DeviceIdUtils.Holder.instance.cachedId;
                            DeviceIdStore.asyncId = cached == null ? "" : cached;
                            if (DeviceIdStore.asyncId == null || DeviceIdStore.asyncId.length() == 0) {
                                // Nothing cached yet: start an asynchronous fetch
                                DeviceIdUtils.requestAsyncId(context, new AsyncIdReceiver());
                            }
                        }
                    }
                }
                if (DeviceIdStore.asyncId == null) {
                    DeviceIdStore.asyncId = "";
                }
                return DeviceIdStore.asyncId;
            }
        };

        // Same lazy caching as the primary source, including keeping an empty result for good.
        sources[2] = new IdSupplier() {
            @Override
            public String get() {
                if (DeviceIdStore.fallbackId == null) {
                    synchronized (DeviceIdStore.class) {
                        if (DeviceIdStore.fallbackId == null) {
                            DeviceIdStore.fallbackId = DeviceIdUtils.readFallbackId(context);
                        }
                    }
                }
                if (DeviceIdStore.fallbackId == null) {
                    DeviceIdStore.fallbackId = "";
                }
                return DeviceIdStore.fallbackId;
            }
        };

        // Last resort is the same GUID that collectIds reads, so oaid_o can end up equal to
        // guid_o.
        sources[3] = new IdSupplier() {
            @Override
            public String get() {
                return DeviceIdStore.getGuid(context);
            }
        };

        // A source that throws is skipped and the next one is tried; only if none yields text does
        // the method return "".
        for (IdSupplier source : sources) {
            if (source == null) {
                continue;
            }
            try {
                String id = source.get();
                // The first source with text wins even if a later one also has a value; the id is
                // returned trimmed.
                if (TextChecks.hasText(id)) {
                    return id.trim();
                }
            } catch (Throwable ignored) {
            }
        }
        return "";
    }

}
