/*
 * Sorts three synthetic clusters with ClustersComparator under each mode constant and compares the
 * resulting title order. The helper sets the ijs:story count, sources, windowCount and update
 * attributes, adds geo:distance only when it is not negative, and sets a publisher date only when
 * the day is above 0.
 */
package si.valvivel.ailab.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClustersComparatorTest {

	private static AIRSSItem cluster(String title, int count, int sources, int window, String update, long distance, int day) {
		AIRSSItem item = new AIRSSItem();
		item.setTitle(title);
		AISimpleElement story = item.createSimpleElement("ijs:story");
		story.setAttribute("count", count);
		story.setAttribute("sources", sources);
		story.setAttribute("windowCount", window);
		story.setAttribute("update", update);
		if (distance >= 0) item.setAttribute("geo:distance", distance);
		if (day > 0) {
			Calendar c = Calendar.getInstance();
			c.clear();
			c.set(2026, Calendar.DECEMBER, day);
			item.setPubDatePublisher(c);
		}
		return item;
	}

	private static List<String> sorted(List<AIRSSItem> clusters, int mode) {
		// A mutable copy is needed because List.of cannot be sorted in place.
		ArrayList<AIRSSItem> l = new ArrayList<>(clusters);
		Collections.sort(l, new ClustersComparator(mode));
		ArrayList<String> titles = new ArrayList<>();
		for (AIRSSItem item : l) titles.add(item.getTitle());
		return titles;
	}

	@Test
	void ordersClustersByEachMode() {
		List<AIRSSItem> clusters = List.of(
				cluster("a", 5, 2, 1, "2026-12-01T10", 300, 3),
				cluster("b", 9, 2, 4, "2026-12-01T08", -1, 0),
				cluster("c", 1, 7, 4, "2026-12-02T08", 20, 1));

		// Story counts 9, 5 and 1 sort in descending order.
		assertEquals(List.of("b", "a", "c"), sorted(clusters, ClustersComparator.COMPARE_STORY_SIZE));
		// a missing distance counts as 50000 km
		assertEquals(List.of("c", "a", "b"), sorted(clusters, ClustersComparator.COMPARE_GEO_DISTANCE));
		// c has 7 sources, while a and b have 2 each.
		assertEquals(List.of("c", "b", "a"), sorted(clusters, ClustersComparator.COMPARE_STORY_SOURCES));
		// The latest update comes first: c on 2 Dec, then a at 10h, then b at 08h.
		assertEquals(List.of("c", "a", "b"), sorted(clusters, ClustersComparator.COMPARE_STORY_UPDATE));
		// undated clusters come last
		assertEquals(List.of("c", "a", "b"), sorted(clusters, ClustersComparator.COMPARE_PUBLISHER_DATE));
		assertEquals(List.of("c", "b", "a"), sorted(clusters, ClustersComparator.COMPARE_STORY_WINDOW));
		// An unknown mode leaves the input order unchanged.
		assertEquals(List.of("a", "b", "c"), sorted(clusters, 99));
	}
}
