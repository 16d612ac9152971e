/*
 * Strips browser and device fingerprint properties from event data at any depth of nesting.
 * isFingerprintKey matches a key, after trimming and lower-casing, against a fixed name set or the
 * webgl_ and browser_ prefixes. filterMap, filterJson and sanitizeValue call one another so nested
 * maps, JSON objects, arrays and iterables are filtered as well. Maps come back as maps, JSON
 * objects are filtered copies, and lists and arrays come back as JSONArray.
 */
package app.analytics.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FingerprintFilter {
    public static final Set<String> fingerprintKeys = new HashSet<>(Arrays.asList(
            "current_url",
            "current_domain",
            "current_path",
            "current_query_hash",
            "referer",
            "referer_domain",
            "referer_path",
            "browser_name",
            "browser_version",
            "browser_kernel",
            "browser_platform",
            "display_mode",
            "visibility_state",
            "cookie_enabled",
            "local_storage_enabled",
            "session_storage_enabled",
            "indexeddb_enabled",
            "service_worker_enabled",
            "connection_type",
            "effective_type",
            "downlink",
            "rtt",
            "canvas_fp",
            "webgl_fp",
            "webgl_vendor",
            "webgl_renderer",
            "webgl_status",
            "webgl_extensions_hash",
            "webgl_params_hash",
            "audio_sample_rate",
            "audio_fp",
            "fonts",
            "fonts_hash",
            "font_count",
            "plugins",
            "plugins_hash",
            "plugin_count",
            "mimes",
            "mimes_hash",
            "mime_count",
            "has_webdriver",
            "hardware_concurrency",
            "color_depth",
            "is_headless",
            "headless_reason",
            "cookie_enabled",
            "is_pwa"
    ));

    /**
     * A null key never matches; "Canvas_FP " matches because it normalizes to canvas_fp, and
     * "WEBGL_anything" matches by prefix.
     */
    public static boolean isFingerprintKey(String key) {
        if (key == null) return false;
        String normalized = key.trim().toLowerCase(Locale.US);
        return fingerprintKeys.contains(normalized)
                || normalized.startsWith("webgl_")
                || normalized.startsWith("browser_");
    }

    /**
     * Removes device-fingerprint style fields from properties.
     */
    public static Map<String, Object> filterMap(Map<?, ?> source) {
        // A null source gives an empty map, never null.
        Map<String, Object> out = new LinkedHashMap<>();
        if (source == null) {
            return out;
        }
        Iterator<?> iterator = source.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
            Object keyObject = entry.getKey();
            // Null keys are dropped; other keys become strings, so the Integer 1 becomes "1", and
            // when two keys share a string form the later one wins.
            if (keyObject == null) {
                continue;
            }
            String key = String.valueOf(keyObject);
            if (isFingerprintKey(key)) {
                continue;
            }
            out.put(key, sanitizeValue(entry.getValue()));
        }
        return out;
    }

    /**
     * Recursion entry point; scalars and unrecognized objects are returned as they are.
     */
    public static Object sanitizeValue(Object value) {
        try {
            if (value instanceof Map) {
                return filterMap((Map<?, ?>) value);
            } else if (value instanceof JSONObject) {
                // Rebuilds the object from its JSON text, so filtering never changes the caller's
                // object.
                JSONObject object = new JSONObject(((JSONObject) value).toString());
                filterJson(object);
                return object;
            } else if (value instanceof JSONArray) {
                JSONArray sourceArray = (JSONArray) value;
                JSONArray targetArray = new JSONArray();
                for (int index = 0; index < sourceArray.length(); index++) {
                    targetArray.put(sanitizeValue(sourceArray.opt(index)));
                }
                return targetArray;
            } else if (value instanceof Iterable) {
                JSONArray array = new JSONArray();
                Iterator<?> iterator = ((Iterable<?>) value).iterator();
                while (iterator.hasNext()) {
                    array.put(sanitizeValue(iterator.next()));
                }
                return array;
            } else if (value != null && value.getClass().isArray()) {
                JSONArray array = new JSONArray();
                int length = Array.getLength(value);
                for (int index = 0; index < length; index++) {
                    array.put(sanitizeValue(Array.get(value, index)));
                }
                return array;
            }
        } catch (Exception ignored) {
        }
        return value;
    }

    public static void filterJson(JSONObject object) throws JSONException {
        // Keys are copied first so that removing or replacing entries does not disturb the
        // object's live key iterator.
        ArrayList<String> keys = new ArrayList<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        for (String key : keys) {
            if (isFingerprintKey(key)) {
                object.remove(key);
            } else {
                // Replaces each remaining value in place with its filtered form, which is how
                // nested objects get cleaned recursively.
                object.put(key, sanitizeValue(object.opt(key)));
            }
        }
    }
}
