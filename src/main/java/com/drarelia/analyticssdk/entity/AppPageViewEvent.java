/*
 * Holds one page view and copies its thirteen values into the payload, each under its own key;
 * there is one constructor and no defaults, so every value comes from the caller.
 */
package com.drarelia.analyticssdk.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "app_page_view": a page shown, with the page it was reached from.
 */
public class AppPageViewEvent extends BaseEvent {
    private final String userType;
    private final String pageKey;
    private final String pageName;
    private final String referrerPageKey;
    private final String referrerPageName;
    private final String currentPageKey;
    private final String currentPageName;
    /**
     * An int, so the longest duration it can hold is about 24.8 days in ms; it is always sent, 0
     * included.
     */
    private final int durationMs;
    private final String pageViewId;
    private final long pageEnterTs;
    private final int extraInt1;
    private final int extraInt2;
    private final String extraText;

    /**
     * pageEnterTs is in epoch seconds; durationMs goes out as page_load_time.
     */
    public AppPageViewEvent(String userType, String pageKey, String pageName, String referrerPageKey,
                            String referrerPageName, String currentPageKey, String currentPageName,
                            int durationMs, String pageViewId, long pageEnterTs,
                            int extraInt1, int extraInt2, String extraText) {
        super("app_page_view");
        this.userType = userType;
        this.pageKey = pageKey;
        this.pageName = pageName;
        this.referrerPageKey = referrerPageKey;
        this.referrerPageName = referrerPageName;
        this.currentPageKey = currentPageKey;
        this.currentPageName = currentPageName;
        this.durationMs = durationMs;
        this.pageViewId = pageViewId;
        this.pageEnterTs = pageEnterTs;
        this.extraInt1 = extraInt1;
        this.extraInt2 = extraInt2;
        this.extraText = extraText;
    }

    @Override
    public JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        // Null string fields drop their key, since org.json removes a mapping when put is given
        // null, whereas page_load_time, page_enter_ts and both extra ints are primitives and
        // always present.
        payload.put("user_type", userType);
        payload.put("page_key", pageKey);
        payload.put("page_name", pageName);
        payload.put("referrer_page_key", referrerPageKey);
        payload.put("referrer_page_name", referrerPageName);
        // current_page_key and current_page_name are sent beside page_key and page_name as
        // separate values; this class does not relate them.
        payload.put("current_page_key", currentPageKey);
        payload.put("current_page_name", currentPageName);
        payload.put("page_load_time", durationMs);
        payload.put("page_view_id", pageViewId);
        // Sent as given, with no conversion here.
        payload.put("page_enter_ts", pageEnterTs);
        payload.put("extra_int1", extraInt1);
        payload.put("extra_int2", extraInt2);
        payload.put("extra_text", extraText);
        return payload;
    }
}
