/*
 * Holds one page-item click and writes each field under a snake_case payload key; the
 * seven-argument constructor passes null for all three extras.
 */
package com.drarelia.analyticssdk.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "page_item_click": a click on an item of a page.
 */
public class AppPageItemClickEvent extends BaseEvent {
    private final String itemId;
    private final String itemName;
    private final String itemType;
    private final String itemValue;
    /**
     * A primitive, so action_value is always in the payload, 0 included.
     */
    private final int actionValue;
    private final String pageKey;
    private final String pageName;
    private final String extraValue1;
    private final String extraValue2;
    private final String extraValue3;

    public AppPageItemClickEvent(String itemId, String itemName, String itemType, String itemValue,
                                 int actionValue, String pageKey, String pageName) {
        this(itemId, itemName, itemType, itemValue, actionValue, pageKey, pageName, null, null, null);
    }

    /**
     * Null extra values are left out of the payload.
     */
    public AppPageItemClickEvent(String itemId, String itemName, String itemType, String itemValue,
                                 int actionValue, String pageKey, String pageName,
                                 String extraValue1, String extraValue2, String extraValue3) {
        super("page_item_click");
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemType = itemType;
        this.itemValue = itemValue;
        this.actionValue = actionValue;
        this.pageKey = pageKey;
        this.pageName = pageName;
        this.extraValue1 = extraValue1;
        this.extraValue2 = extraValue2;
        this.extraValue3 = extraValue3;
    }

    @Override
    public JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        // Null strings drop their key just as the extras do, because org.json removes a mapping
        // when put is given null.
        payload.put("item_id", itemId);
        payload.put("item_name", itemName);
        // itemType is sent as click_item_type_name, while the exposure event sends the same value
        // as item_type.
        payload.put("click_item_type_name", itemType);
        payload.put("item_value", itemValue);
        payload.put("action_value", actionValue);
        payload.put("page_key", pageKey);
        payload.put("page_name", pageName);
        payload.put("extra_value1", extraValue1);
        payload.put("extra_value2", extraValue2);
        payload.put("extra_value3", extraValue3);
        return payload;
    }
}
