/*
 * Represents one XML element as a name, optional text and a map of string attributes sorted by
 * key, and can write itself as XML. Typed getters and setters convert to and from the stored
 * strings and return a caller-given default when the attribute is absent. toXML writes the
 * attributes in key order with escaped values.
 */
package si.valvivel.ailab.util;

import java.io.IOException;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AISimpleElement {
	String name;
	String text;

	TreeMap<String, String> attributes = new TreeMap<String, String>();

	protected static final Logger logger = LogManager.getLogger(AISimpleElement.class
			.getName());

	public AISimpleElement(String sName) {
		name = sName;
	}

	/**
	 * Clones the attribute map, so later attribute changes on either element do not reach the
	 * other.
	 */
	@SuppressWarnings("unchecked")
	public AISimpleElement(AISimpleElement e) {
		this.name = e.name;
		this.text = e.text;
		this.attributes = (TreeMap<String, String>) e.attributes.clone();
	}

	public AISimpleElement(String sName, String sText) {
		name = sName;
		text = sText;
	}

	public String getName() {
		return name;
	}

	public void setText(String t) {
		text = t;
	}

	public String getText() {
		return text;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public String getAttribute(String name, String defaultValue) {
		String s = attributes.get(name);
		if (s == null)
			s = defaultValue;

		return s;
	}

	public int getAttribute(String name, int defaultValue) {
		String value = attributes.get(name);

		int iValue = defaultValue;

		if (value != null)
			iValue = AIUtils.parseInteger(value, defaultValue);

		return iValue;
	}

	public void setAttribute(String name, int value) {
		attributes.put(name, Integer.toString(value));
	}

	public long getAttribute(String name, long defaultValue) {
		String value = attributes.get(name);

		long iValue = defaultValue;

		if (value != null)
			iValue = AIUtils.parseLong(value, defaultValue);

		return iValue;
	}

	public void setAttribute(String name, long value) {
		attributes.put(name, Long.toString(value));
	}

	public double getAttribute(String name, double defaultValue) {
		String value = attributes.get(name);

		double dValue = defaultValue;

		if (value != null)
			dValue = AIUtils.parseDouble(value, defaultValue);

		return dValue;
	}

	public void setAttribute(String name, double value) {
		attributes.put(name, Double.toString(value));
	}

	public void setAttribute(String attrName, String value) {
		attributes.put(attrName, value);
	}

	/**
	 * Formats with the same AIUtils ISO timestamp format that the Calendar getter parses; c must
	 * be non-null.
	 */
	public void setAttribute(String name, Calendar c) {
		SimpleDateFormat iso = AIUtils.getTimestampISODateFormat();
		String s = iso.format(c.getTime());

		attributes.put(name, s);
	}

	public Calendar getAttribute(String name, Calendar defaultValue) {
		String s = attributes.get(name);
		SimpleDateFormat iso = AIUtils.getTimestampISODateFormat();

		Calendar c = null;

		// An absent value gives defaultValue. If the stored text does not parse, the error is
		// logged and defaultValue is returned.
		if (s == null)
			return defaultValue;
		try {
			c = Calendar.getInstance();
			c.clear();
			c.setTime(iso.parse(s));
		} catch (ParseException e) {
			logger.error("Error parsing date {}", s);
			c = defaultValue;
		}

		return c;
	}

	/**
	 * Only the exact strings "true" and "false" change the result; any other text gives
	 * defaultValue.
	 */
	public boolean getAttribute(String name, boolean defaultValue) {
		String value = attributes.get(name);

		boolean bVal = defaultValue;

		if (value != null) {
			if (value.equals("true"))
				bVal = true;
			else if (value.equals("false"))
				bVal = false;
		}

		return bVal;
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

	/**
	 * Attributes come out in sorted key order; null or empty text gives a self-closing tag, e.g.
	 * <guid isPermaLink="false"/>.
	 */
	public void toXML(Writer w) throws IOException {
		w.write("<" + name);

		Iterator<Map.Entry<String, String>> iter = attributes.entrySet()
				.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> e = iter.next();
			w.write(" " + e.getKey() + "=\"" + AIUtils.XMLEscape(e.getValue())
					+ "\"");
		}

		if (text != null && !text.equals("")) {
			w.write(">");
			w.write(AIUtils.XMLEscape(text));
			w.write("</" + name + ">");
		} else
			w.write("/>");
	}
}
