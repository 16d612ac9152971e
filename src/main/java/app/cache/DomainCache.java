package app.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Remembers, per key, the domains already returned, so each domain is reported once per key.
 */
public class DomainCache {
    public static volatile DomainCache instance;
    public final ReentrantLock lock = new ReentrantLock();
    public final Map<String, Set<String>> domainsByKey = new HashMap();

    /**
     * Returns the domains from the comma list not yet seen for the key and records them; null or
     * empty input gives an empty list.
     */
    public List<String> filterUnseen(String domains, String key) {
        ArrayList<String> arrayList = new ArrayList<>();
        if (domains != null && !domains.isEmpty()) {
            if (key == null) {
                return arrayList;
            }
            ReentrantLock reentrantLock = this.lock;
            reentrantLock.lock();
            try {
                Set<String> set = this.domainsByKey.get(key);
                ArrayList candidates = new ArrayList();
                if (!domains.isEmpty()) {
                    // Blank parts are dropped; a domain repeated within one list is returned each
                    // time it appears.
                    for (String part : domains.split(",")) {
                        String trim = part.trim();
                        if (!trim.isEmpty()) {
                            candidates.add(trim);
                        }
                    }
                }
                Iterator it = candidates.iterator();
                while (it.hasNext()) {
                    String domain = (String) it.next();
                    if (set == null || !set.contains(domain)) {
                        arrayList.add(domain);
                    }
                }
                if (!arrayList.isEmpty()) {
                    if (set == null) {
                        set = new LinkedHashSet();
                        this.domainsByKey.put(key, set);
                    }
                    for (String domain : arrayList) {
                        // Each set is capped at 1000; insertion order makes the first element the
                        // oldest, and that one is evicted.
                        if (set.size() >= 1000) {
                            Iterator oldest = set.iterator();
                            set.remove(oldest.next());
                        }
                        set.add(domain);
                    }
                }
            } finally {
                this.lock.unlock();
            }
        }
        return arrayList;
    }

    /**
     * Double-checked locking; the volatile field makes the published instance visible to other
     * threads.
     */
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
