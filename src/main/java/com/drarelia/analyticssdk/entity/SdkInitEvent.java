package com.drarelia.analyticssdk.entity;

import java.util.Map;

/**
 * "sdk_init": the device and id fields assembled at start, as the payload.
 */
public class SdkInitEvent extends GenericEvent {
    public SdkInitEvent(Map<String, Object> fields) {
        super("sdk_init", fields);
    }
}
