package com.drarelia.analyticssdk.entity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "ad_impression": ads shown on a page; adId is a comma-separated list of ad ids.
 */
public class AdImpressionEvent extends BaseEvent {
    private final String adId;
    private final String pageKey;

    public AdImpressionEvent(String adId, String pageKey) {
        super("ad_impression");
        this.adId = adId;
        this.pageKey = pageKey;
    }

    public String getAdId() {
        return adId;
    }

    public String getPageKey() {
        return pageKey;
    }

    /**
     * A copy for the same page carrying only the given ids.
     */
    public AdImpressionEvent withOnlyIds(List<String> ids) {
        return new AdImpressionEvent(String.join(",", ids), pageKey);
    }

    @Override
    public JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("ad_id", adId);
        payload.put("page_key", pageKey);
        return payload;
    }
}
