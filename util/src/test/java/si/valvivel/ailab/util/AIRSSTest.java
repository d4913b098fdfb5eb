/*
 * Round-trip tests for AIRSS, which parses an RSS 2.0 string with ijs, iso and georss extensions
 * and exposes typed accessors on each item. Serialising, reparsing and serialising again must give
 * the identical string, whether the data goes through a string, a file or a stream. Further checks
 * cover paged output, output limited to an element set, single-item output and a writer that
 * fails. Malformed input, empty input and a missing file must all report false and leave no items.
 */
package si.valvivel.ailab.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AIRSSTest {
	/**
	 * The first item uses nearly every extension element; items two and three are minimal and
	 * exist for paging and index lookup.
	 */
	static final String RSS = """
		<?xml version="1.0" encoding="UTF-8"?>
		<rss version="2.0" xmlns:ijs="http://ailab.valvivel.si/" xmlns:iso="http://www.iso.org/3166" xmlns:georss="http://www.georss.org/georss">
		<channel ijs:story_id="s1"><title>News</title><link>http://news.example/</link><description>Top stories</description>
		<pubDate>Tue, 1 Dec 2026 08:05 UTC</pubDate><language>eng</language>
		<item ijs:size="120">
		  <title>Bridge &amp; river</title><link>http://news.example/1</link><description>A new bridge</description>
		  <pubDate ijs:publisher="2026-12-01T08:00:00+0000">Tue, 1 Dec 2026 08:05 UTC</pubDate>
		  <iso:language>eng</iso:language>
		  <guid isPermaLink="false">g1</guid>
		  <source url="news.example" country="Slovenia">news-example</source>
		  <ijs:sentiment polarity="positive" count="3">0.5</ijs:sentiment>
		  <georss:point ijs:type="source" ijs:name="Ljubljana">46.05 14.51</georss:point>
		  <georss:point>46.24 15.27</georss:point>
		  <enclosure url="http://news.example/1.jpg" type="image/jpeg"/>
		  <category domain="dn:topic" id="Top/News">News</category>
		  <ijs:entity displayName="Celje" type="entity" class="location" url="http://en.wikipedia.org/wiki/Celje"/>
		  <ijs:searchPoint x="0.5" y="0.5" size="3">bridge,river</ijs:searchPoint>
		  <ijs:xlink lang="slv" similarity="0.8"/>
		  <ijs:rankingInfo>2,1</ijs:rankingInfo>
		  <ijs:text><p>First.</p><p>Second.</p></ijs:text>
		  <ijs:story count="5"/>
		</item>
		<item><title>Second</title><guid>g2</guid></item>
		<item><title>Third</title><guid>g3</guid></item>
		</channel></rss>""";

	@TempDir
	Path tmp;

	@Test
	void readsAndWritesBackWholeRSS() throws Exception {
		AIRSS rss = new AIRSS(RSS);
		assertEquals("News", rss.getTitle());
		assertEquals("s1", rss.getChannelAttribute("ijs:story_id"));
		assertEquals(3, rss.getItems().size());

		AIRSSItem item = rss.getItems().get(0);
		assertEquals("Bridge & river", item.getTitle());
		assertEquals("120", item.getAttribute("ijs:size"));
		assertEquals("eng", item.getLanguage());
		assertEquals("news-example", item.getSource());
		assertEquals(0.5, item.getSentimentAsDouble());
		assertEquals(46.05, item.getPoints("source").get(0).getLat());
		// getPoints(null) returns only the point that has no type.
		assertEquals(1, item.getPoints(null).size());
		assertEquals("News", item.getCategory("dn:topic", "News").getText());
		assertEquals("Celje", item.getEntity("class", "location").getAttribute("displayName"));
		assertEquals("bridge,river", item.getSearchPoints().get(0).getText());
		assertEquals(1, item.getXLinks("slv").size());
		assertEquals("2,1", item.getRankingInfo());
		assertEquals(2, item.getText().size());
		assertEquals(5, item.getSimpleElement("ijs:story").getAttribute("count", 0));
		Calendar noDate = Calendar.getInstance();
		// The story element has no update attribute, so the given default object comes back.
		assertEquals(noDate, item.getSimpleElement("ijs:story").getAttribute("update", noDate));
		assertTrue(item.getPubDatePublisher() != null);
		// Items are indexed from zero, so g2 is at 1.
		assertEquals(1, rss.getItemIndex("g2"));

		String written = rss.toString();
		assertTrue(written.contains("<title>Bridge &amp; river</title>"));
		assertTrue(written.contains("<ijs:text><p>First.</p><p>Second.</p></ijs:text>"));
		assertTrue(written.contains("<guid isPermaLink=\"false\">g1</guid>"));
		// Reparsing the written text and writing it again gives the same string.
		assertEquals(written, new AIRSS(written).toString());

		File f = tmp.resolve("rss.xml").toFile();
		assertTrue(rss.write(f));
		assertEquals(written, new AIRSS(f).toString());
		try (InputStream is = new FileInputStream(f)) {
			assertEquals(written, new AIRSS(is).toString());
		}
	}

	@Test
	void writesPageElementSetAndItem() throws Exception {
		AIRSS rss = new AIRSS(RSS);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Page 2 with a page size of 1 holds only the second item; 3 items give 3 pages.
		rss.write(os, 2, 1);
		String page = os.toString("UTF-8");
		assertTrue(page.contains("<ijs:info page=\"2\" pageSize=\"1\" totalPages=\"3\" totalItems=\"3\"/>"));
		assertTrue(page.contains("<title>Second</title>"));
		assertFalse(page.contains("Third") || page.contains("Bridge"));

		// source points only, through the georss:point@source entry
		String related = rss.toString(AIRSS.RSSElements.CLIENT_CLUSTERS_LIST_RELATED);
		assertTrue(related.contains("46.05 14.51"));
		assertFalse(related.contains("46.24 15.27"));
		assertFalse(related.contains("A new bridge"));
		assertFalse(related.contains("ijs:entity"));
		assertTrue(related.contains("<ijs:xlink"));

		// several paragraphs need |p| as well as |ijs:text|
		String search = rss.toString(AIRSS.RSSElements.SEARCH_POINT);
		assertTrue(search.contains("<ijs:text><p>First.</p><p>Second.</p></ijs:text>"));
		// Without |p| in the element set, the paragraphs are left out and ijs:text is written
		// empty.
		assertTrue(rss.toString("|ijs:text|").contains("<ijs:text></ijs:text>"));

		StringWriter w = new StringWriter();
		rss.writeItem(w, 1);
		String one = w.toString();
		// The item is written inside rss with no channel, and it gains isPermaLink="false" and an
		// empty source element that the input lacked.
		assertTrue(one.endsWith("<item><title>Second</title><guid isPermaLink=\"false\">g2</guid><source/></item></rss>"), one);
		assertFalse(one.contains("<channel"));

		// a failed write is reported
		assertFalse(rss.writeItem(new Writer() {
			public void write(char[] b, int off, int len) throws IOException { throw new IOException("disk full"); }
			public void flush() {}
			public void close() {}
		}, 1));
	}

	@Test
	void failedParseLeavesNoItems() {
		AIRSS rss = new AIRSS();
		// The item tag is never closed, so the parse fails and no items remain.
		assertFalse(rss.parseString("<rss><channel><item><title>x</title></channel>"));
		assertTrue(rss.getItems().isEmpty());
		assertFalse(rss.parseString(""));
		assertFalse(rss.load(tmp.resolve("missing.xml").toFile()));
	}
}
