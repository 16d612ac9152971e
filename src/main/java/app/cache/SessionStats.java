/*
 * Holds session-wide counters and the ordered list of event names, shared through INSTANCE.
 * getSnapshot copies them under the instance lock, together with a SHA-256 fingerprint of the
 * event name list. PageTracker updates seenEventNames and distinctEventCount while holding the
 * same lock.
 */
package app.cache;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SessionStats {
    public static final SessionStats INSTANCE = new SessionStats();
    public long sessionStartTime;
    public String lastPageKey = "";
    public String lastPageName = "";
    /**
     * Distinct names. When PageTracker adds to it, distinctEventCount is set to its size.
     */
    public final Set<String> seenEventNames = new HashSet();
    /**
     * Ordered and may contain repeats. Its order and content alone determine the fingerprint.
     */
    public final List<String> eventNameList = new ArrayList();
    public int initCount = 0;
    public int lifecycleCount = 0;
    public int networkChangeCount = 0;
    public int summaryCount = 0;
    public int pageViewCount = 0;
    public int navigationCount = 0;
    public int clickCount = 0;
    public int distinctEventCount = 0;

    /**
     * Exact, case-sensitive match against eight fixed names. null never matches.
     */
    public static boolean isSystemEvent(String eventName) {
        return "sdk_init".equals(eventName) || "app_lifecycle".equals(eventName) || "network_state_change".equals(eventName) || "app_session_summary".equals(eventName) || "navigation".equals(eventName) || "page_lifecycle".equals(eventName) || "app_page_view".equals(eventName) || "page_click".equals(eventName);
    }

    /**
     * Joins the names with "|", hashes the UTF-8 bytes with SHA-256 and returns 64 lowercase hex
     * characters, or "" if anything throws. Since "|" is also allowed inside names, ["a|b"] and
     * ["a","b"] give the same fingerprint. The method is not synchronized itself; getSnapshot
     * calls it under the lock.
     */
    public final String computeFingerprint() {
        try {
            byte[] bytes = Strings.join("|", this.eventNameList).getBytes(StandardCharsets.UTF_8);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            for (byte digestByte : messageDigest.digest(bytes)) {
                // For a negative Byte, %02x formats the unsigned value, so -1 becomes "ff" and
                // every byte gives exactly two characters.
                sb.append(String.format("%02x", Byte.valueOf(digestByte)));
            }
            return sb.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The snapshot time comes from the caller rather than the clock, so one timestamp can be
     * shared with other snapshots.
     */
    public synchronized SessionSnapshot getSnapshot(long snapshotTime) {
        return new SessionSnapshot(this.lastPageKey, this.sessionStartTime, snapshotTime, this.pageViewCount, this.navigationCount, this.lifecycleCount, this.clickCount, this.distinctEventCount, this.networkChangeCount, this.initCount, this.summaryCount, this.lastPageName, computeFingerprint());
    }

    public static final class SessionSnapshot {
        public final String fingerprint;
        public final int lifecycleCount;
        public final String lastPageName;
        public final int summaryCount;
        public final long sessionStartTime;
        public final long snapshotTime;
        public final int pageViewCount;
        public final int navigationCount;
        public final int distinctEventCount;
        public final int clickCount;
        public final int networkChangeCount;
        public final int initCount;

        public SessionSnapshot(String lastPageKey, long sessionStartTime, long snapshotTime, int pageViewCount, int navigationCount, int lifecycleCount, int clickCount, int distinctEventCount, int networkChangeCount, int initCount, int summaryCount, String lastPageName, String fingerprint) {
            this.sessionStartTime = sessionStartTime;
            this.snapshotTime = snapshotTime;
            this.pageViewCount = pageViewCount;
            this.navigationCount = navigationCount;
            this.lifecycleCount = lifecycleCount;
            this.clickCount = clickCount;
            this.distinctEventCount = distinctEventCount;
            this.networkChangeCount = networkChangeCount;
            this.initCount = initCount;
            this.summaryCount = summaryCount;
            this.lastPageName = lastPageName;
            this.fingerprint = fingerprint;
        }
    }
}
