package si.valvivel.ailab.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class AIUtilsTest {

	@Test
	void formatsDatesEscapesAndSavesXML(@TempDir Path tmp) throws Exception {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(2026, Calendar.DECEMBER, 1, 8, 5, 3);
		var rfc = AIUtils.getRFC822DateFormat();
		rfc.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals("Tue, 1 Dec 2026 08:05 UTC", rfc.format(c.getTime()));
		var iso = AIUtils.getTimestampISODateFormat();
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals("2026-12-01T08:05:03Z", iso.format(c.getTime()));
		assertEquals(c.getTime(), AIUtils.getTimestampNewsFeedDateFormat().parse("2026-12-01T09:05:03+01"));

		assertEquals("a&lt;b&gt;&amp;&quot;c&#128512;", AIUtils.XMLEscape("a<b>&\"c\u0001\uD83D\uDE00"));
		assertEquals("", AIUtils.XMLEscape(null));

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		doc.appendChild(doc.createElement("root")).setTextContent("Črna & Gora");
		File f = tmp.resolve("doc.xml").toFile();
		AIUtils.save(doc, f);
		assertEquals("Črna & Gora", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement().getTextContent());
		assertTrue(AIUtils.getStringFromDoc(doc).contains("<root>Črna &amp; Gora</root>"));
	}

	@Test
	void parsesNumbersCodesAndIds() {
		assertEquals("slv", AIUtils.getISO3("sl"));
		assertNull(AIUtils.getISO3("xx"));

		assertEquals(1.5, AIUtils.parseDecimal("1.5abc", 0));
		assertEquals(7.0, AIUtils.parseDecimal("x", 7));
		assertEquals("3.1", AIUtils.formatDecimal(3.14159));
		assertEquals("3,1416", AIUtils.getDecimalFormatter4().format(3.14159));
		assertEquals(9, AIUtils.parseInteger(" 5", 9));
		assertEquals(5L, AIUtils.parseLong("5", 9L));
		assertFalse(AIUtils.parseBoolean("TRUE", false));
		assertTrue(AIUtils.isIntegerInRange("5", 1, 5));
		assertFalse(AIUtils.isInteger("99999999999"));

		assertEquals("Crna-Gora-", AIUtils.flattenToID("Črna Gora!"));
		assertEquals("b", AIUtils.getDelimitedSubsring("a,b,c", 1));
		assertEquals("c", AIUtils.getDelimitedSubsring("a,b,c", 2));
		assertEquals("", AIUtils.getDelimitedSubsring("a,b,c", 3));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", AIUtils.createMD5Hash("abc"));
	}

	@Test
	void computesGeoDistancesMidpointsAndVectors() {
		assertEquals(111.19, AIUtils.getGeoDistance(0, 0, 0, 1), 0.01);
		assertEquals(0.0, AIUtils.getGeoDistance(46.05, 14.51, 46.05, 14.51));

		AIUtils.GeoCoord mid = AIUtils.calcGeoMidpoint(new ArrayList<>(List.of(
				new AIUtils.GeoCoord(0, 0, 1), new AIUtils.GeoCoord(0, 90, 1))));
		assertEquals(0, mid.lat, 1e-9);
		assertEquals(45, mid.lon, 1e-9);
		assertEquals(2, mid.size);

		ArrayList<Double> v = new ArrayList<>(Arrays.asList(3.0, 4.0));
		assertEquals(25.0, LinearAlgebra.norm2(v));
		LinearAlgebra.normalize(v);
		assertEquals(0.6, v.get(0), 1e-12);
		assertEquals(0.8, v.get(1), 1e-12);
		ArrayList<Double> zero = new ArrayList<>(Arrays.asList(0.0, 0.0));
		LinearAlgebra.normalize(zero);
		assertEquals(Arrays.asList(0.0, 0.0), zero);
	}
}
