/*
 * Remembers, for each key, which comma-separated domains have already been handed out, so repeated
 * calls return only the domains that are new for that key. getInstance supplies one shared
 * instance. filterUnseen reads and updates the shared map under its lock and caps each key's
 * history at 1000 domains by evicting the earliest added.
 */
package app.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class DomainCache {
    /**
     * volatile so that the double-checked creation in getInstance gives other threads a fully
     * built object.
     */
    public static volatile DomainCache instance;
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * Each set is a LinkedHashSet created in filterUnseen, so it iterates in insertion order and
     * its first element is the oldest stored domain.
     */
    public final Map<String, Set<String>> domainsByKey = new HashMap<>();

    /**
     * Returns an empty list, and leaves the map alone, when domains is null or empty or key is
     * null. Duplicates within one call are all returned: for "a.com, b.com,,a.com" with nothing
     * stored under the key, the result is [a.com, b.com, a.com], while the set stores each domain
     * once.
     */
    public List<String> filterUnseen(String domains, String key) {
        ArrayList<String> unseen = new ArrayList<>();
        if (domains != null && !domains.isEmpty()) {
            if (key == null) {
                return unseen;
            }
            this.lock.lock();
            try {
                Set<String> set = this.domainsByKey.get(key);
                ArrayList<String> candidates = new ArrayList<>();
                if (!domains.isEmpty()) {
                    // Splits on commas, trims each part and drops empty parts, so " a.com ,
                    // ,b.com" yields a.com and b.com.
                    for (String part : domains.split(",")) {
                        String candidate = part.trim();
                        if (!candidate.isEmpty()) {
                            candidates.add(candidate);
                        }
                    }
                }
                Iterator<String> it = candidates.iterator();
                while (it.hasNext()) {
                    String domain = it.next();
                    if (set == null || !set.contains(domain)) {
                        unseen.add(domain);
                    }
                }
                // A set is created for the key only when something new was found, so a call that
                // returns nothing never adds an empty entry.
                if (!unseen.isEmpty()) {
                    if (set == null) {
                        set = new LinkedHashSet<>();
                        this.domainsByKey.put(key, set);
                    }
                    for (String domain : unseen) {
                        // Once the set holds 1000 domains, the iterator's first element, which is
                        // the oldest still stored, is removed before each addition.
                        if (set.size() >= 1000) {
                            Iterator<String> oldest = set.iterator();
                            set.remove(oldest.next());
                        }
                        set.add(domain);
                    }
                }
            } finally {
                this.lock.unlock();
            }
        }
        return unseen;
    }

    public static DomainCache getInstance() {
        if (instance == null) {
            synchronized (DomainCache.class) {
                if (instance == null) {
                    instance = new DomainCache();
                }
            }
        }
        return instance;
    }
}
