package com.drarelia.analyticssdk.enums;

/**
 * Content types of a drama_event; value goes out as drama_content_type.
 */
public enum DramaContentTypeEnum {
    SHORT_DRAMA("short_drama");

    public final String value;

    DramaContentTypeEnum(String value) {
        this.value = value;
    }
}
