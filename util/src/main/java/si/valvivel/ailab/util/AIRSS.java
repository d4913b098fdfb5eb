package si.valvivel.ailab.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An RSS object and functionality related to it.
 */
public class AIRSS extends DefaultHandler {
	final static protected Logger logger = LogManager.getLogger(AIRSS.class.getName());
	
	/**
	 * Each set starts and ends with '|', so every element name is enclosed by delimiters.
	 */
	public class RSSElements {
		/** All search point fields plus score */ 
		public static final String SEARCH_POINT = "|title|link|source|georss:point|iso:language|ijs:text|p|";

		/** Everything needed for summarizer */
		public static final String SUMMARIZER = "|title|guid|";
		
		/** Elements required for writing enclosures */
		public static final String ENCLOSURES = "|guid|enclosure|";

		/** Elements for client, article list format */
		public static final String CLIENT_ARTICLES = "|title|link|description|pubDate|iso:language|guid|source|ijs:sentiment|georss:point|enclosure|category|ijs:entity|";
		
		/** Elements for client, cluster list format */
		public static final String CLIENT_CLUSTERS_LIST = "|title|link|description|pubDate|iso:language|guid|source|ijs:sentiment|enclosure|category|ijs:xlink|ijs:story|";
		
		/** Elements for client, cluster related */
		public static final String CLIENT_CLUSTERS_LIST_RELATED = "|title|link|pubDate|iso:language|guid|source|georss:point@source|ijs:sentiment|enclosure|ijs:xlink|ijs:story|";

		/** Elements for clusters index */
		public static final String CLUSTERS_INDEX = "|iso:language|guid|category|georss:point|";
	}

	private String title = "";
	private String link = "";
	private String description = "";
	private Calendar pubDate;
	private String language;

	// channel attributes
	TreeMap<String, String> channelAttributes = new TreeMap<String, String>();
	
	private ArrayList<AIRSSItem> items = new ArrayList<AIRSSItem>();	

	private StringBuilder elementText;

	private AIRSSItem currentItem;
	private AISimpleElement currentSE;

	// required for parsing
	private int parsingState;
	private static int PARSE_OTHER = 0;
	private static int PARSE_ITEM = 1;
	private static int PARSE_ITEM_TEXT = 2;

	/**
	 * One factory is shared by every instance, so parser creation below locks on it, because a
	 * SAXParserFactory is not guaranteed to be thread-safe. Each parse still gets its own parser.
	 */
	private static final SAXParserFactory saxParserFactory = createParserFactory();

	/** Create a parser factory that does not resolve external entities or DTDs. */
	private static SAXParserFactory createParserFactory() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException | SAXException e) {
			logger.warn("Could not disable external entities in SAX parser factory", e);
		}
		return factory;
	}

	public AIRSS() {
	}

	public AIRSS(File f) {
		load(f);
	}

	public AIRSS(String s) {
		parseString(s);
	}

	public AIRSS(InputStream inputStream) {
		load(inputStream);
	}
	
	/** Return channel valued from attribute using name.
	 * @param name Attribute name
	 * @return	attribute value or null if attribute does not exist
	 */
	public String getChannelAttribute(String name) {
		return channelAttributes.get(name);
	}

	/** Return Integer attribute value. 
	 * @param name Attribute name
	 * @param defaultValue Default value if attribute does not exist.
	 * @return	attribute value or default value
	 */
	public int getChannelAttribute(String name, int defaultValue) {
		String value = channelAttributes.get(name);
		int iValue = defaultValue;
		if (value != null) {
			// A value that parseInteger cannot read also falls back to the default value.
			iValue = AIUtils.parseInteger(value, defaultValue);
		}
		return iValue;
	}

	/** Return boolean attribute value. 
	 * @param name Attribute name
	 * @param defaultValue Default value if attribute does not exist.
	 * @return	attribute value or default value
	 */
	public boolean getChannelAttribute(String name, boolean defaultValue) {
		String value = channelAttributes.get(name);
		boolean bVal = defaultValue;
		if (value != null) {
			// Only the exact lowercase strings count. Values such as "TRUE" or "1" yield the
			// default value.
			if (value.equals("true")) {
				bVal = true;
			} else if (value.equals("false")) {
				bVal = false;
			}
		}
		return bVal;
	}

	
	/**
	 * Set channel attribute.
	 * @param name	Attribute name
	 * @param value Attribute value
	 */
	public void setChannelAttribute(String name, int value) {
		channelAttributes.put(name, Integer.toString(value));
	}

	/**
	 * Set channel attribute.
	 * @param name	Attribute name
	 * @param value Attribute value
	 */
	public void setChannelAttribute(String name, String value) {
		channelAttributes.put(name, value);
	}

	/**
	 * Set channel attribute.
	 * @param name	Attribute name
	 * @param value Attribute value
	 */
	public void setChannelAttribute(String name, boolean value) {
		String s = "false";
		if(value) {
			s = "true";
		}
		channelAttributes.put(name, s);
	}

	/** Remove channel attribute.
	 * @param name	Attribute name
	 */
	public void removeChannelAttribute(String name) {
		channelAttributes.remove(name);
	}

	
	public boolean parseString(String s) {

		// Only items are reset. The title, link, description, pubDate, language and channel
		// attributes keep values from earlier loads unless the new document supplies them.
		items.clear();		
		
		boolean bRes = false;		
		try {
			// Null or empty input logs an error and returns false without parsing.
			if (s == null || s.equals("")) {
				logger.error("Attempting to parse empty string.");
			} else {
				SAXParser parser;
				synchronized (saxParserFactory) {
					parser = saxParserFactory.newSAXParser();
				}
				parser.parse(new InputSource(new StringReader(s)), this);
				bRes = true;
			}
		} catch (ParserConfigurationException pce) {
			logger.error("Parser confing error.", pce);
		} catch (SAXException se) {
			logger.error("SAX error", se);
		} catch (IOException ioe) {
			logger.error("IO error", ioe);
		}
		
		// Drops items that were added before the failure, so a false result always leaves the list
		// empty.
		if(!bRes) {
			items.clear();
		}
		return (bRes);
	}
	
	public boolean load(InputStream is) {

		items.clear();		
		
		boolean bRes = false;
		try {
			if (is == null) {
				logger.error("Attempting to parse null input stream.");
			} else {
				SAXParser parser;
				synchronized (saxParserFactory) {
					parser = saxParserFactory.newSAXParser();
				}
				parser.parse(is, this);
				bRes = true;
			}
		} catch (ParserConfigurationException pce) {
			logger.error("Parser confing error.", pce);
		} catch (SAXException se) {
			logger.error("SAX error", se);
		} catch (IOException ioe) {
			logger.error("IO error", ioe);
		}
		
		if(!bRes) {
			items.clear();
		}
		return (bRes);
	}
	
	public boolean load(File f) {
		items.clear();		
		
		boolean bRes = false;
		try {
			if (!f.exists() && !f.isFile()) {
				logger.warn("File does not exist: {}", f.getAbsolutePath());
			} else {
				SAXParser parser;
				synchronized (saxParserFactory) {
					parser = saxParserFactory.newSAXParser();
				}
				parser.parse(f, this);
				bRes = true;
			}
		} catch (ParserConfigurationException pce) {
			logger.error("Parser confing error when reading file {}", f.getAbsoluteFile(), pce);
		} catch (SAXException se) {
			logger.error("SAX error reading file {}", f.getAbsoluteFile(), se);
		} catch (IOException ioe) {
			logger.error("IO error reading file {}", f.getAbsoluteFile(), ioe);
		}
		
		if(!bRes) {
			items.clear();
		}
		return bRes;
	}


	/** Get all the RSS items.
	 * 
	 * @return Array list with RSS items.
	 */
	public ArrayList<AIRSSItem> getItems() {
		// The returned list is the live one, so changes to it affect what is written.
		return items;
	}
	
	/** Add RSS item.
	 * 
	 * @param item	New RSS item.
	 */
	public void addItem(AIRSSItem item) {
		items.add(item);
	}
	
	/** Get the index of the item with the given guid.
	 * @param guid	Item guid
	 * @return	item index or -1 if no item has this guid
	 */
	public int getItemIndex(String guid) {
		for(int i = 0; i < items.size(); i++) {
			// Every item must have a non-null guid here. A null argument matches nothing and
			// returns -1.
			if(items.get(i).getGuid().equals(guid)) {
				return i;
			}
		}
		return -1;
	}


	@Override
	public void startDocument() throws SAXException {
		elementText = new StringBuilder(16384);
		parsingState = PARSE_OTHER;
	}

	@Override
	public void endDocument() throws SAXException {
		elementText = null;
		currentItem = null;
		currentSE = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		String element = qName;

		// Item parsing is flat: one level of item children is tracked, and an item is added to the
		// list at its start tag. A parse that fails halfway therefore leaves partial items, which
		// the load methods discard.
		if (parsingState == PARSE_OTHER) {
			if (element.equals("item")) {
				currentItem = new AIRSSItem();
				items.add(currentItem);

				for (int i = 0; i < attributes.getLength(); i++) {
					currentItem.setAttribute(attributes.getQName(i), attributes.getValue(i));
				}
				parsingState = PARSE_ITEM;

			} else if(element.equals("channel")) {
				// read attributes
				for (int i = 0; i < attributes.getLength(); i++) {
					// Document attributes replace any same-named attributes set earlier.
					setChannelAttribute(attributes.getQName(i), attributes.getValue(i));				
				}
			}
		} else if (parsingState == PARSE_ITEM) {
			
			// create new simple element
			switch (element) {
			case "ijs:text":
				parsingState = PARSE_ITEM_TEXT;
				break;
			case "title":
			case "link":
			case "description":
			case "iso:language":
			case "ijs:rankingInfo":
				break;
			case "pubDate":
				// An empty publisher attribute is ignored, just like a missing one.
				String s = attributes.getValue("ijs:publisher");
				if(s != null && !s.equals("")) {
					currentItem.setPubDatePublisher(s);
				}
				break;
			case "guid":
				AISimpleElement guid = currentItem.getGuidElement();
				for (int i = 0; i < attributes.getLength(); i++) {
					guid.setAttribute(attributes.getQName(i), attributes.getValue(i));
				}
				break;
			case "source":
				AISimpleElement source = currentItem.getSourceElement();
				for (int i = 0; i < attributes.getLength(); i++) {
					source.setAttribute(attributes.getQName(i), attributes.getValue(i));
				}
				break;
			case "ijs:sentiment":
				currentSE = currentItem.getSentimentElement();
				break;
			case "georss:point":
				currentSE = currentItem.createPoint();
				break;
			case "enclosure":
				currentSE = currentItem.createEnclosure();
				break;
			case "category":
				currentSE = currentItem.createCategory();
				break;
			case "ijs:searchPoint":
				currentSE = currentItem.createSearchPoint();
				break;
			case "ijs:xlink":
				currentSE = currentItem.createXLink();
				break;
			case "ijs:entity":
				currentSE = currentItem.createEntity();
				break;
			default:
            	currentSE = currentItem.createSimpleElement(element);
			}

			// set/edit attributes
			if(currentSE != null) {
	            for (int i = 0; i < attributes.getLength(); i++) {
	            	currentSE.setAttribute(attributes.getQName(i), attributes.getValue(i));
	            }
			}
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		String element = qName;
		String s = elementText.toString().trim();
		
		// Any of these ending outside an item sets the channel field, even when nested in another
		// channel child. The last one in document order wins.
		if (parsingState == PARSE_OTHER) {
			switch (element) {
				case "title":
					title = s;
					break;
				case "link":
					link = s;
					break;
				case "description":
					description = s;
					break;
				case "pubDate":
					setPubDate(s);
					break;
				case "language":
					language = s;
					break;
				default:
					// do not save channel
					break;
			}
		} else if(parsingState == PARSE_ITEM) {
			if (element.equals("item")) {
				currentItem = null;
				parsingState = PARSE_OTHER;
			} else if (element.equals("title")) {
				currentItem.setTitle(s);
			} else if (element.equals("link")) {
				currentItem.setLink(s);
			} else if (element.equals("description")) {
				currentItem.setDescription(s);
			} else if (element.equals("pubDate")) {
				currentItem.setPubDate(s);
			} else if (element.equals("iso:language")) {
				currentItem.setLanguage(s);
			} else if (element.equals("guid")) {
				currentItem.setGuid(s);
			} else if (element.equals("source")) {
				AISimpleElement source = currentItem.getSourceElement();
	            source.setText(s);
			} else if (element.equals("ijs:rankingInfo")) {
	            currentItem.setRankingInfo(s);
			} else if(currentSE != null) {
	            currentSE.setText(s);
	            currentSE = null;
			}
		} else if (parsingState == PARSE_ITEM_TEXT) {
			// Each child of ijs:text becomes a paragraph even when it is empty. Text sitting
			// directly inside ijs:text counts only after its last child and is added only if it is
			// non-empty.
			if (element.equals("ijs:text")) {
				if (!s.equals("")) {
					currentItem.addTextParagraph(s);
				}
				parsingState = PARSE_ITEM;
			} else {
				currentItem.addTextParagraph(s);
			}
		}
		// The text buffer is cleared only at end tags. Any character data since the previous end
		// tag, including whitespace before a start tag, is therefore part of the next element's
		// text, and the trim above removes the whitespace.
		elementText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		elementText.append(ch, start, length);
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		logger.warn("SAX handler warning", e);
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		logger.error("SAX handler error", e);
	}


	private void toXML(Writer w, String element, String value) throws IOException {
		if (value != null) {
			// A null value omits the element entirely, while an empty string writes an empty
			// element. Element names are not escaped.
			w.write("<" + element + ">" + AIUtils.XMLEscape(value) + "</" + element + ">");
		}
	}

	
	private void writeHeader(Writer w, int page, int pageSize, int totalItems, AISimpleElement se) throws IOException {

		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		w.write("<rss version=\"2.0\" xmlns:ijs=\"http://ailab.valvivel.si/\" xmlns:iso=\"http://www.iso.org/3166\" xmlns:georss=\"http://www.georss.org/georss\" >");
		w.write("<channel");

		// A TreeMap writes attributes in key order. Values are escaped, but names are written as
		// given.
		for(Map.Entry<String, String> e : channelAttributes.entrySet()) {
			w.write(" " + e.getKey() + "=\"" + AIUtils.XMLEscape(e.getValue()) + "\"");
		}
		w.write(">");
		
		toXML(w, "title", title);
		toXML(w, "link", link);
		toXML(w, "description", description);
		
		// The date is written twice: as RFC 822 text and as an ISO timestamp in the ijs:pubdate
		// attribute.
		if(pubDate != null) {
			AISimpleElement pd = new AISimpleElement("pubDate");			
			SimpleDateFormat rfc822 = AIUtils.getRFC822DateFormat();
			SimpleDateFormat iso = AIUtils.getTimestampISODateFormat();
			
			String s = rfc822.format(pubDate.getTime());
			pd.setText(s);
			
			s = iso.format(pubDate.getTime());
			pd.setAttribute("ijs:pubdate", s);
			
			pd.toXML(w);
		}

		toXML(w, "language", language);

		// A pageSize of -1 omits ijs:info. Any other value must be positive. totalPages rounds up,
		// so 25 items with pageSize 10 give 3 pages.
		if (pageSize != -1) {
			int totalPages = totalItems / pageSize;
			if (totalItems % pageSize > 0) {
				totalPages++;
			}

			w.write("<ijs:info page=\"" + page + "\" pageSize=\"" + pageSize + "\" totalPages=\"" + totalPages
					+ "\" totalItems=\"" + totalItems + "\"/>");
		}
		
		if(se != null) {
			logger.debug("Write additional element");
			se.toXML(w);
		}
	}

	
	private void writeFooter(Writer w) throws IOException {
		w.write("</channel>");
		w.write("</rss>");
	}


	/** Write RSS to output stream, all items, default set of element for RSS item
	 * @param os
	 * @throws IOException
	 */
	public void write(OutputStream os) throws IOException {
		write(os, -1, -1);
	}
	
	/** Write RSS to output stream, all items, default set of element for RSS item
	 * @param os
	 * @param e
	 * @throws IOException
	 */
	public void write(OutputStream os, AISimpleElement e) throws IOException {
		// Page and size -1 write every item and leave out ijs:info. The extra element is written
		// after the channel header fields.
		OutputStreamWriter w = new OutputStreamWriter(os, "utf-8");
		write(w, -1, -1, null, e);
	}

	
	/** Write RSS to an output stream.
	 * @param os	Output stream
	 * @param page	Page number
	 * @param size	Page size in items
	 * @throws IOException
	 */
	public void write(OutputStream os, int page, int size) throws IOException {
		write(os, page, size, items.size());
	}

	/** Write RSS to an output stream.
	 * @param os	Output stream
	 * @param page	Page number
	 * @param size	Page size in items
	 * @throws IOException
	 */
	public void write(OutputStream os, int page, int size, int totalItems) throws IOException {
		OutputStreamWriter w = new OutputStreamWriter(os, "utf-8");
		write(w, page, size, totalItems, null, null);
	}


	public void write(OutputStream os, int page, int size, int totalItems, String elementsSet) throws IOException {
		OutputStreamWriter w = new OutputStreamWriter(os, "utf-8");
		write(w, page, size, totalItems, elementsSet, null);
	}

	/** Write RSS to an output stream.
	 * @param os	Output stream
	 * @param page	Page number
	 * @param size	Page size in items
	 * @param elementsSet
	 * @throws IOException
	 */
	public void write(OutputStream os, int page, int size, String elementsSet) throws IOException {
		OutputStreamWriter w = new OutputStreamWriter(os, "utf-8");
		write(w, page, size, elementsSet);
	}


	/** Write RSS to a writer.
	 * @param w	writer
	 * @throws IOException
	 */
	public void write(Writer w) throws IOException {
		write(w, -1, -1, null);
	}


	/** Write RSS to a writer.
	 * @param w		Writer
	 * @param page	Page number
	 * @param size	Page size in items
	 * @throws IOException
	 */
	public void write(Writer w, int page, int size) throws IOException {
		write(w, page, size, null, null);
	}

	private void write(Writer w, int page, int size, int totalItems, String elementsSet, AISimpleElement se)  throws IOException {
		writeHeader(w, page, size, totalItems, se);

		// Pages are 1-based. For page 2, size 10 and 25 items, indexes 10 to 19 are written. With
		// page -1, every index up to totalItems - 1 is written, so totalItems must not exceed
		// items.size().
		int startIndex = 0;
		int endIndex = totalItems - 1;
		if (page != -1) {
			startIndex = (page - 1) * size;
			int tmpEndInd = page * size - 1;
			if (endIndex > tmpEndInd) {
				endIndex = tmpEndInd;
			}
			// Caps the end at the list length when totalItems counts more items than are held.
			if (endIndex + 1 > items.size()) {
				endIndex = items.size() - 1;
			}
		}

		for (int i = startIndex; i <= endIndex; i++) {
			AIRSSItem item = items.get(i);
			item.toXML(w, elementsSet);
		}

		writeFooter(w);
		// Closing the writer also closes any underlying stream it wraps, so callers cannot append
		// after this call.
		w.close();
	}


	
	
	public void write(Writer w, int page, int size, String elementsSet, AISimpleElement se)  throws IOException{
		write(w, page, size, items.size(), elementsSet, se);
	}
	
	/** Write RSS to a writer.
	 * @param w		Writer
	 * @param page	Page number
	 * @param size	Page size in items
	 * @param elementsSet RSS items element set
	 * @throws IOException
	 */
	public void write(Writer w, int page, int size, String elementsSet) throws IOException {
		write(w, page, size, elementsSet, null);
	}

	
	@Override
	public String toString() {
		return toString(null);
	}


	public String toString(String elementsSet) {
		StringWriter sw = new StringWriter();
		try {
			write(sw, -1, -1, elementsSet);
		} catch (IOException ioe) {
			logger.error("Unexpected error when convering RSS to string", ioe);
			// An empty string signals a write failure, which is the only case where an empty
			// result is returned.
			return "";
		}
		return sw.toString();
	}

	
	public boolean write(File f) {
		return write(f, null);
	}


	public boolean write(File f, String elementsSet) {
		boolean bOK = false;
		try {
			// The file is written to a sibling .tmp file first, and the target is then deleted and
			// replaced by renaming. If the delete or the rename fails, false is returned and the
			// .tmp file remains.
			File tmp = new File(f.getAbsolutePath() + ".tmp");

			try (FileOutputStream fos = new FileOutputStream(tmp)) {
				write(fos, -1, -1, elementsSet);
			}

			// The target is missing between the delete and the rename.
			bOK = (!f.exists() || f.delete());
			if (bOK) {
				bOK = tmp.renameTo(f);
				if (bOK) {
					logger.debug("rss written: " + f.getAbsolutePath());
				} else {
					logger.warn("could not rename " + tmp.getAbsolutePath());
				}
			} else {
				logger.warn("could not delete " + f.getAbsolutePath());
			}
		} catch (IOException ioe) {
			logger.error("error writing RSS", ioe);
		}
		return bOK;
	}
	
	/**
	 * This writes a single item directly under rss with no channel element and closes the writer.
	 * An index outside the list throws, because only IOException is caught.
	 * @return false if the write failed
	 */
	public boolean writeItem(Writer w, int itemIndex) {
		try (w) {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			w.write("<rss version=\"2.0\" xmlns:ijs=\"http://ailab.valvivel.si/\" xmlns:iso=\"http://www.iso.org/3166\" xmlns:georss=\"http://www.georss.org/georss\" >");

			AIRSSItem item = items.get(itemIndex);
			item.toXML(w);

			w.write("</rss>");
		} catch (IOException ioe) {
			logger.error("error writing RSS for one item", ioe);
			return false;
		}
		return true;
	}
	
	/**
	 * Failures are only logged, and no result is returned to the caller. A failed write leaves the
	 * target file as it was.
	 */
	public void writeItem(File f, int itemIndex) {
		try {
			File tmp = new File(f.getAbsolutePath() + ".tmp");

			OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(tmp), "utf-8");
			if (!writeItem(w, itemIndex))
				return;

			boolean bOK = (!f.exists() || f.delete());
			if (bOK) {
				bOK = tmp.renameTo(f);
				if (bOK) {
					logger.debug("rss for one item written: " + f.getAbsolutePath());
				} else {
					logger.warn("could not rename " + tmp.getAbsolutePath());
				}
			} else {
				logger.warn("could not delete " + f.getAbsolutePath());
			}
		} catch (IOException ioe) {
			logger.error("error writing RSS for one item", ioe);
		}
	}


	public void setTitle(String s) {
		title = s;
	}

	public String getTitle() {
		return title;
	}

	public void setLink(String s) {
		link = s;
	}

	public String getLink() {
		return link;
	}

	public void setDescription(String s) {
		description = s;
	}

	public String getDescription() {
		return description;
	}

	public Calendar getPubDate() {
		return pubDate;
	}

	public void setPubDate(Calendar cPubDate) {
		pubDate = cPubDate;
	}

	public void setPubDate(String s) {
		SimpleDateFormat rfc822 = AIUtils.getRFC822DateFormat();

		try {
			pubDate = Calendar.getInstance();
			pubDate.clear();
			pubDate.setTime(rfc822.parse(s));
		} catch (ParseException e) {
			logger.error("Error parsing pubDate {}", s);
			// An unparsable date leaves pubDate null, so the channel pubDate is left out on write.
			pubDate = null;
		}
	}

	
	/** Return default language 
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}

	/** Set default language 
	 * @param lang the language to set
	 */
	public void setLanguage(String lang) {
		this.language = lang;
	}
}
