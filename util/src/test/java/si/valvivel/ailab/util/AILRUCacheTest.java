/*
 * Checks that AILRUCache with capacity 2 reads as a use: after a is read, adding c evicts b, and
 * remove and clear drop the entries.
 */
package si.valvivel.ailab.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class AILRUCacheTest {

	@Test
	void evictsLeastRecentlyUsed() {
		AILRUCache<String> cache = new AILRUCache<>(2);
		cache.add("a", "A");
		cache.add("b", "B");
		assertEquals("A", cache.get("a"));
		cache.add("c", "C");
		assertNull(cache.get("b"));
		assertEquals("A", cache.get("a"));
		assertEquals("C", cache.get("c"));

		cache.remove("a");
		assertNull(cache.get("a"));
		cache.clear();
		assertNull(cache.get("c"));
	}
}
