/*
 * Holds a navigation's page key and name and writes them as page_key and navigation_name.
 */
package com.drarelia.analyticssdk.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "navigation": the destination page of a manual navigation.
 */
public class NavigationEvent extends BaseEvent {
    private final String pageKey;
    private final String navigationName;

    public NavigationEvent(String pageKey, String navigationName) {
        super("navigation");
        this.pageKey = pageKey;
        this.navigationName = navigationName;
    }

    @Override
    public JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        // A null key or name leaves its key out of the payload, as org.json put removes the
        // mapping.
        payload.put("page_key", pageKey);
        payload.put("navigation_name", navigationName);
        return payload;
    }
}
