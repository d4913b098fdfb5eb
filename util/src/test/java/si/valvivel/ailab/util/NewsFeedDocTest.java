/*
 * Checks that NewsFeedDoc turns an article-set XML document into AIRSS items, loaded either from a
 * file with a timestamp string or from a stream. The first test loads with true and an empty map,
 * checks every mapped field of the full article, and checks the similarity maxima that load writes
 * into the map. The second test loads with false and a null map, checks the date clamp and the
 * source-name fallback, and then reuses the same NewsFeedDoc on streams. That reuse depends on the
 * file timestamp kept from the earlier file load, so the stream loads must come after it.
 */
package si.valvivel.ailab.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NewsFeedDocTest {
	/**
	 * Article 1001 fills every field. Article 1002 has no title and is dropped. Article 1003 has a
	 * title, but its retrieved-date is four days after the timestamp the tests pass to load, and
	 * it lists one similar article.
	 */
	static final String DOC = """
		<?xml version="1.0" encoding="UTF-8"?>
		<article-set>
		  <article id="1001">
		    <source><name>Delo</name><hostname>www.delo.si</hostname><country>Slovenia</country><city>Ljubljana</city>
		      <latitude>46.05</latitude><longitude>14.51</longitude></source>
		    <feed><title>Delo - Novice</title><uri>http://www.delo.si/rss/</uri></feed>
		    <uri>http://www.delo.si/novice/1001</uri>
		    <publish-date>2026-12-01T08:00:00Z</publish-date>
		    <retrieved-date>2026-12-01T08:05:00Z</retrieved-date>
		    <lang>slv</lang>
		    <similar-articles-lang lang="eng"><a id="2001" sim="0.81"/><a id="2002" sim="0.97"/></similar-articles-lang>
		    <similar-articles-lang lang="deu"><a id="3001" sim="0.5"/></similar-articles-lang>
		    <location><latitude>46.24</latitude><longitude>15.27</longitude></location>
		    <img>http://www.delo.si/img/1001.jpg</img>
		    <title>Nov most</title>
		    <body-cleartext><p>Odprli so most.</p><p>Gradnja je trajala dve leti.</p></body-cleartext>
		  </article>
		  <article id="1002">
		    <source><hostname>www.example.com</hostname></source>
		    <retrieved-date>2026-12-01T09:00:00Z</retrieved-date>
		    <lang>eng</lang>
		    <body-cleartext><p>No title here.</p></body-cleartext>
		  </article>
		  <article id="1003">
		    <source><hostname>www.example.com</hostname></source>
		    <retrieved-date>2026-12-05T09:00:00Z</retrieved-date>
		    <lang>slv</lang>
		    <similar-articles-lang lang="eng"><a id="2003" sim="0.9"/></similar-articles-lang>
		    <title>Later</title>
		  </article>
		</article-set>""";

	/**
	 * JUnit gives each test its own fresh directory, so both tests can write feed.xml without
	 * clashing.
	 */
	@TempDir
	Path tmp;

	@Test
	void turnsArticlesIntoItems() throws Exception {
		File f = tmp.resolve("feed.xml").toFile();
		Files.write(f.toPath(), DOC.getBytes(StandardCharsets.UTF_8));
		// The map starts empty and load fills it, keyed first by article language and then by the
		// language of the similar articles.
		Map<String, Map<String, Double>> maxCCA = new HashMap<>();

		// The timestamp is 12:00 on the same day as article 1001's publish and retrieved dates.
		AIRSS rss = new NewsFeedDoc(true, maxCCA).load(f, "2026-12-01T12:00:00Z");

		// the untitled article is skipped, the rest is kept
		assertEquals(2, rss.getItems().size());
		AIRSSItem item = rss.getItems().get(0);
		assertEquals("Nov most", item.getTitle());
		// Only the first paragraph of body-cleartext becomes the description.
		assertEquals("Odprli so most.", item.getDescription());
		assertEquals("http://www.delo.si/novice/1001", item.getLink());
		assertEquals("Delo", item.getSource());
		assertEquals("www.delo.si", item.getSourceElement().getAttribute("url"));
		// getPoints("source") carries the source's city and coordinates, while the first point of
		// getPoints(null) carries the location element's longitude of 15.27.
		assertEquals("Ljubljana", item.getPoints("source").get(0).getAttribute("ijs:name"));
		assertEquals(14.51, item.getPoints("source").get(0).getLon());
		assertEquals(15.27, item.getPoints(null).get(0).getLon());
		AISimpleElement enc = item.getEnclosures().get(0);
		// The img URL becomes an enclosure tagged with the source's name and host.
		assertEquals("image/jpeg", enc.getAttribute("type"));
		assertEquals("Delo", enc.getAttribute("source"));
		assertEquals("www.delo.si", enc.getAttribute("sourceUrl"));
		// Article 1001 gives two English links and one German link, kept in document order.
		assertEquals(3, item.getXLinks().size());
		assertEquals("2001", item.getXLinks("eng").get(0).getAttribute("newsfeedid"));
		assertEquals("1001", item.getGuidElement().getAttribute("ijs:newsfeed"));
		SimpleDateFormat iso = AIUtils.getTimestampNewsFeedDateFormat();
		assertEquals(iso.parse("2026-12-01T08:00:00Z"), item.getPubDatePublisher().getTime());
		String day = AIUtils.getYMDHMDateFormat().format(iso.parse("2026-12-01T08:05:00Z"));
		// The guid begins with retrieved-date, not publish-date, formatted to the minute, followed
		// by the source name.
		assertTrue(item.getGuid().startsWith(day + "-Delo-"), item.getGuid());

		// best similarity per language pair, at or below the 0.95 cutoff
		assertEquals(0.9, maxCCA.get("slv").get("eng"));
		assertEquals(0.5, maxCCA.get("slv").get("deu"));
	}

	@Test
	void datesSourcesAndLinksFollowTheRules() throws Exception {
		File f = tmp.resolve("feed.xml").toFile();
		Files.write(f.toPath(), DOC.getBytes(StandardCharsets.UTF_8));
		// With false, article 1003 ends up with no cross links, even though its XML lists one
		// similar article.
		NewsFeedDoc doc = new NewsFeedDoc(false, null);
		AIRSS rss = doc.load(f, "2026-12-01T12:00:00Z");

		// a date past the file timestamp plus a day is set to the file timestamp
		AIRSSItem later = rss.getItems().get(1);
		SimpleDateFormat iso = AIUtils.getTimestampNewsFeedDateFormat();
		// The file timestamp plus a day is 12:00 on the 2nd, and the 5th is past that, so both
		// dates fall back to 12:00 on the 1st.
		assertEquals(iso.parse("2026-12-01T12:00:00Z"), later.getPubDate().getTime());
		assertEquals(later.getPubDate(), later.getPubDatePublisher());
		// no source name: the host name without www, as an id
		assertEquals("example-com", later.getSource());
		assertTrue(later.getXLinks().isEmpty());

		// the stream keeps the timestamp of the last file
		rss = doc.load(new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8)));
		assertEquals(2, rss.getItems().size());
		// An unclosed article-set yields null rather than an exception.
		assertNull(doc.load(new ByteArrayInputStream("<article-set>".getBytes(StandardCharsets.UTF_8))));
		// before any file, an article without retrieved-date is dated now
		rss = new NewsFeedDoc(false, null).load(new ByteArrayInputStream(
				"<article-set><article><title>T</title></article></article-set>".getBytes(StandardCharsets.UTF_8)));
		assertTrue(rss.getItems().get(0).getPubDate() != null);
	}
}
