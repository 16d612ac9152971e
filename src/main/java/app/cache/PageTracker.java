/*
 * Tracks which pages are open and keeps a bounded history of finished page visits as maps.
 * enterPage closes all open pages into history before opening the new one, so usually only one
 * page is open. leavePage closes a single page, and getSnapshot merges history with the open pages
 * sorted by entry second. flushAll is not synchronized itself and is called here only from the
 * synchronized enterPage. enterPage also records the page key in SessionStats.
 */
package app.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class PageTracker {
    public static final PageTracker INSTANCE = new PageTracker();
    /**
     * Keyed by normalized page key. Insertion order is kept, and it sets the order in which open
     * pages are flushed into history.
     */
    public final Map<String, PageEntry> pages = new LinkedHashMap<>();
    /**
     * Trimmed from the front to at most 100 maps after each flush or leave, so the oldest visits
     * go first.
     */
    public final List<Map<String, Object>> history = new ArrayList<>();

    public static final class PageEntry {
        public final String key;
        public final String name;
        public long enterTimeMillis;
        public boolean interacted;
        public final String uuid;

        public PageEntry(String key, String name, long enterTimeMillis) {
            this.key = key;
            this.name = name;
            this.enterTimeMillis = enterTimeMillis;
            // Random id of 32 hex characters, the UUID text without its four dashes.
            this.uuid = UUID.randomUUID().toString().replace("-", "");
        }

        /**
         * Stay duration is clamped at zero if the clock has moved backward, and enter_time is in
         * whole seconds. For example, enterTimeMillis 10500 with nowMillis 12000 gives
         * stay_duration_ms 1500 and enter_time 10.
         */
        public Map<String, Object> toMap(long nowMillis) {
            LinkedHashMap<String, Object> map = new LinkedHashMap<>();
            map.put("page_key", this.key);
            map.put("page_name", this.name);
            map.put("stay_duration_ms", Long.valueOf(Math.max(0L, nowMillis - this.enterTimeMillis)));
            map.put("enter_time", Long.valueOf(this.enterTimeMillis / 1000));
            map.put("has_interaction", Integer.valueOf(this.interacted ? 1 : 0));
            return map;
        }
    }

    /**
     * Removes one leading slash, so "/home" and "home" share an entry and "//home" becomes
     * "/home". null becomes "", so the result is never null.
     */
    public static String normalizePageKey(String key) {
        if (key == null) {
            return "";
        }
        return key.startsWith("/") ? key.substring(1) : key;
    }

    /**
     * Moves every open page into history with the same end time, empties the open set, then drops
     * the oldest records until 100 remain.
     */
    public final void flushAll(long nowMillis) {
        if (this.pages.isEmpty()) {
            return;
        }
        Iterator<PageEntry> it = this.pages.values().iterator();
        while (it.hasNext()) {
            this.history.add(it.next().toMap(nowMillis));
        }
        this.pages.clear();
        while (this.history.size() > 100) {
            this.history.remove(0);
        }
    }

    public synchronized void enterPage(String key, String name) {
        String pageKey = normalizePageKey(key);
        // Entering a page that is already open does nothing: it keeps its original enter time and
        // other open pages are not flushed.
        if (this.pages.containsKey(pageKey)) {
            return;
        }
        // Open pages are closed first. For example, entering B while A is open records A's stay
        // and leaves only B open.
        flushAll(System.currentTimeMillis());
        this.pages.put(pageKey, new PageEntry(pageKey, name != null ? name : "", System.currentTimeMillis()));
        SessionStats sessionStats = SessionStats.INSTANCE;
        // Takes the SessionStats lock while still holding this tracker's lock. The key goes into a
        // set, so entering the same page again does not raise distinctEventCount.
        synchronized (sessionStats) {
            String trimmedKey = pageKey != null ? pageKey.trim() : "";
            if (!trimmedKey.isEmpty()) {
                sessionStats.seenEventNames.add(trimmedKey);
                sessionStats.distinctEventCount = sessionStats.seenEventNames.size();
            }
        }
    }

    /**
     * An unknown or already closed key changes nothing.
     */
    public synchronized void leavePage(String key) {
        String pageKey = normalizePageKey(key);
        PageEntry removed = this.pages.remove(pageKey);
        if (removed != null) {
            this.history.add(removed.toMap(System.currentTimeMillis()));
            while (this.history.size() > 100) {
                this.history.remove(0);
            }
        }
    }

    /**
     * Falls back to the current time, in seconds, when the page is not open.
     */
    public synchronized long getEnterTimeSeconds(String key) {
        PageEntry pageEntry = this.pages.get(normalizePageKey(key));
        return (pageEntry != null ? pageEntry.enterTimeMillis : System.currentTimeMillis()) / 1000;
    }

    /**
     * Returns the open entry's uuid, or "" when the page is not open.
     */
    public synchronized String getPageName(String key) {
        PageEntry pageEntry = this.pages.get(normalizePageKey(key));
        return pageEntry != null ? pageEntry.uuid : "";
    }

    /**
     * Open pages are measured up to nowMillis. The sort is ascending on enter_time in seconds and
     * is stable, so records from the same second keep their order, with history before open pages.
     * Only the newest 100 are returned: 98 history records plus 3 open pages give 101, and the
     * first is dropped.
     */
    public synchronized List<Map<String, Object>> getSnapshot(long nowMillis) {
        ArrayList<Map<String, Object>> records = new ArrayList<>(this.history);
        Iterator<PageEntry> it = this.pages.values().iterator();
        while (it.hasNext()) {
            records.add(it.next().toMap(nowMillis));
        }
        Collections.sort(records, new Comparator<Map<String, Object>>() {
            @Override // java.util.Comparator
            public int compare(Map<String, Object> first, Map<String, Object> second) {
                Object firstTime = first.get("enter_time");
                long secondValue = 0;
                long firstValue = firstTime instanceof Number ? ((Number) firstTime).longValue() : 0L;
                Object secondTime = second.get("enter_time");
                if (secondTime instanceof Number) {
                    secondValue = ((Number) secondTime).longValue();
                }
                return firstValue < secondValue ? -1 : firstValue == secondValue ? 0 : 1;
            }
        });
        // Copies the sublist so the caller gets an independent list rather than a view.
        return new ArrayList<>(records.subList(Math.max(0, records.size() - 100), records.size()));
    }
}
