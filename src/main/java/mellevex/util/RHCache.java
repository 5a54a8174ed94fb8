package mellevex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A location cache: holds at most maxEntries values, drops the eldest past that, and does not
 * return a value older than maxAgeMillis.
 */
public class RHCache {

    private final long m_maxAgeMillis;
    private final LinkedHashMap<Object, Object[]> m_map;

    public RHCache(final int maxEntries, long maxAgeMillis) {
        m_maxAgeMillis = maxAgeMillis;
        m_map = new LinkedHashMap<Object, Object[]>() {
            protected boolean removeEldestEntry(Map.Entry<Object, Object[]> eldest) {
                return size() > maxEntries;
            }
        };
    }

    public synchronized Object get(Object key) {
        Object[] entry = m_map.get(key);
        if ((entry == null) || (System.currentTimeMillis() - (Long) entry[1] > m_maxAgeMillis)) {
            m_map.remove(key);
            return null;
        }
        return (entry[0]);
    }

    public synchronized void put(Object key, Object value) {
        m_map.remove(key);
        m_map.put(key, new Object[] {value, System.currentTimeMillis()});
    }

    public synchronized void invalidate(Object key) {
        m_map.remove(key);
    }
}
