/*
 * Tests the copy constructors of AIRSSItem and its guid creation. The single-argument copy shares
 * the entity list and the guid with its source but not the text paragraphs. The deep copy shares
 * none of the entities, points, simple elements or guid, yet keeps the same pubDate Calendar
 * object.
 */
package si.valvivel.ailab.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class AIRSSItemTest {

	private static AIRSSItem item() {
		AIRSSItem item = new AIRSSItem();
		item.setTitle("T");
		item.setDescription("D");
		item.addTextParagraph("P");
		item.setSource("src");
		item.setGuid("g");
		item.createEntity().setAttribute("displayName", "Celje");
		item.addPoint("Celje", "source", "46.24 15.27");
		// The story count of 2 is used later to detect whether a deep copy is independent.
		item.createSimpleElement("ijs:story").setAttribute("count", 2);
		Calendar c = Calendar.getInstance();
		// clear zeroes seconds and milliseconds, so the date part of the guid stays fixed.
		c.clear();
		c.set(2026, Calendar.DECEMBER, 1, 8, 5);
		item.setPubDate(c);
		return item;
	}

	@Test
	void copiesShallowOrDeepAndCreatesGuid() {
		AIRSSItem item = item();

		AIRSSItem shallow = new AIRSSItem(item);
		shallow.createEntity();
		shallow.setGuid("shallow");
		// The entity created on the copy shows up in the source: the list is shared.
		assertEquals(2, item.getEntities().size());
		assertEquals("shallow", item.getGuid());
		shallow.addTextParagraph("only in the copy");
		// The paragraph added to the copy does not show up in the source.
		assertEquals(1, item.getText().size());

		AIRSSItem deep = new AIRSSItem(item, true);
		deep.createEntity();
		deep.getPoints().get(0).setLatLon(0, 0);
		deep.getSimpleElement("ijs:story").setAttribute("count", 9);
		deep.setGuid("deep");
		assertEquals(2, item.getEntities().size());
		assertEquals(46.24, item.getPoints().get(0).getLat());
		assertEquals(2, item.getSimpleElement("ijs:story").getAttribute("count", 0));
		assertEquals("shallow", item.getGuid());
		assertEquals("T", deep.getTitle());
		// Even the deep copy refers to the same Calendar instance.
		assertSame(item.getPubDate(), deep.getPubDate());

		// date-source-MD5 of "title description text"
		assertEquals("20261201T0805-src-13cb0aded3ce738537766608b3e8bfce", item.createGuid());
		// createGuid also stores its result as the item's guid.
		assertEquals(item.createGuid(), item.getGuid());
	}
}
