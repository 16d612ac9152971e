/*
 * Cleans one analytics event's JSON properties before sending. sanitizeEvent copies each property
 * into a new object, dropping fingerprint keys, keys with characters other than letters, digits
 * and underscore, and values that break the type or range rule chosen by the static key sets. It
 * returns null to reject the whole event when a value is not plain JSON or a required id is
 * missing: content ids, drama_id and video_id for drama events, and post_id for post events and
 * post videos. The remaining helpers turn values into trimmed strings, longs or bounded timestamps
 * for those rules.
 */
package app.analytics.event;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventSanitizer {
    /**
     * A present but empty or non-scalar value under these keys rejects the whole event, while the
     * same value under ORDER_PAGE_ID_KEYS just drops that key.
     */
    public static final Set<String> CONTENT_ID_KEYS = setOf(
            "video_id", "novel_id", "comic_id", "click_item_id"
    );
    public static final Set<String> ORDER_PAGE_ID_KEYS = setOf("order_id", "item_id", "page_id");
    /**
     * Scalar values under these keys become trimmed strings cut to 128 characters; titles are cut
     * to 256 and free text to 500.
     */
    public static final Set<String> NAME_KEYS = setOf(
            "page_name", "referrer_page_name", "current_page_name", "source_page_name",
            "item_name", "tab_name", "ad_slot_name", "product_name",
            "video_type_name", "novel_type_name", "comic_type_name",
            "post_type_name", "post_user_nick", "post_behavior_name",
            "drama_type_name", "play_behavior_name", "drama_behavior_name",
            "navigation_name", "advertising_name", "video_behavior_name",
            "novel_behavior_name", "comic_behavior_name", "consume_reason_name",
            "vip_duration_name", "click_item_type_name"
    );
    public static final Set<String> TITLE_KEYS = setOf(
            "video_title", "novel_title", "comic_title", "post_title", "drama_title"
    );
    public static final Set<String> TEXT_KEYS = setOf("keyword", "comment_content");
    /**
     * Kept only when asLong gives 0 to 100; a number 55.9 becomes 55, but the string "55.9" fails
     * parsing and is dropped.
     */
    public static final Set<String> PERCENT_KEYS = setOf(
            "play_progress", "read_progress", "click_x_percent", "click_y_percent"
    );
    /**
     * Kept only when at least 1, so a zero or negative page number is removed.
     */
    public static final Set<String> PAGE_NUMBER_KEYS = setOf(
            "page_no", "click_position", "episode", "total_episode"
    );
    /**
     * Kept when at least 0, or at least -1 for the sdk_init event.
     */
    public static final Set<String> NUMERIC_KEYS = setOf(
            "play_duration", "play_speed", "video_duration", "drama_duration",
            "pre_episode", "coin_quantity", "coin_consume_amount",
            "coin_balance_before", "coin_balance_after", "amount",
            "search_result_count", "screen_width", "screen_height", "screen_dpi",
            "page_load_time", "flag", "available_storage", "storage", "fill_count",
            "load_duration", "position"
    );
    public static final Set<String> TIMESTAMP_KEYS = setOf(
            "post_create_time", "vip_expiration_time"
    );
    /**
     * Events named here are rejected unless they carry a non-empty post_id.
     */
    public static final Set<String> POST_EVENT_NAMES = setOf(
            "post_event", "post_like", "post_comment", "post_collect", "post_unlock"
    );
    public static final Set<String> DRAMA_EVENT_NAMES = setOf(
            "drama_event", "drama_like", "drama_comment",
            "drama_collect", "drama_purchase", "drama_status_change"
    );

    /**
     * Only strings, numbers and booleans convert, trimmed (42 gives "42", " a " gives "a"); nested
     * objects and arrays give null, which the scalar rules treat as missing.
     */
    public static String asPlainString(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value).trim();
        }
        return null;
    }

    /**
     * Recursively true for nulls, scalars and JSON objects or arrays that contain only those; any
     * other type, such as a Map, makes it false.
     */
    public static boolean isSimpleJson(Object value) {
        if (value == null || value == JSONObject.NULL
                || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return true;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                if (!isSimpleJson(object.opt(keys.next()))) return false;
            }
            return true;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                if (!isSimpleJson(array.opt(i))) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * An absent key or a non-scalar value is left alone; a scalar is replaced by its trimmed,
     * truncated string, so a number becomes a string.
     */
    public static void truncateField(JSONObject object, String key, int maxLength) throws JSONException {
        if (!object.has(key)) return;
        String value = asPlainString(object.opt(key));
        if (value != null) object.put(key, truncate(value, maxLength));
    }

    public static JSONObject sanitizeEvent(JSONObject raw, String eventName) throws JSONException {
        JSONObject clean = new JSONObject();
        Iterator<String> keys = raw.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = raw.opt(key);
            // The fingerprint check uses the raw key, before the character check below.
            if (FingerprintFilter.isFingerprintKey(key)) continue;
            // Nested values lose their fingerprint keys first, so isSimpleJson sees the filtered
            // copy.
            value = FingerprintFilter.sanitizeValue(value);
            // A key such as "page-name" is dropped silently rather than rejecting the event.
            if (!key.matches("^[A-Za-z0-9_]+$")) continue;
            // One non-plain value rejects the whole event, not just its key.
            if (!isSimpleJson(value)) return null;
            // Splits on commas, trims each part and drops empty parts: " a, ,b " becomes "a,b",
            // and a value with no parts leaves the key out.
            if ("ad_id".equals(key)) {
                String source = asPlainString(value);
                if (source == null) continue;
                StringBuilder builder = new StringBuilder();
                for (String item : source.split(",")) {
                    String trimmed = item.trim();
                    if (!trimmed.isEmpty()) {
                        if (builder.length() > 0) builder.append(',');
                        builder.append(trimmed);
                    }
                }
                String joined = builder.toString();
                if (!joined.isEmpty()) clean.put(key, joined);
            } else if (CONTENT_ID_KEYS.contains(key)) {
                String id = asPlainString(value);
                if (id == null || id.isEmpty()) return null;
                clean.put(key, id);
            } else if (ORDER_PAGE_ID_KEYS.contains(key)) {
                String id = asPlainString(value);
                if (id != null && !id.isEmpty()) clean.put(key, id);
            } else if (NAME_KEYS.contains(key)) {
                String text = asPlainString(value);
                if (text != null) clean.put(key, truncate(text, 128));
            } else if (TITLE_KEYS.contains(key)) {
                String text = asPlainString(value);
                if (text != null) clean.put(key, truncate(text, 256));
            } else if (TEXT_KEYS.contains(key)) {
                String text = asPlainString(value);
                if (text != null) clean.put(key, truncate(text, 500));
            } else if (PERCENT_KEYS.contains(key)) {
                Long percent = asLong(value);
                if (percent != null && percent >= 0L && percent <= 100L) clean.put(key, percent);
            } else if (PAGE_NUMBER_KEYS.contains(key)) {
                Long number = asLong(value);
                if (number != null && number >= 1L) clean.put(key, number);
            } else if (NUMERIC_KEYS.contains(key)) {
                Long number = asLong(value);
                // sdk_init alone may carry -1 in numeric fields; every other event needs 0 or
                // more.
                long minimum = "sdk_init".equals(eventName) ? -1L : 0L;
                if (number != null && number >= minimum) clean.put(key, number);
            } else if (TIMESTAMP_KEYS.contains(key)) {
                Long timestamp = asTimestamp(value);
                if (timestamp != null) clean.put(key, timestamp);
            } else {
                // Keys outside every set pass through unchanged except that strings longer than
                // 500 characters are cut; they are not trimmed.
                if (value instanceof String && ((String) value).length() > 500) {
                    clean.put(key, ((String) value).substring(0, 500));
                } else {
                    clean.put(key, value);
                }
            }
        }

        // These checks read the cleaned object, so drama_id, which has no rule of its own, is
        // stored here as a trimmed string even if it arrived as a number.
        if (DRAMA_EVENT_NAMES.contains(eventName)) {
            for (String key : new String[]{"drama_id", "video_id"}) {
                String value = asPlainString(clean.opt(key));
                if (value == null || value.isEmpty()) return null;
                clean.put(key, value);
            }
        }

        // Post events and post videos must carry a post_id; other video events drop it
        boolean requiresPost = ("video_event".equals(eventName)
                && "post_video".equals(asPlainString(clean.opt("video_content_type"))))
                || POST_EVENT_NAMES.contains(eventName);
        // post_id has no key rule, so a numeric post_id is rewritten here as a string; events that
        // are neither post events nor video events keep post_id as it came.
        if (requiresPost) {
            String postId = asPlainString(clean.opt("post_id"));
            if (postId == null || postId.isEmpty()) return null;
            clean.put("post_id", postId);
        } else if ("video_event".equals(eventName)) {
            clean.remove("post_id");
        }
        return clean;
    }

    /**
     * Integral boxed types convert directly; Float and Double are truncated toward zero, with NaN
     * or infinity giving null; strings are parsed after trimming, so "12" gives 12 but "12.5"
     * gives null; other types, including Boolean and BigDecimal, give null.
     */
    public static Long asLong(Object value) {
        try {
            if (value instanceof Integer || value instanceof Long
                    || value instanceof Short || value instanceof Byte) {
                return ((Number) value).longValue();
            }
            if (value instanceof Float || value instanceof Double) {
                double number = ((Number) value).doubleValue();
                return Double.isNaN(number) || Double.isInfinite(number)
                        ? null
                        : (long) number;
            }
            if (value instanceof String) return Long.parseLong(((String) value).trim());
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Accepts only longs within the inclusive bounds below, so 5000000000 returns null, as does
     * any value asLong cannot convert.
     */
    public static Long asTimestamp(Object value) {
        Long timestamp = asLong(value);
        if (timestamp == null
                || timestamp < 946684800L
                || timestamp > 4102444800L) {
            return null;
        }
        return timestamp;
    }

    /**
     * Duplicate arguments collapse into one entry.
     */
    public static Set<String> setOf(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Expects a non-null value; for example truncate("abcdef", 4) returns "abcd".
     */
    public static String truncate(String value, int maxLength) {
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
