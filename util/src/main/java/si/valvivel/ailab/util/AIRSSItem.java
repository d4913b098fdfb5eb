/*
 * Holds one feed item as plain fields, string attributes and lists of child elements, and writes
 * it back out as an <item> XML fragment. Callers fill it through setters and create... methods,
 * which add a new AISimpleElement or AIPointElement to the matching list and return it for further
 * editing. The list getters hand out the live lists, not copies. toXML walks the fields in a fixed
 * order, and a pipe-delimited set of element names can restrict what it writes. The copy
 * constructors either share the element containers with the source item or rebuild them through
 * the element copy constructors.
 */
package si.valvivel.ailab.util;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AIRSSItem {
	protected static final Logger logger = LogManager.getLogger(AIRSSItem.class.getName());

	// Attributes
	TreeMap<String, String> attributes = new TreeMap<String, String>();

	// Atomic elements
	private String title;
	private String link;
	private String description;
	private Calendar pubDate;
	private Calendar pubDatePublisher;
	private String language;

	/**
	 * Only the no-argument constructor sets isPermaLink to false here; the copy constructors
	 * replace this object with the source item's guid or a copy of it.
	 */
	private AISimpleElement guid = new AISimpleElement("guid");
	private AISimpleElement source = new AISimpleElement("source");
	/**
	 * The text holds the score and a polarity attribute can sit beside it; toXML writes it only
	 * when one of the two is non-empty.
	 */
	private AISimpleElement sentiment = new AISimpleElement("ijs:sentiment");

	// Multiple elements
	private ArrayList<AIPointElement> point = new ArrayList<AIPointElement>();
	private ArrayList<AISimpleElement> enclosure = new ArrayList<AISimpleElement>();
	private ArrayList<AISimpleElement> category = new ArrayList<AISimpleElement>();
	private ArrayList<AISimpleElement> entity = new ArrayList<AISimpleElement>();
	private ArrayList<AISimpleElement> searchPoint = new ArrayList<AISimpleElement>();
	private ArrayList<AISimpleElement> xLink = new ArrayList<AISimpleElement>();
	private String rankingInfo;

	// Text
	private ArrayList<String> text = new ArrayList<String>();

	// Non standard simple (single) elements
	TreeMap<String, AISimpleElement> elements = new TreeMap<String, AISimpleElement>();

	/**
	 * Gives the guid element isPermaLink="false", so a fresh item serializes its guid with that
	 * attribute.
	 */
	public AIRSSItem() {
		guid.setAttribute("isPermaLink", "false");
	}

	/**
	 * Shallow copy: the element lists and the guid, source and sentiment objects are shared with
	 * item, so edits to them show in both items.
	 */
	public AIRSSItem(AIRSSItem item) {
		copyFrom(item, false);
	}

	/**
	 * With deep set to true, this item gets its own copy of every element container and element.
	 */
	public AIRSSItem(AIRSSItem item, boolean deep) {
		copyFrom(item, deep);
	}

	/**
	 * Copies all values from another object to this one.
	 * 
	 * @param item         The object to copy from.
	 * @param deep         If TRUE then objects containers are cloned too. When FALSE then they are referenced.
	 */
	private void copyFrom(AIRSSItem item, boolean deep) {
		// Copy references to strings, so if we modify them it replaces the reference and keeps the original.
		Iterator<Map.Entry<String, String>> iter = item.attributes.entrySet().iterator();
		// Attributes are copied entry by entry into this item's own map in both modes, so a later
		// setAttribute on either item does not affect the other.
		while (iter.hasNext()) {
			Map.Entry<String, String> e = iter.next();
			setAttribute(e.getKey(), e.getValue());
		}

		title = item.title;
		link = item.link;
		description = item.description;
		pubDate = item.pubDate; // references to Calendar, should be OK to keep original reference
		pubDatePublisher = item.pubDatePublisher; // references to Calendar, should be OK to keep original reference
		language = item.language;

		rankingInfo = item.rankingInfo;

		// text gets its own list in both modes, so adding a paragraph to one item leaves the
		// other's paragraphs unchanged.
		text.addAll(item.text);

		// Each element is rebuilt through its copy constructor; AISimpleElement's copy clones its
		// attribute map, so attribute edits on the copy stay local.
		if (deep) {
			guid = new AISimpleElement(item.guid);
			source = new AISimpleElement(item.source);
			sentiment = new AISimpleElement(item.sentiment);

			deepCopyPoints(point, item.point);

			deepCopySimpleElementList(enclosure, item.enclosure);

			deepCopySimpleElementList(category, item.category);

			deepCopySimpleElementList(entity, item.entity);

			deepCopySimpleElementList(searchPoint, item.searchPoint);

			deepCopySimpleElementList(xLink, item.xLink);

			deepCopyElements(elements, item.elements);

			rankingInfo = item.rankingInfo;
		} else {
			// Shallow mode assigns the same objects, so for example setGuid on the copy also
			// changes the original's guid text.
			guid = item.guid;
			source = item.source;
			sentiment = item.sentiment;

			point = item.point;
			enclosure = item.enclosure;
			category = item.category;
			entity = item.entity;
			searchPoint = item.searchPoint;
			xLink = item.xLink;

			// elements gets a fresh map that holds the same AISimpleElement values, so adding or
			// replacing a name is local while editing an existing element is shared.
			elements.putAll(item.elements);

			rankingInfo = item.rankingInfo;
		}
	}

	/**
	 * Makes a deep copy of values from source array to destination array.
	 * 
	 * @param destination      New objects are added to this array.
	 * @param src              This is the source for cloning items.
	 */
	private void deepCopySimpleElementList(ArrayList<AISimpleElement> destination, ArrayList<AISimpleElement> src) {
		// Clearing first makes the destination match src even if it already held elements.
		destination.clear();
		for (AISimpleElement srcElement : src) {
			destination.add(new AISimpleElement(srcElement));
		}
	}

	/**
	 * Makes a deep copy of values from source array to destination array.
	 * 
	 * @param destination      New objects are added to this array.
	 * @param src              This is the source for cloning items.
	 */
	private void deepCopyPoints(ArrayList<AIPointElement> destination, ArrayList<AIPointElement> src) {
		destination.clear();
		for (AIPointElement srcElement : src) {
			destination.add(new AIPointElement(srcElement));
		}
	}

	/**
	 * Makes a deep copy of elements from source tree to destination tree.
	 * 
	 * @param destination      New objects are added to this tree.
	 * @param src              This is the source for cloning items.
	 */
	private void deepCopyElements(TreeMap<String, AISimpleElement> destination, TreeMap<String, AISimpleElement> src) {
		destination.clear();
		for (Map.Entry<String, AISimpleElement> srcEntry : src.entrySet()) {
			destination.put(srcEntry.getKey(), new AISimpleElement(srcEntry.getValue()));
		}
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * A missing attribute gives defaultValue; a present value goes to AIUtils.parseInteger with
	 * the same default.
	 */
	public int getAttribute(String name, int defaultValue) {
		String value = attributes.get(name);
		int iValue = defaultValue;

		if (value != null) iValue = AIUtils.parseInteger(value, defaultValue);

		return iValue;
	}

	public long getAttribute(String name, long defaultValue) {
		String value = attributes.get(name);
		long iValue = defaultValue;

		if (value != null) iValue = AIUtils.parseLong(value, defaultValue);

		return iValue;
	}

	public boolean getAttribute(String name, boolean defaultValue) {
		String value = attributes.get(name);
		boolean bVal = defaultValue;

		// Only the exact lowercase strings "true" and "false" are recognized; "TRUE" or "1" return
		// defaultValue.
		if (value != null) {
			if (value.equals("true")) bVal = true;
			else if (value.equals("false")) bVal = false;
			// else return the default value
		}

		return bVal;
	}

	/**
	 * Replaces any earlier value for name; the TreeMap keeps keys sorted, which fixes the
	 * attribute order that toXML writes.
	 */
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

	/**
	 * Stores lowercase "true" or "false", the only forms the boolean getAttribute reads back.
	 */
	public void setAttribute(String name, boolean value) {
		String s = "false";
		if (value) s = "true";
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
	 * Parses with the RFC 822 format from AIUtils; on a parse failure the error is logged and
	 * pubDate becomes null, which drops any earlier value.
	 */
	public void setPubDate(String s) {
		SimpleDateFormat rfc822 = AIUtils.getRFC822DateFormat();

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
	 * Uses the ISO timestamp format, the same one toXML writes as ijs:publisher; a failed parse
	 * logs and sets pubDatePublisher to null.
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
	 * Passes 0.0 as the default to AIUtils.parseDecimal.
	 */
	public double getSentimentAsDouble() {
		return AIUtils.parseDecimal(sentiment.getText(), 0.0);
	}

	/**
	 * Both null and "" count as no sentiment; toXML combines this check with hasPolarity.
	 */
	public boolean hasSentiment() {
		return sentiment.getText() != null && !sentiment.getText().equals("");
	}

	public boolean hasPolarity() {
		return sentiment.getAttribute("polarity") != null && !sentiment.getAttribute("polarity").equals("");
	}

	public void setSentiment(String _sentiment) {
		sentiment.setText(_sentiment);
	}

	public void setPolarity(String _polarity) {
		sentiment.setAttribute("polarity", _polarity);
	}

	/**
	 * The count is stored as a decimal string attribute on the sentiment element.
	 */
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
	 * Joins the parts with single spaces before hashing, e.g. ("A", "B", "C") hashes "A B C"; a
	 * null desc or text is appended as the word null, while a null title makes the StringBuilder
	 * constructor throw NullPointerException.
	 */
	protected String createMD5Hash(String title, String desc, String text) {
		StringBuilder sbItem = new StringBuilder(title);
		sbItem.append(" ");
		sbItem.append(desc);
		sbItem.append(" ");
		sbItem.append(text);

		return AIUtils.createMD5Hash(sbItem.toString());
	}

	public String createGuid() {
		SimpleDateFormat df = AIUtils.getYMDHMDateFormat();
		// Builds the formatted pubDate, "-", the source text, "-" and the MD5 of title,
		// description and full text; getPubDate() must be non-null, and the result also replaces
		// the guid text.
		String s = df.format(getPubDate().getTime()) + "-" + getSource() + "-" + createMD5Hash(getTitle(), getDescription(), getFullText());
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
	 * A null argument is ignored and the current source element kept; a non-null one is stored by
	 * reference, not copied.
	 */
	public void setSourceElement(AISimpleElement se) {
		if (se != null) source = se;
	}

	/**
	 * The point is registered before it is filled; a null coord leaves the text unset, and a null
	 * or empty name or type leaves that attribute unset.
	 */
	public AIPointElement addPoint(String name, String type, String coord) {
		AIPointElement p = createPoint();
		if (coord != null) p.setText(coord);
		if (name != null && !name.equals("")) p.setAttribute("ijs:name", name);
		if (type != null && !type.equals("")) p.setAttribute("ijs:type", type);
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
	 * A null type selects only points without ijs:type; a non-null type needs an exact match, so
	 * "city" does not match "midpoint:city" here, unlike the filter in toXMLPoint.
	 */
	public ArrayList<AIPointElement> getPoints(String type) {
		ArrayList<AIPointElement> ret = new ArrayList<AIPointElement>();
		String s;

		for (AIPointElement p : point) {
			s = p.getAttribute("ijs:type");

			if (type == null && s == null) {
				ret.add(p);
				continue;
			}
			if (type != null && type.equals(s)) ret.add(p);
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

	/**
	 * Returns the first category in insertion order whose domain and text both equal the
	 * arguments; null arguments never match, since categories with a null domain or text are
	 * skipped.
	 */
	public AISimpleElement getCategory(String sDomain, String sText) {
		for (AISimpleElement cat: category) {
			if (cat.getAttribute("domain") != null && cat.getAttribute("domain").equals(sDomain)
					&& cat.getText() != null && cat.getText().equals(sText)) return cat;
		}
		return null;
	}

	/**
	 * Returns the first found category with the given domain.
	 * 
	 * @param sDomain
	 * @return
	 */
	public AISimpleElement getCategory(String sDomain) {
		for (AISimpleElement cat : category) {
			if (cat.getAttribute("domain") != null && cat.getAttribute("domain").equals(sDomain)) return cat;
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
	 * A null sLang gives an empty list, because xlinks without lang are skipped and equals(null)
	 * is false.
	 */
	public ArrayList<AISimpleElement> getXLinks(String sLang) {
		ArrayList<AISimpleElement> arr = new ArrayList<AISimpleElement>();

		for (AISimpleElement se : xLink) {
			String s = se.getAttribute("lang");
			if (s != null && s.equals(sLang)) arr.add(se);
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

	/**
	 * url and type are set unconditionally; length and original-url are added only when non-null.
	 */
	private void addEnclosure(String url, String originalUrl, String length, String type) {
		AISimpleElement e = createEnclosure();
		e.setAttribute("url", url);
		if (length != null) e.setAttribute("length", length);
		e.setAttribute("type", type);
		if (originalUrl != null) e.setAttribute("original-url", originalUrl);
	}

	public void addEnclosure(String url, String length, String type) {
		addEnclosure(url, null, length, type);
	}

	/**
	 * A length of zero or less omits the length attribute, so a length of 0 leaves only url and
	 * type.
	 */
	public void addEnclosure(String url, int length, String type) {
		if (length > 0) addEnclosure(url, null, Integer.toString(length), type);
		else addEnclosure(url, null, null, type);
	}

	public void addEnclosure(String url, String originalUrl, int length, String type) {
		if (length > 0) addEnclosure(url, originalUrl, Integer.toString(length), type);
		else addEnclosure(url, originalUrl, null, type);
	}

	/**
	 * Only elements named enclosure are accepted; others are logged and dropped, and an accepted
	 * element is stored by reference.
	 */
	public void addEnclosure(AISimpleElement se) {
		if (!se.getName().equals("enclosure")) {
			logger.error("Adding enclosure element with the name {}", se.getName());
			return;
		}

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
	 * Adds a copy only when e is named ijs:entity; otherwise nothing is added and null is
	 * returned.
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
	 * Appends two newlines after every paragraph, the last one included, e.g. ["a","b"] gives
	 * "a\n\nb\n\n"; an empty list gives "".
	 */
	public String getFullText() {
		StringBuilder sb = new StringBuilder();
		for (String s: text) sb.append(s + "\n\n");
		return sb.toString();
	}

	public void addTextParagraph(String s) {
		text.add(s);
	}

	/**
	 * Keyed by name, so a second call with the same name replaces the earlier element; toXML
	 * writes these in name order after all standard elements.
	 */
	public AISimpleElement createSimpleElement(String name) {
		AISimpleElement se = new AISimpleElement(name);
		elements.put(name, se);
		return se;
	}

	public AISimpleElement getSimpleElement(String name) {
		return elements.get(name);
	}

	private void toXML(Writer w, String element, String value, String elementsSet) throws IOException {
		// When elementsSet is NULL, then all elements should be included in serialization, otherwise it contains a
		// sequence of element names separated or enclosed with '|' (pipe) character.
		if (value == null) {
			return;
		}
		// The name must sit between two pipes, so "|title|link|" selects title but "title|link"
		// does not; an empty string value writes an empty tag pair.
		if (elementsSet == null || elementsSet.contains("|" + element + "|")) {
			w.write("<" + element + ">" + AIUtils.XMLEscape(value) + "</" + element + ">");
		}
	}

	/**
	 * Delegates to the element's own toXML, so guid or source with unset text comes out
	 * self-closing.
	 */
	private void toXML(Writer w, AISimpleElement element, String elementsSet) throws IOException {
		if (elementsSet == null || elementsSet.contains("|" + element.getName() + "|")) {
			element.toXML(w);
		}
	}

	private void toXML(Writer w, ArrayList<AISimpleElement> elements, String elementName, String elementsSet)
			throws IOException {
		if (elementsSet == null || elementsSet.contains("|" + elementName + "|")) {
			for (AISimpleElement se : elements) se.toXML(w);
		}
	}

	private void toXMLPoint(Writer w, ArrayList<AIPointElement> elements, String elementName, String elementsSet)
			throws IOException {
		String typeFilterElement = "|" + elementName + "@";

		// An entry "|elementName@type|" restricts output to points of that type; only the first such entry is used.
		// Points whose type is prefixed with 'midpoint:' match as well.

		if (elementsSet == null || elementsSet.contains("|" + elementName + "|")
				|| elementsSet.contains(typeFilterElement)) {
			String typeFilter = null;
			if (elementsSet != null && elementsSet.contains(typeFilterElement)) {
				// For "|title|georss:point@city|", start lands just past "@" and end at the next
				// pipe, giving typeFilter "city"; with no closing pipe, the rest of the string is
				// used.
				int start = elementsSet.indexOf(typeFilterElement) + typeFilterElement.length();
				int end = elementsSet.indexOf("|", start);
				if (end < 0) end = elementsSet.length();
				typeFilter = elementsSet.substring(start, end);
			}

			for (AIPointElement se : elements) {
				boolean save = true;
				if (typeFilter != null) {
					// Under a type filter, points without ijs:type are never written.
					save = false;
					String type = se.getAttribute("ijs:type");
					if (type != null) {
						save = (type.equals(typeFilter) || type.equals("midpoint:" + typeFilter));
					}
				}

				if (save) {
					se.toXML(w);
				}
			}
		}
	}

	public void toXML(Writer w) throws IOException {
		toXML(w, null);
	}

	/**
	 * Writes the sorted attributes, then title, link, description, pubDate, language, guid,
	 * source, sentiment, points, enclosures, categories, entities, search points, xlinks, ranking
	 * info, text and the extra elements, always in that order.
	 */
	public void toXML(Writer w, String elementsSet) throws IOException {
		w.write("<item");
		Iterator<Map.Entry<String, String>> iter = attributes.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> e = iter.next();
			w.write(" " + e.getKey() + "=\"" + AIUtils.XMLEscape(e.getValue()) + "\"");
		}
		w.write(">");

		toXML(w, "title", title, elementsSet);
		toXML(w, "link", link, elementsSet);
		toXML(w, "description", description, elementsSet);

		// The text is pubDate in RFC 822 form, with its ISO form as ijs:received and
		// pubDatePublisher's ISO form as ijs:publisher; if only the publisher date exists, the
		// element comes out self-closing with just that attribute.
		if (pubDate != null || pubDatePublisher != null) {
			AISimpleElement pd = new AISimpleElement("pubDate");
			String s = "";
			SimpleDateFormat rfc822 = AIUtils.getRFC822DateFormat();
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
		// guid and source are written even when their text is unset, as self-closing tags.
		toXML(w, guid, elementsSet);
		toXML(w, source, elementsSet);

		if (hasSentiment() || hasPolarity()) toXML(w, sentiment, elementsSet);

		// Points can additionally be filtered by their type.
		toXMLPoint(w, point, "georss:point", elementsSet);
		toXML(w, enclosure, "enclosure", elementsSet);
		toXML(w, category, "category", elementsSet);
		toXML(w, entity, "ijs:entity", elementsSet);
		toXML(w, searchPoint, "ijs:searchPoint", elementsSet);
		toXML(w, xLink, "ijs:xlink", elementsSet);
		toXML(w, "ijs:rankingInfo", rankingInfo, elementsSet);

		// A single paragraph is written as bare escaped text; several are each wrapped in p, and
		// with a non-null elementsSet each p is written only if "|p|" is also listed.
		if (text.size() > 0 && (elementsSet == null || elementsSet.contains("|ijs:text|"))) {
			w.write("<ijs:text>");
			if (text.size() == 1) w.write(AIUtils.XMLEscape(text.get(0)));
			else for (String s : text) toXML(w, "p", s, elementsSet);
			w.write("</ijs:text>");
		}

		for (AISimpleElement se : elements.values()) toXML(w, se, elementsSet);

		w.write("</item>");
	}

	/**
	 * Returns the first entity whose attribute name equals value; a null value never matches.
	 */
	public AISimpleElement getEntity(String name, String value) {
		for (AISimpleElement e : getEntities()) {
			if (e.getAttribute(name) != null && e.getAttribute(name).equals(value)) return e;
		}
		return null;
	}
}
