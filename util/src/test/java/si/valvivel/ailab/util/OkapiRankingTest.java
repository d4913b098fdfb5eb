/*
 * Checks both forms of OkapiRanking.rank: one that scores candidate articles against a cluster
 * item with weights, and one that orders them only by the distance of their source point from
 * given coordinates. The CLUSTER item supplies two search keywords and an average story size. The
 * articles helper builds same-sized candidates, so the expected orders come only from ranking
 * info, sentiment and points.
 */
package si.valvivel.ailab.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class OkapiRankingTest {
	static final String CLUSTER = """
		<rss xmlns:ijs="http://ailab.valvivel.si/"><channel><item><title>cluster</title>
		<ijs:searchPoint x="0.5" y="0.5" size="3">bridge,river</ijs:searchPoint>
		<ijs:story ijs:avgSize="100"/>
		</item></channel></rss>""";

	/**
	 * Titles a0, a1 and so on follow argument order, and every candidate gets size 100, equal to
	 * the cluster's avgSize.
	 */
	private static AIRSS articles(String... rankingInfos) {
		AIRSS rss = new AIRSS();
		rss.setTitle("candidates");
		for (int i = 0; i < rankingInfos.length; i++) {
			AIRSSItem item = new AIRSSItem();
			item.setTitle("a" + i);
			item.setRankingInfo(rankingInfos[i]);
			item.setAttribute("ijs:size", 100);
			rss.addItem(item);
		}
		return rss;
	}

	private static ArrayList<String> titles(AIRSS rss) {
		ArrayList<String> t = new ArrayList<>();
		for (AIRSSItem item : rss.getItems()) t.add(item.getTitle());
		return t;
	}

	@Test
	void ranksArticlesByKeywordsPositionAndSentiment() {
		AIRSSItem cluster = new AIRSS(CLUSTER).getItems().get(0);
		// a1 has 4 in the first field and a3 has 3 in the second; a0, a2 and a4 are left to differ
		// by sentiment alone.
		AIRSS articles = articles("0,0", "4,0", "0,0", "0,3", "0,0");
		articles.getItems().get(2).setSentiment("-0.5");
		articles.getItems().get(4).setSentiment("0.5");

		AIRSS ranked = OkapiRanking.rank(cluster, articles, 0.5, 0.5, Double.NaN, Double.NaN, 0.5);

		// The ranked result keeps the candidate feed's title.
		assertEquals("candidates", ranked.getTitle());
		// the first keyword weighs most, then a sentiment like the cluster's, then the second keyword
		assertEquals(List.of("a1", "a4", "a3", "a0", "a2"), titles(ranked));
		// With NaN as the default, a missing rankScore makes the comparison false and the test
		// fail.
		double top = AIUtils.parseDecimal(ranked.getItems().get(0).getAttribute("ijs:rankScore"), Double.NaN);
		double last = AIUtils.parseDecimal(ranked.getItems().get(4).getAttribute("ijs:rankScore"), Double.NaN);
		assertTrue(top > last);
	}

	@Test
	void ranksByPositionAlone() {
		// Empty ranking info leaves source points as the only thing that differs.
		AIRSS articles = articles("", "", "", "", "");
		articles.getItems().get(0).addPoint(null, "source", "0 0");
		articles.getItems().get(1).addPoint(null, "source", "46.0 14.0");
		articles.getItems().get(2).addPoint(null, "source", "40.0 0.0");
		// without a source point an item gets no position weight
		articles.getItems().get(4).addPoint(null, "source", "46.1 14.5");

		// a4 sits exactly on the query point, a1 is near it, a2 is at 40,0, a0 is at 0,0, and a3
		// has no point, so the order runs by distance with a3 last.
		assertEquals(List.of("a4", "a1", "a2", "a0", "a3"), titles(OkapiRanking.rank(articles, 46.1, 14.5)));
	}
}
