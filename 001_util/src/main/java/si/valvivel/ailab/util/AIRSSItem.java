package si.valvivel.ailab.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An RSS item with fixed fields, lists of repeated child elements and extra elements keyed by
 * name. toXML writes all of them in one fixed order.
 */
public class AIRSSItem {
	protected static final Logger logger = LogManager.getLogger(AIRSSItem.class
			.getName());

	/**
	 * Item attributes are written on the item tag in key order, because a TreeMap keeps its keys
	 * sorted.
	 */
	TreeMap<String, String> attributes = new TreeMap<String, String>();

	private String title;
	private String link;
	private String description;
	private Calendar pubDate; /* time when the item was published (in RFC822) */
	private Calendar pubDatePublisher; /*
										 * time when the item was published by
										 * the publisher (in ISO8601)
										 */
	private String language;

	private AISimpleElement guid = new AISimpleElement("guid");
	private AISimpleElement source = new AISimpleElement("source");
	private AISimpleElement sentiment = new AISimpleElement("ijs:sentiment");

	private ArrayList<AIPointElement> point = new ArrayList<AIPointElement>();
	private ArrayList<AISimpleElement> enclosure = new ArrayList<AISimpleElement>();
	private ArrayList<AISimpleElement> category = new ArrayList<AISimpleElement>();
	private ArrayList<AISimpleElement> entity = new ArrayList<AISimpleElement>();
	private ArrayList<AISimpleElement> searchPoint = new ArrayList<AISimpleElement>();
	private ArrayList<AISimpleElement> xLink = new ArrayList<AISimpleElement>();

	private String rankingInfo;
	private ArrayList<String> text = new ArrayList<String>();

	/**
	 * Creating an extra element with a name already in use replaces the earlier one. These
	 * elements are written last, in name order.
	 */
	TreeMap<String, AISimpleElement> elements = new TreeMap<String, AISimpleElement>();

	public AIRSSItem() {
		// Every new item starts with a guid that has isPermaLink="false".
		guid.setAttribute("isPermaLink", "false");
	}

	/**
	 * Attributes and text paragraphs are copied into this item's own collections. The Calendar
	 * objects are shared with the source, so changing one changes both items.
	 */
	public AIRSSItem(AIRSSItem item) {
		// copy attributes and other elements
		Iterator<Map.Entry<String, String>> iter = item.attributes.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> e = iter.next();
			setAttribute(e.getKey(), e.getValue());
		}

		title = item.title;
		link = item.link;
		description = item.description;
		pubDate = item.pubDate;
		pubDatePublisher = item.pubDatePublisher;
		language = item.language;
		rankingInfo = item.rankingInfo;

		text.addAll(item.text);

		boolean deep = false;

		// shallow copy: element objects and lists are shared with the source item
		if (!deep) {
			// With shared lists, adding a point or category to the copy also adds it to the
			// source. setGuid, setSource and setSentiment on either item change both.
			guid = item.guid;
			source = item.source;
			sentiment = item.sentiment;
			point = item.point;
			enclosure = item.enclosure;
			category = item.category;
			entity = item.entity;
			searchPoint = item.searchPoint;
			xLink = item.xLink;

			// The map belongs to this item, so createSimpleElement here leaves the source alone.
			// Editing an element already in the map affects both items.
			elements.putAll(item.elements);
		}
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public int getAttribute(String name, int defaultValue) {
		String value = attributes.get(name);

		int iValue = defaultValue;

		if (value != null)
			iValue = AIUtils.parseInteger(value, defaultValue);

		return iValue;
	}

	public long getAttribute(String name, long defaultValue) {
		String value = attributes.get(name);

		long iValue = defaultValue;

		if (value != null)
			iValue = AIUtils.parseLong(value, defaultValue);

		return iValue;
	}

	public boolean getAttribute(String name, boolean defaultValue) {
		String value = attributes.get(name);

		boolean bVal = defaultValue;

		// Only exact "true" or "false" is recognised. Any other value, such as "TRUE" or "1",
		// gives defaultValue.
		if (value != null) {
			if (value.equals("true"))
				bVal = true;
			else if (value.equals("false"))
				bVal = false;
		}

		return bVal;
	}

	public void setAttribute(String name, String value) {
		attributes.put(name, value);
	}

	public void setAttribute(String name, int value) {
		attributes.put(name, Integer.toString(value));
	}

	public void setAttribute(String name, long value) {
		attributes.put(name, Long.toString(value));
	}

	public void setAttribute(String name, double value) {
		attributes.put(name, Double.toString(value));
	}

	public void setAttribute(String name, boolean value) {
		String s = "false";
		if (value)
			s = "true";
		attributes.put(name, s);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String t) {
		title = t;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String l) {
		link = l;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String desc) {
		description = desc;
	}

	public Calendar getPubDate() {
		return pubDate;
	}

	public void setPubDate(Calendar cPubDate) {
		pubDate = cPubDate;
	}

	/**
	 * A string that does not parse sets pubDate to null rather than keeping the earlier date, and
	 * the error is logged.
	 */
	public void setPubDate(String s) {
		SimpleDateFormat rfc822 = AIUtils.getRFC022DateFormat();

		try {
			pubDate = Calendar.getInstance();
			pubDate.clear();
			pubDate.setTime(rfc822.parse(s));
		} catch (ParseException e) {
			logger.error("Error parsing pubDate {}", s);
			pubDate = null;
		}
	}

	public Calendar getPubDatePublisher() {
		return pubDatePublisher;
	}

	public void setPubDatePublisher(Calendar cPubDatePublisher) {
		pubDatePublisher = cPubDatePublisher;
	}

	/**
	 * A string that does not parse sets pubDatePublisher to null rather than keeping the earlier
	 * date.
	 */
	public void setPubDatePublisher(String s) {
		SimpleDateFormat iso = AIUtils.getTimestampISODateFormat();

		try {
			pubDatePublisher = Calendar.getInstance();
			pubDatePublisher.clear();
			pubDatePublisher.setTime(iso.parse(s));
		} catch (ParseException e) {
			logger.error("Error parsing pubDatePublisher {}", s);
			pubDatePublisher = null;
		}
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String lang) {
		language = lang;
	}

	public String getSentiment() {
		return sentiment.getText();
	}

	public AISimpleElement getSentimentElement() {
		return sentiment;
	}

	/**
	 * 0.0 is passed to parseDecimal as the fallback value.
	 */
	public double getSentimentAsDouble() {
		return AIUtils.parseDecimal(sentiment.getText(), 0.0);
	}

	/**
	 * Empty text counts as no sentiment. toXML writes the sentiment element only when this check
	 * or hasPolarity holds.
	 */
	public boolean hasSentiment() {
		return sentiment.getText() != null && !sentiment.getText().equals("");
	}

	public boolean hasPolarity() {
		return sentiment.getAttribute("polarity") != null
				&& !sentiment.getAttribute("polarity").equals("");
	}

	public void setSentiment(String _sentiment) {
		sentiment.setText(_sentiment);
	}

	public void setPolarity(String _polarity) {
		sentiment.setAttribute("polarity", _polarity);
	}

	public void setSentiment(String _sentiment, int _count) {
		sentiment.setText(_sentiment);
		sentiment.setAttribute("count", _count);
	}

	public String getGuid() {
		return guid.getText();
	}

	public AISimpleElement getGuidElement() {
		return guid;
	}

	public void setGuid(String sGuid) {
		guid.setText(sGuid);
	}

	/**
	 * title must not be null, because the StringBuilder constructor rejects null. A null desc or
	 * text is appended as "null".
	 */
	protected String createMD5Hash(String title, String desc, String text) {
		StringBuilder sbItem = new StringBuilder(title);
		sbItem.append(" ");
		sbItem.append(desc);
		sbItem.append(" ");
		sbItem.append(text);

		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] array = md5.digest(sbItem.toString().getBytes("UTF-8"));
			StringBuffer sb = new StringBuffer();

			for (int i = 0; i < array.length; i++) {
				// OR-ing with 0x100 always gives three hex digits, so substring(1, 3) keeps two
				// with the leading zero. For example, 0x0A becomes "10a" and then "0a".
				sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100)
						.substring(1, 3));
			}

			return sb.toString();
		} catch (UnsupportedEncodingException ex) {
		} catch (NoSuchAlgorithmException ex) {
		}

		// null is reached only when UTF-8 or MD5 is unavailable.
		return null;
	}

	/**
	 * pubDate must be set, or getTime fails. The result is the formatted date, "-", the source (or
	 * "null"), "-" and 32 hex digits. getFullText ends each paragraph with "\n\n", so the hash
	 * also depends on how the text is split into paragraphs.
	 */
	public String createGuid() {
		SimpleDateFormat df = AIUtils.getYMDHMDateFormat();

		String s = df.format((getPubDate().getTime())) + "-" + getSource()
				+ "-"
				+ createMD5Hash(getTitle(), getDescription(), getFullText());

		setGuid(s);

		return s;
	}

	public String getSource() {
		return source.getText();
	}

	public AISimpleElement getSourceElement() {
		return source;
	}

	public void setSource(String s) {
		source.setText(s);
	}

	/**
	 * A null argument keeps the current source element.
	 */
	public void setSourceElement(AISimpleElement se) {
		if (se != null)
			source = se;
	}

	/**
	 * An empty name or type is not stored. A null coord leaves the point without text.
	 */
	public AIPointElement addPoint(String name, String type, String coord) {
		AIPointElement p = createPoint();
		if (coord != null)
			p.setText(coord);

		if (name != null && !name.equals(""))
			p.setAttribute("ijs:name", name);

		if (type != null && !type.equals(""))
			p.setAttribute("ijs:type", type);

		return p;
	}

	public AIPointElement createPoint() {
		AIPointElement p = new AIPointElement();
		point.add(p);
		return p;
	}

	public ArrayList<AIPointElement> getPoints() {
		return point;
	}

	/**
	 * A null type selects only points without an ijs:type attribute. Otherwise ijs:type must match
	 * exactly.
	 */
	public ArrayList<AIPointElement> getPoints(String type) {
		String s;

		ArrayList<AIPointElement> ret = new ArrayList<AIPointElement>();

		for (AIPointElement p : point) {
			s = p.getAttribute("ijs:type");

			if (type == null && s == null)
				ret.add(p);
			else if (type != null && type.equals(s))
				ret.add(p);
		}

		return ret;
	}

	public AISimpleElement createCategory() {
		AISimpleElement se = new AISimpleElement("category");
		category.add(se);

		return se;
	}

	public ArrayList<AISimpleElement> getCategories() {
		return category;
	}

	public AISimpleElement getCategory(String sDomain, String sText) {
		for (AISimpleElement cat : category) {
			// Every category must have a domain attribute and text, or this throws
			// NullPointerException. Only the first match is returned.
			if (cat.getAttribute("domain").equals(sDomain)
					&& cat.getText().equals(sText))
				return cat;
		}

		return null;
	}

	public AISimpleElement getCategory(String sDomain) {
		for (AISimpleElement cat : category) {
			if (cat.getAttribute("domain").equals(sDomain))
				return cat;
		}

		return null;
	}

	public AISimpleElement createSearchPoint() {
		AISimpleElement se = new AISimpleElement("ijs:searchPoint");
		searchPoint.add(se);

		return se;
	}

	public ArrayList<AISimpleElement> getSearchPoints() {
		return searchPoint;
	}

	public AISimpleElement createXLink() {
		AISimpleElement se = new AISimpleElement("ijs:xlink");
		xLink.add(se);

		return se;
	}

	public ArrayList<AISimpleElement> getXLinks() {
		return xLink;
	}

	/**
	 * Only xlinks that have a lang attribute equal to sLang are returned. A null sLang matches
	 * none.
	 */
	public ArrayList<AISimpleElement> getXLinks(String sLang) {
		ArrayList<AISimpleElement> arr = new ArrayList<AISimpleElement>();

		String s;

		for (AISimpleElement se : xLink) {
			s = se.getAttribute("lang");

			if (s != null && s.equals(sLang))
				arr.add(se);
		}

		return arr;
	}

	public String getRankingInfo() {
		return rankingInfo;
	}

	public void setRankingInfo(String s) {
		rankingInfo = s;
	}

	public AISimpleElement createEnclosure() {
		AISimpleElement se = new AISimpleElement("enclosure");
		enclosure.add(se);

		return se;
	}

	public void addEnclosure(String url, String length, String type) {
		AISimpleElement e = createEnclosure();
		e.setAttribute("url", url);
		if (length != null)
			e.setAttribute("length", length);

		e.setAttribute("type", type);
	}

	/**
	 * A length of zero or less is left out of the element instead of being written.
	 */
	public void addEnclosure(String url, int length, String type) {
		if (length > 0)
			addEnclosure(url, Integer.toString(length), type);
		else
			addEnclosure(url, null, type);
	}

	/**
	 * Elements not named "enclosure" are logged and dropped.
	 */
	public void addEnclosure(AISimpleElement se) {
		if (!se.getName().equals("enclosure"))
			logger.error("Adding enclosure element with the name {}",
					se.getName());
		else
			enclosure.add(se);
	}

	public boolean hasEnclosures() {
		return enclosure.size() > 0;
	}

	public ArrayList<AISimpleElement> getEnclosures() {
		return enclosure;
	}

	public AISimpleElement createEntity() {
		AISimpleElement se = new AISimpleElement("ijs:entity");
		entity.add(se);

		return se;
	}

	/**
	 * Only ijs:entity elements are copied. Any other element returns null and adds nothing. The
	 * copy has its own attribute map.
	 */
	public AISimpleElement cloneEntity(AISimpleElement e) {
		AISimpleElement se = null;

		if (e.getName().equals("ijs:entity")) {
			se = new AISimpleElement(e);
			entity.add(se);
		}

		return se;
	}

	public ArrayList<AISimpleElement> getEntities() {
		return entity;
	}

	public ArrayList<String> getText() {
		return text;
	}

	/**
	 * Every paragraph, including the last, is followed by a blank line: ["a","b"] gives
	 * "a\n\nb\n\n", and no paragraphs gives "".
	 */
	public String getFullText() {
		StringBuilder sb = new StringBuilder();
		for (String s : text)
			sb.append(s + "\n\n");

		return sb.toString();
	}

	public void addTextParagraph(String s) {
		text.add(s);
	}

	public AISimpleElement createSimpleElement(String name) {
		AISimpleElement se = new AISimpleElement(name);
		elements.put(name, se);

		return se;
	}

	public AISimpleElement getSimpleElement(String name) {
		return elements.get(name);
	}

	private void toXML(Writer w, String element, String value,
			String elementsSet) throws IOException {
		// elementsSet is a whitelist of names, each wrapped in "|", e.g. "|title|link|". The first
		// and last names also need the outer pipes. A null set writes everything.
		if (value != null && (elementsSet == null || elementsSet.contains("|" + element + "|")))
			w.write("<" + element + ">" + AIUtils.XMLEscape(value) + "</"
					+ element + ">");
	}

	private void toXML(Writer w, AISimpleElement element, String elementsSet) throws IOException {
		if (elementsSet == null || elementsSet.contains("|" + element.getName() + "|")) {
			element.toXML(w);
		}
	}

	private void toXML(Writer w, ArrayList<AISimpleElement> elements,
			String elementName, String elementsSet) throws IOException {
		if (elementsSet == null || elementsSet.contains("|" + elementName + "|"))
			for (AISimpleElement se : elements)
				se.toXML(w);
	}

	private void toXMLPoint(Writer w, ArrayList<AIPointElement> elements,
			String elementName, String elementsSet) throws IOException {
		String typeFilterElement = "|" + elementName + "@"; // type is attribute of element (e.g. |georss:point@midpoint|)
		if (elementsSet == null || elementsSet.contains("|" + elementName + "|") || elementsSet.contains(typeFilterElement)) {
			String typeFilter = null;
			
			// element@type filters element by its type
			if (elementsSet != null && elementsSet.contains(typeFilterElement)) {
				// The filter value runs to the next "|": "|georss:point@city|" gives "city".
				int start = elementsSet.indexOf(typeFilterElement) + typeFilterElement.length();
				int end = elementsSet.indexOf("|", start);
				typeFilter = elementsSet.substring(start, end);
			}
			
			for (AISimpleElement se : elements) {
				boolean save = true;
				// typeFilter is not null only if we can apply filter
				if (typeFilter != null) {
					save = false;
					String type = se.getAttribute("ijs:type");
					if (type != null) {
						// A point is kept if its ijs:type is "city" or "midpoint:city". Points
						// without ijs:type are dropped whenever a filter is set, even if
						// "|georss:point|" is also listed.
						save = type.equals(typeFilter) || type.equals("midpoint:"+typeFilter);
					} 
				}
				if (save) se.toXML(w);
			}
		}
	}

	public void toXML(Writer w) throws IOException {
		toXML(w, null);
	}

	/**
	 * Children are written in a fixed order: title, link, description, pubDate, language, guid,
	 * source, sentiment, points, enclosures, categories, entities, search points, xlinks, ranking
	 * info, text, then extra elements.
	 */
	public void toXML(Writer w, String elementsSet) throws IOException {
		w.write("<item");

		Iterator<Map.Entry<String, String>> iter = attributes.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> e = iter.next();
			w.write(" " + e.getKey() + "=\"" + AIUtils.XMLEscape(e.getValue())
					+ "\"");
		}

		w.write(">");

		toXML(w, "title", title, elementsSet);
		toXML(w, "link", link, elementsSet);
		toXML(w, "description", description, elementsSet);

		// A single pubDate element is built. Its text is pubDate in RFC 822 format. ijs:received
		// holds the same instant in ISO format, and ijs:publisher comes from pubDatePublisher. If
		// only the publisher date is set, the element has no text and is written self-closed.
		if (pubDate != null || pubDatePublisher != null) {
			AISimpleElement pd = new AISimpleElement("pubDate");

			String s = "";
			SimpleDateFormat rfc822 = AIUtils.getRFC022DateFormat();
			SimpleDateFormat iso = AIUtils.getTimestampISODateFormat();

			if (pubDate != null) {
				s = rfc822.format(pubDate.getTime());
				pd.setText(s);

				s = iso.format(pubDate.getTime());
				pd.setAttribute("ijs:received", s);
			}

			if (pubDatePublisher != null) {
				s = iso.format(pubDatePublisher.getTime());
				pd.setAttribute("ijs:publisher", s);
			}

			toXML(w, pd, elementsSet);
		}

		toXML(w, "iso:language", language, elementsSet);
		toXML(w, guid, elementsSet);
		toXML(w, source, elementsSet);

		if (hasSentiment() || hasPolarity())
			toXML(w, sentiment, elementsSet);

		toXMLPoint(w, point, "georss:point", elementsSet);
		toXML(w, enclosure, "enclosure", elementsSet);
		toXML(w, category, "category", elementsSet);
		toXML(w, entity, "ijs:entity", elementsSet);
		toXML(w, searchPoint, "ijs:searchPoint", elementsSet);
		toXML(w, xLink, "ijs:xlink", elementsSet);
		toXML(w, "ijs:rankingInfo", rankingInfo, elementsSet);

		// A single paragraph is written as bare text, and several paragraphs as <p> elements. With
		// a whitelist, the <p> elements appear only if "|p|" is listed too.
		if (text.size() > 0 && (elementsSet == null || elementsSet.contains("|ijs:text|"))) {
			w.write("<ijs:text>");

			if (text.size() == 1)
				w.write(AIUtils.XMLEscape(text.get(0)));
			else {
				for (String s : text)
					toXML(w, "p", s, elementsSet);
			}

			w.write("</ijs:text>");
		}

		for (AISimpleElement se : elements.values())
			toXML(w, se, elementsSet);

		w.write("</item>");
	}

	/**
	 * Returns the first entity whose attribute equals value. A null value never matches.
	 */
	public AISimpleElement getEntity(String name, String value) {
		for (AISimpleElement e : getEntities()) {
			if (e.getAttribute(name) != null
					&& e.getAttribute(name).equals(value))
				return e;
		}

		return null;
	}
}
