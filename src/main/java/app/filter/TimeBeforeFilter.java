/*
 * Predicate over Map.Entry objects whose value is a Long time, true when that value is before the
 * cutoff. With a cutoff of 1000, 999 passes and 1000 does not, and a null value throws on
 * unboxing.
 */
package app.filter;

import java.util.Map;
import java.util.function.Predicate;

public final class TimeBeforeFilter implements Predicate {
    public final long cutoffMillis;

    public TimeBeforeFilter(long cutoffMillis) {
        this.cutoffMillis = cutoffMillis;
    }

    @Override // java.util.function.Predicate
    public final boolean test(Object obj) {
        Map.Entry entry = (Map.Entry) obj;
        return ((Long) entry.getValue()).longValue() < this.cutoffMillis;
    }
}
