package com.jbzd.media.movecartoons.bean.response;

public class VideoItemBean {
    public String id;

    /** "y" for an ad item, "n" otherwise. */
    public String is_ad;

    /** "y" for an image item, "n" otherwise. */
    public String is_image;

    public boolean isAd() {
        return "y".equals(is_ad);
    }

    public boolean isImage() {
        return "y".equals(is_image);
    }
}
