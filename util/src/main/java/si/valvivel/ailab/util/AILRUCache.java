/*
 * Holds string-keyed objects up to a fixed count, evicting the least recently read or written
 * entry once a put exceeds it, and tallies hits and misses on reads; clear empties the map and
 * resets both tallies.
 */
package si.valvivel.ailab.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AILRUCache<AIObject>
{
    private class LRUCache<K,V> extends LinkedHashMap<K,V>
    {
        int cacheSize;
        public LRUCache(int _cacheSize)
        {
            // access-ordered map, so the eldest entry is the least recently used one
            super(16, 0.75f, true);
            this.cacheSize = _cacheSize;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry eldest)
        {
            // Checked after each insert; with cacheSize 2, a third distinct key pushes size to 3
            // and drops the entry untouched longest.
            boolean bRemove = size() > this.cacheSize;
            if (bRemove)
                logger.info("Reached max cache size = {}. Removing eldest item. miss={}, hit={}", this.cacheSize, countMiss, countHit);
            return bRemove;
        }
    }

    static final Logger logger = LogManager.getLogger(AILRUCache.class.getName());

    private Map<String, AIObject> objCache = null;
    private int countHit=0;
    private int countMiss=0;

    public AILRUCache(int _cacheSize)
    {
        // The map is wrapped because in access order even get reorders entries, so concurrent
        // unguarded reads could corrupt it.
        this.objCache = Collections.synchronizedMap(new LRUCache<String, AIObject>(_cacheSize));
    }

    public synchronized AIObject get(String key)
    {
        AIObject obj = this.objCache.get(key);
        // A key mapped to null counts as a miss too.
        if (obj == null) {
            this.countMiss++;
        } else {
            this.countHit++;
        }
        logger.debug("Object found = {},  miss={}, hit={}",obj!=null, this.countMiss, this.countHit);
        return obj;
    }

    public void add(String key, AIObject obj)
    {
        this.objCache.put(key, obj);
    }

    public void remove(String key)
    {
        this.objCache.remove(key);
    }

    public synchronized void clear()
    {
        this.objCache.clear();
        this.countHit=0;
        this.countMiss=0;
        logger.info("Cache cleared. Reset counters.");
    }
}
