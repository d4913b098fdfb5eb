/*
 * Tests AIGeoClustering.getClusters on synthetic items whose points all lie on the equator, so
 * distances depend only on longitude. One test recomputes, in each of many runs, how many points
 * are nearest to each returned centre and checks that against that centre's size. The other test
 * checks selection by point type and id, and the midpoint entry placed first in the result.
 */
package si.valvivel.ailab.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class AIGeoClusteringTest {

	/**
	 * Builds one item per longitude, each with one point of the given type, tagged with ijs:id
	 * when id is not null.
	 */
	private static AIRSS rss(String type, String id, double... lons) {
		AIRSS rss = new AIRSS();
		for (double lon : lons) {
			AIRSSItem item = new AIRSSItem();
			AIPointElement p = item.addPoint(null, type, null);
			// Latitude 0 keeps every point on the equator.
			p.setLatLon(0, lon);
			if (id != null) p.setAttribute("ijs:id", id);
			rss.addItem(item);
		}
		return rss;
	}

	@Test
	void eachPointBelongsToItsNearestCluster() {
		double[] lons = {38, 49, 44, 44, 0, 31, 46, 3};
		AIRSS rss = rss("source", null, lons);
		// the first centroid is random: enough runs that an unsettled result would show
		for (int run = 0; run < 60; run++) {
			ArrayList<AIPointElement> clusters = AIGeoClustering.getClusters(rss, 3, 0, "source", false);
			double[] members = new double[clusters.size()];
			for (double lon : lons) {
				int nearest = 0;
				// The strict comparison means a tie keeps the lower cluster index.
				for (int c = 1; c < clusters.size(); c++) {
					if (AIUtils.getGeoDistance(0, lon, clusters.get(c).getLat(), clusters.get(c).getLon())
							< AIUtils.getGeoDistance(0, lon, clusters.get(nearest).getLat(), clusters.get(nearest).getLon())) {
						nearest = c;
					}
				}
				members[nearest]++;
			}
			for (int c = 0; c < clusters.size(); c++) {
				assertEquals(members[c], clusters.get(c).getSize(), "run " + run + ", cluster at " + clusters.get(c).getText());
			}
		}
	}

	@Test
	void selectsByTypeAndIdAndAddsMidpoint() {
		// The s1 points sit at 10 and 12, the s2 point at 80, and an untyped point at 100.
		AIRSS rss = rss("city", "s1", 10, 12);
		rss.getItems().addAll(rss("city", "s2", 80).getItems());
		rss.getItems().addAll(rss("", null, 100).getItems());

		ArrayList<AIPointElement> result = AIGeoClustering.getClusters(rss, 0, 1000, "city", "s1", true);
		assertEquals(2, result.size());
		assertEquals("midpoint:city", result.get(0).getAttribute("ijs:type"));
		// The midpoint is the mean of the two s1 points, (10 + 12) / 2 = 11, and covers 2 points;
		// the s2 point is excluded by id.
		assertEquals(11.0, result.get(0).getLon());
		assertEquals(2.0, result.get(0).getSize());
		// the two points lie closer than 1000 km: one cluster
		assertEquals("s1", result.get(1).getAttribute("ijs:id"));
		assertEquals(11.0, result.get(1).getLon());

		// an empty type selects points without a type
		result = AIGeoClustering.getClusters(rss, 2, 0, "", false);
		assertEquals(1, result.size());
		assertEquals(100.0, result.get(0).getLon());
	}
}
