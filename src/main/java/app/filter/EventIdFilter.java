/*
 * Predicate that accepts JSON event objects whose "event_id" string is in the given set. A missing
 * id is tested as "", and non-JSONObject input throws ClassCastException.
 */
package app.filter;

import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONObject;

public final class EventIdFilter implements Predicate {
    public final Set eventIds;

    public EventIdFilter(Set set) {
        this.eventIds = set;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        JSONObject event = (JSONObject) obj;
        return this.eventIds.contains(event.optString("event_id", ""));
    }
}
