/*
 * Sorts map entries lexicographically by String.valueOf of each key, so a null key compares as
 * "null".
 */
package app.analytics.event;

import java.util.Comparator;
import java.util.Map;

public class EntryKeyComparator implements Comparator<Map.Entry<?, ?>> {
    @Override
    public int compare(Map.Entry<?, ?> a, Map.Entry<?, ?> b) {
        return String.valueOf(a.getKey()).compareTo(String.valueOf(b.getKey()));
    }
}
