/*
 * Tests the cluster statistics writers against a two-cluster RSS fixture, reading each result back
 * as a DOM and checking named attributes. AIClustersStats writes one snapshot file, and the test
 * checks counts, weighted sentiment, language links, category and entity tallies and rounded
 * points. AIClustersStatsLongTerm is saved and then reloaded from the same file, which shows that
 * its totals carry over between instances. A third test seeds a domain that is already at its cap
 * of 5000 clusters, then checks that adding a cluster ages and prunes the stored categories.
 */
package si.valvivel.ailab.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class AIClustersStatsTest {
	/**
	 * c1 has 4 items, sentiment 0.5 over 2, source points, a search point and two eng xlinks. c2
	 * has 2 items, sentiment -1.0 over 1, one eng and one deu xlink, no points and no window
	 * count. Both clusters carry Top/Sports.
	 */
	static final String CLUSTERS = """
		<rss xmlns:ijs="http://ailab.valvivel.si/" xmlns:georss="http://www.georss.org/georss"><channel>
		<item><title>c1</title><guid>c1</guid>
		  <ijs:sentiment count="2">0.5</ijs:sentiment>
		  <georss:point ijs:type="midpoint:source">46 14</georss:point>
		  <georss:point ijs:type="source">46.06 14.52</georss:point>
		  <category domain="dn:topic" id="Top/Sports">Sports</category>
		  <category domain="dn:topic" id="Games/Chess">Chess</category>
		  <ijs:entity displayName="Janez Novak" type="entity" class="person" count="3" topSentence="2"/>
		  <ijs:searchPoint x="0.5" y="0.5" size="2">match</ijs:searchPoint>
		  <ijs:xlink lang="eng"/><ijs:xlink lang="eng"/>
		  <ijs:story count="4" windowCount="3" start="2026-12-01T08:00:00+0000" update="2026-12-01T10:00:00+0000"/>
		</item>
		<item><title>c2</title><guid>c2</guid>
		  <ijs:sentiment count="1">-1.0</ijs:sentiment>
		  <category domain="dn:topic" id="Top/Sports">Sports</category>
		  <ijs:entity displayName="Janez Novak" type="entity" class="person" count="1" topSentence="0"/>
		  <ijs:xlink lang="eng"/><ijs:xlink lang="deu"/>
		  <ijs:story count="2" start="2026-11-30T08:00:00+0000" update="2026-12-01T09:00:00+0000"/>
		</item>
		</channel></rss>""";

	/**
	 * JUnit gives each test a fresh temporary directory and deletes it afterwards.
	 */
	@TempDir
	Path tmp;

	/**
	 * The factory is not namespace-aware, so getElementsByTagName matches the full prefixed name,
	 * as in georss:point.
	 */
	static Document parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	/**
	 * item(0) is null when the tag is absent, so this returns null rather than throwing.
	 */
	static Element first(Document doc, String tag) {
		return (Element) doc.getElementsByTagName(tag).item(0);
	}

	/**
	 * getAttribute gives an empty string for a missing attribute, so elements without attr never
	 * match a non-empty value; the first match in document order wins, else null.
	 */
	static Element find(Document doc, String tag, String attr, String value) {
		NodeList nl = doc.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			if (((Element) nl.item(i)).getAttribute(attr).equals(value)) return (Element) nl.item(i);
		}
		return null;
	}

	@Test
	void writesClusterStatistics() throws Exception {
		File f = tmp.resolve("stats.xml").toFile();
		assertTrue(new AIClustersStats(new AIRSS(CLUSTERS)).write(f));
		Document doc = parse(Files.readAllBytes(f.toPath()));

		Element info = first(doc, "info");
		assertEquals("2", info.getAttribute("clusters"));
		// Only c1 carries a windowCount, so one cluster counts as in the window.
		assertEquals("1", info.getAttribute("clustersInWindow"));
		// Story counts 4 + 2.
		assertEquals("6", info.getAttribute("items"));
		assertEquals("2", info.getAttribute("clustersWithSentiment"));
		// Only c1 has georss points, and only c1 has a search point.
		assertEquals("1", info.getAttribute("clustersWithSourceLocations"));
		assertEquals("1", info.getAttribute("clustersWithKeywords"));
		assertEquals("1", info.getAttribute("totalclustersWithAllDimensions"));
		// start is c2's earlier story start and update is c1's later update, compared as instants.
		assertInstant("2026-11-30T08:00:00+0000", info.getAttribute("start"));
		assertInstant("2026-12-01T10:00:00+0000", info.getAttribute("update"));

		// sentiment weighted by items: (0.5 * 2 - 1.0) / 3
		assertEquals("0.0", find(doc, "sentiment", "type", "average").getTextContent());
		// c2 at -1.0 is the minimum and c1 at 0.5 is the maximum.
		assertEquals("c2", find(doc, "sentiment", "type", "min").getAttribute("clusterId"));
		assertEquals("c1", find(doc, "sentiment", "type", "max").getAttribute("clusterId"));

		Element eng = find(doc, "xlink", "lang", "eng");
		// Two eng xlinks in c1 plus one in c2 give 3 links over 2 clusters; the deu link is
		// tallied apart.
		assertEquals("2", eng.getAttribute("clusters"));
		assertEquals("3", eng.getAttribute("links"));

		// Games categories are not counted
		assertEquals("2", find(doc, "categories", "domain", "dn:topic").getAttribute("clusters"));
		assertEquals("2", find(doc, "category", "id", "Top/Sports").getAttribute("clusters"));
		assertEquals(null, find(doc, "category", "id", "Games/Chess"));

		Element entity = find(doc, "entity", "displayName", "Janez Novak");
		// Mention counts 3 + 1; topSentence 0 matches c2's value, where c1 had 2.
		assertEquals("4", entity.getAttribute("count"));
		assertEquals("2", entity.getAttribute("clusters"));
		assertEquals("0", entity.getAttribute("topSentence"));

		Element point = (Element) find(doc, "points", "type", "source").getElementsByTagName("georss:point").item(0);
		// The source point 46.06 14.52 is written rounded to one decimal.
		assertEquals("46.1 14.5", point.getTextContent());
	}

	@Test
	void keepsLongTermStatistics() throws Exception {
		File f = tmp.resolve("longterm.xml").toFile();
		AIRSS clusters = new AIRSS(CLUSTERS);

		// The file does not exist yet, and the constructor accepts that.
		AIClustersStatsLongTerm lt = new AIClustersStatsLongTerm(f);
		lt.addCluster(clusters.getItems().get(0));
		lt.addCluster(clusters.getItems().get(1));
		assertTrue(lt.save(f));

		// Reloading brings back the saved totals for c1 and c2; adding c2 again gives 3 clusters
		// and 6 + 2 = 8 items, and every one of them has Top/Sports.
		lt = new AIClustersStatsLongTerm(f);
		lt.addCluster(clusters.getItems().get(1));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		lt.write(os);
		Document doc = parse(os.toByteArray());

		Element info = first(doc, "info");
		assertEquals("3", info.getAttribute("clusters"));
		assertEquals("8", info.getAttribute("items"));
		assertEquals("3", info.getAttribute("clustersWithCategory"));
		assertInstant("2026-11-30T08:00:00+0000", info.getAttribute("start"));
		assertEquals("3", find(doc, "categories", "domain", "dn:topic").getAttribute("clusters"));
		assertEquals("3", find(doc, "category", "id", "Top/Sports").getAttribute("clusters"));
		assertEquals(null, find(doc, "category", "id", "Games/Chess"));
		assertEquals("3", first(doc, "entities").getAttribute("clusters"));
		// Long-term entities are keyed as "entity:" plus the display name.
		assertEquals("3", find(doc, "entity", "id", "entity:Janez Novak").getAttribute("clusters"));
	}

	@Test
	void agesAndPrunesOnceTheDomainIsFull() throws Exception {
		File f = tmp.resolve("full.xml").toFile();
		// The domain already holds 5000 clusters, and each category carries a fractional correct
		// value that adding a cluster advances.
		Files.write(f.toPath(), ("<stats><info clusters=\"5000\"/><categories domain=\"dn:topic\" clusters=\"5000\">"
				+ "<category domain=\"dn:topic\" id=\"Top/Old\" clusters=\"3\" correct=\"0.9995\">Old</category>"
				+ "<category domain=\"dn:topic\" id=\"Top/Big\" clusters=\"2500\" correct=\"0.9\">Big</category>"
				+ "</categories></stats>").getBytes(StandardCharsets.UTF_8));
		AIClustersStatsLongTerm lt = new AIClustersStatsLongTerm(f);
		lt.addCluster(new AIRSS(CLUSTERS).getItems().get(1));
		StringWriter w = new StringWriter();
		lt.write(w);
		Document doc = parse(w.toString().getBytes(StandardCharsets.UTF_8));

		// The domain total stays at 5000 after one more cluster is added.
		assertEquals("5000", find(doc, "categories", "domain", "dn:topic").getAttribute("clusters"));
		// 3 + 3/5000 passes 1: the count drops to 2 and the entry goes
		assertEquals(null, find(doc, "category", "id", "Top/Old"));
		// 0.9 + 0.5 passes 1: the count drops by one
		assertEquals("2499", find(doc, "category", "id", "Top/Big").getAttribute("clusters"));
		// Top/Sports from c2 enters the full domain with a count of 1.
		assertEquals("1", find(doc, "category", "id", "Top/Sports").getAttribute("clusters"));

		// load on a missing file reports false instead of throwing.
		assertFalse(new AIClustersStatsLongTerm(tmp.resolve("none.xml").toFile()).load(tmp.resolve("none.xml").toFile()));
	}

	/** Compares ISO timestamps as instants, whatever the default time zone. */
	static void assertInstant(String expected, String actual) throws Exception {
		assertNotNull(actual);
		assertEquals(AIUtils.getTimestampISODateFormat().parse(expected), AIUtils.getTimestampISODateFormat().parse(actual));
	}
}
