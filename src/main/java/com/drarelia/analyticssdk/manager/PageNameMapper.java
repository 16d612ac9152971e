package com.drarelia.analyticssdk.manager;

import app.cache.PageTracker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers a display name per page key (keys normalized as PageTracker does).
 */
public final class PageNameMapper {

    private static final Map<String, String> NAMES = new ConcurrentHashMap<>();

    /**
     * A resolved page: a = normalized key, b = page name.
     */
    public static final class c_2 {
        public final String a;
        public final String b;

        public c_2(String a, String b) {
            this.a = a;
            this.b = b;
        }
    }

    private PageNameMapper() {
    }

    /**
     * Keeps name for the key; a blank name leaves the mapping as it is.
     */
    public static void addMapping(String key, String name) {
        if (name == null || name.trim().isEmpty()) return;
        NAMES.put(PageTracker.normalizePageKey(key), name);
    }

    /**
     * The normalized key with the given name, or the mapped name when the given one is blank.
     */
    public static c_2 resolvePage(String key, String name) {
        String pageKey = PageTracker.normalizePageKey(key);
        String pageName = name == null || name.trim().isEmpty() ? getPageName(pageKey) : name;
        return new c_2(pageKey, pageName);
    }

    /**
     * The mapped name, or "" when the key has none.
     */
    public static String getPageName(String key) {
        String name = NAMES.get(PageTracker.normalizePageKey(key));
        return name == null ? "" : name;
    }
}
