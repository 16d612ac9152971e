package com.jbzd.media.movecartoons.bean.response;

import java.util.List;

public class VideoDetailBean {
    public String id;

    public String name;

    /** The episodes, in order. */
    public List<LinkBean> links;

    /** "y" when the video has more than one episode, "n" otherwise. */
    public String is_more_link;

    public List<TagBean> tags;

    public String source_id;

    public String cat_id;

    public String cat_name;

    public String recommend_trace_id;

    public static class LinkBean {
        public String id;

        /** "y" for the selected episode, "n" otherwise. */
        public String is_select;
    }

    public static class TagBean {
        public String id;

        public String name;
    }
}
