/*
 * Lists fifteen event names, covering account, order, coin, video, post and drama actions, in a
 * hash set for constant-time membership checks.
 */
package app.analytics.event;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class EventNames {
    public static final Set<String> VALID_EVENTS = new HashSet(Arrays.asList("user_register", "user_login", "realtime_online", "order_created", "order_paid", "coin_consume", "video_status_change", "post_like", "post_comment", "post_collect", "post_unlock", "drama_like", "drama_comment", "drama_collect", "drama_purchase"));
}
