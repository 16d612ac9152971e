/*
 * Holds one item exposure, with the current page and the referring page, and copies every field
 * into the payload under its own key; the eight-argument constructor passes null for all three
 * extras.
 */
package com.drarelia.analyticssdk.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "page_item_exposure": an item shown on a page, with the page it was reached from.
 */
public class AppPageItemExposureEvent extends BaseEvent {
    private final String itemId;
    private final String itemName;
    private final String itemType;
    private final String itemValue;
    private final String pageKey;
    private final String pageName;
    private final String refPageKey;
    private final String refPageName;
    private final String extraValue1;
    private final String extraValue2;
    private final String extraValue3;

    public AppPageItemExposureEvent(String itemId, String itemName, String itemType, String itemValue,
                                    String pageKey, String pageName,
                                    String refPageKey, String refPageName) {
        this(itemId, itemName, itemType, itemValue, pageKey, pageName, refPageKey, refPageName,
                null, null, null);
    }

    /**
     * Null extra values are left out of the payload.
     */
    public AppPageItemExposureEvent(String itemId, String itemName, String itemType, String itemValue,
                                    String pageKey, String pageName,
                                    String refPageKey, String refPageName,
                                    String extraValue1, String extraValue2, String extraValue3) {
        super("page_item_exposure");
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemType = itemType;
        this.itemValue = itemValue;
        this.pageKey = pageKey;
        this.pageName = pageName;
        this.refPageKey = refPageKey;
        this.refPageName = refPageName;
        this.extraValue1 = extraValue1;
        this.extraValue2 = extraValue2;
        this.extraValue3 = extraValue3;
    }

    @Override
    public JSONObject buildPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        // Any null string field, not just the extras, drops its key, since org.json removes a
        // mapping when put is given null; there are no primitive fields here, so no key is sent
        // with a default value.
        payload.put("item_id", itemId);
        payload.put("item_name", itemName);
        // Sent as item_type, while the click event names the same value click_item_type_name.
        payload.put("item_type", itemType);
        payload.put("item_value", itemValue);
        payload.put("page_key", pageKey);
        payload.put("page_name", pageName);
        // refPageKey and refPageName go out as referrer_page_key and referrer_page_name, the keys
        // AppPageViewEvent uses too.
        payload.put("referrer_page_key", refPageKey);
        payload.put("referrer_page_name", refPageName);
        payload.put("extra_value1", extraValue1);
        payload.put("extra_value2", extraValue2);
        payload.put("extra_value3", extraValue3);
        return payload;
    }
}
