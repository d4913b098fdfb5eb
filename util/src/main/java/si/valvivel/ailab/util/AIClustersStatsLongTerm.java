/*
 * Keeps decaying frequency counts of the categories and entities seen across many clusters, and
 * stores them in an XML stats file. The class is its own SAX handler. load clears all state, then
 * parses the file through startElement, characters and endElement, which fill the per-domain maps
 * and the totals. addCluster then feeds each new cluster's categories and entities through
 * calcFrequency, which raises counts and starts ageing them once a domain has taken the maximum
 * number of updates. write and save serialise the same maps in the layout that load reads back.
 */
package si.valvivel.ailab.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Long term statistics of clusters.
 * For example, count most frequent categories or entities over long time.
 *
 */
public class AIClustersStatsLongTerm extends DefaultHandler {
	
	static final Logger logger = LogManager.getLogger(AIClustersStatsLongTerm.class.getName());
	
	/**
	 * Collects character data since the last end tag; endElement trims it and then empties it, so
	 * each category or entity gets only its own text.
	 */
	private StringBuilder elementText;

	/**
	 * Holds one of the PARSE_ constants, telling startElement and endElement whether they are
	 * inside a categories block, an entities block or neither.
	 */
	private int parsingState;
	
	private static int PARSE_OTHER = 0;
	private static int PARSE_CATEGORIES = 1;
	private static int PARSE_ENTITIES = 2;
	

	/**
	 * Static and shared by all instances; load serialises newSAXParser calls on it.
	 */
	private static SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

	// stats files carry no DTD, so refuse DOCTYPE declarations (no external entities)
	static {
		try {
			saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException | SAXException e) {
			logger.warn("Could not disable DOCTYPE declarations", e);
		}
	}
	
	/**
	 * Element being built from the current category or entity tag; null between such tags.
	 */
	private AISimpleElement currentSE;
	/**
	 * Domain attribute of the categories block being read, used as the key into frequencyElements
	 * when each category ends.
	 */
	private String currentID = null;
	
	/** enlarge/shrink list by this maximum values */
	private static final long MAX_COUNT_FREQUENCY = 5000;  
	/** when shrinking the list, prune if count of the class is less than this */
	private static final long MIN_COUNT_FREQUENCY = 2;
	
	/**
	 * Per-key counter: count is the decaying cluster count, correct the fractional remainder built
	 * up by decay, and info the element that gets written out. compareTo orders by count
	 * descending, so counts 3, 9 and 5 sort as 9, 5, 3.
	 */
	private class ElementInfo implements Comparable {
		String id;
		long count = 0;
		double correct = 0;
		AISimpleElement info;
		
		public ElementInfo(String _id, AISimpleElement se) {
			id = _id;
			info = se;
		}

		@Override
		public int compareTo(Object o) {
			ElementInfo other = (ElementInfo)o;
			if (count < other.count) {
				return 1;
			} else if (count > other.count) {
				return -1;
			} else {
				return 0;
			}
		}
	}
	
	/**
	 * Totals read from the info element and raised by addCluster; start and update hold the
	 * earliest cluster start and the latest cluster update seen.
	 */
	long totalClusters;
	long totalItems;
	long totalClustersWithCategory;
	long totalClustersWithEntity;
	Calendar start;
	Calendar update;

	/**
	 * Maps each tracked domain (the four dn: category domains and entity:entity) to its key
	 * counters; frequencyCounts holds each domain's update count, capped at MAX_COUNT_FREQUENCY,
	 * which decides when decay starts.
	 */
	HashMap<String, HashMap<String, ElementInfo>> frequencyElements;
	HashMap<String, Long> frequencyCounts;

	/**
	 * Loads at construction; a missing or unreadable file leaves empty stats.
	 */
	public AIClustersStatsLongTerm(File f) {
		load(f);
	}
	
	/**
	 * Resets to empty maps for exactly the five tracked domains; calcFrequency, addCluster and the
	 * writers expect these keys to exist.
	 */
	private void clear() {
		frequencyElements = new HashMap<String, HashMap<String, ElementInfo>>();
		frequencyCounts = new HashMap<String, Long>();

		frequencyElements.put("dn:topic", new HashMap<String, ElementInfo>());
		frequencyElements.put("dn:subtopic", new HashMap<String, ElementInfo>());
		frequencyElements.put("dn:country", new HashMap<String, ElementInfo>());
		frequencyElements.put("dn:region", new HashMap<String, ElementInfo>());
		frequencyElements.put("entity:entity", new HashMap<String, ElementInfo>());

		frequencyCounts.put("dn:topic", 0L);
		frequencyCounts.put("dn:subtopic", 0L);
		frequencyCounts.put("dn:country", 0L);
		frequencyCounts.put("dn:region", 0L);
		frequencyCounts.put("entity:entity", 0L);		
		
		start = null;
		update = null;
		totalClusters  = 0;
		totalItems = 0;
		totalClustersWithCategory = 0;
		totalClustersWithEntity = 0;
	}
	
	public boolean load(File f) {
		// Clearing first means a reload replaces the earlier stats rather than adding to them.
		clear();
		
		boolean bRes = false;
		try {
			if (f.exists() || f.isFile()) {
				SAXParser parser;
				synchronized(saxParserFactory) {
				     parser = saxParserFactory.newSAXParser();
				}
				// This object is the handler, so the callbacks below fill this instance's fields.
				parser.parse(f, this);
				bRes = true;
			} else {
				logger.warn("File does not exist: {}", f.getAbsolutePath());
			}
		} catch (ParserConfigurationException pce) {
			logger.error("Parser config error when reading file {}", f.getAbsoluteFile(), pce);
		} catch (SAXException se) {
			logger.error("SAX error reading file {}", f.getAbsoluteFile(), se);
		} catch (IOException ioe) {
			logger.error("IO error reading file {}", f.getAbsoluteFile(), ioe);
		}

		// A parse that fails part-way would leave partial maps, so they are cleared again and the
		// result is empty stats.
		if (! bRes) {
			clear();
		}
		return bRes;
	}


	@Override
	public void startDocument() throws SAXException {
		// Per-parse state is reset here because the same handler can parse more than one file
		// through load.
		elementText = new StringBuilder(16 * 1024);
		parsingState = PARSE_OTHER;
		currentID = null;
	}

	@Override
	public void endDocument() throws SAXException {
		elementText = null;
		currentSE = null;
		currentID = null;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		String element = qName;
		
		// info, categories and entities are recognised only at top level; inside a block, only the
		// matching child tag starts an element.
		if (parsingState == PARSE_OTHER) {				
			if (element.equals("info")) {
				currentSE = new AISimpleElement("info");
				for (int i=0; i<attributes.getLength(); i++) {
					currentSE.setAttribute(attributes.getQName(i), attributes.getValue(i));
				}

				// Missing attributes read as 0.
				totalClusters = currentSE.getAttribute("clusters", 0);
				totalClustersWithEntity = currentSE.getAttribute("clustersWithEntity", 0);
				totalClustersWithCategory = currentSE.getAttribute("clustersWithCategory", 0);
				totalItems = currentSE.getAttribute("items", 0);

				SimpleDateFormat iso = AIUtils.getTimestampISODateFormat();
				try {
					String s = currentSE.getAttribute("start");
					if (s != null) {
						// start and update stay null when the attribute is absent and become null
						// when it cannot be parsed.
						start = Calendar.getInstance();
						start.setTime(iso.parse(s));
					}
				} catch (ParseException e) {
					start = null;
					logger.error("Can't convert date");
				}
				try {
					String s = currentSE.getAttribute("update");
					if (s != null) {
						update = Calendar.getInstance();
						update.setTime(iso.parse(s));
					}
				} catch (ParseException e) {
					update = null;
					logger.error("Can't convert date");
				}
				
				// Cleared so that the attribute copy below does not run again for info.
				currentSE = null;
			} else if (element.equals("categories")) {
				parsingState = PARSE_CATEGORIES;

				// Later category elements go into this domain's map, and the domain's update count
				// is restored from the clusters attribute, or 0 if it is absent.
				currentID = attributes.getValue("domain");
				frequencyCounts.put(currentID, AIUtils.parseLong(attributes.getValue("clusters"), 0L));
			} else if (element.equals("entities")) {
				parsingState = PARSE_ENTITIES;

				frequencyCounts.put("entity:entity", AIUtils.parseLong(attributes.getValue("clusters"), 0L));	
			}
		} else if (parsingState == PARSE_CATEGORIES) {
			if (element.equals("category")) {
				currentSE = new AISimpleElement("category");
			}
		} else if (parsingState == PARSE_ENTITIES) {
			if (element.equals("entity")) {
				currentSE = new AISimpleElement("entity");
			}
		}

		// Copies the attributes of a newly started category or entity; for the block tags
		// currentSE is null, so nothing is copied.
		if (currentSE != null) {
			for (int i=0; i<attributes.getLength(); i++) {
				currentSE.setAttribute(attributes.getQName(i), attributes.getValue(i));
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String element = qName;
		// Text gathered since the previous end tag; for a category or entity this is its own
		// content.
		String s = elementText.toString().trim();
		HashMap<String, ElementInfo> elements;

		if (parsingState == PARSE_OTHER) {
			
		} else if (parsingState == PARSE_CATEGORIES) {
			if (element.equals("categories")) {
				parsingState = PARSE_OTHER;
			} else if (element.equals("category")) {
				currentSE.setText(s);
				elements = frequencyElements.get(currentID);
				
				// Restores the stored counter: the clusters attribute becomes count and correct
				// becomes the decay remainder, as writeCategories wrote them.
				String key = currentSE.getAttribute("id");
				ElementInfo ei = new ElementInfo(key, currentSE); 
				
				ei.id = key;
				ei.count = currentSE.getAttribute("clusters", 0);
				ei.correct = currentSE.getAttribute("correct", 0.0);
				
				elements.put(key, ei);
				
				currentSE = null;
			}
		} else if (parsingState == PARSE_ENTITIES) {
			if (element.equals("entities")) {
				parsingState = PARSE_OTHER;					
			} else if (element.equals("entity")) {
				currentSE.setText(s);
				// Same as for categories, but always into the entity:entity map.
				elements = frequencyElements.get("entity:entity");
				
				String key = currentSE.getAttribute("id");
				ElementInfo ei = new ElementInfo(key, currentSE); 
				
				ei.id = key;
				ei.count = currentSE.getAttribute("clusters", 0);
				ei.correct = currentSE.getAttribute("correct", 0.0);

				elements.put(key, ei);
				
				currentSE = null;
			}			
		}
		// Emptied after every end tag so text does not carry into the next element.
		elementText.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// The parser may split one text node over several calls, so the text is appended.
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


	/**
	 * Counts one occurrence of key in domain. On first sight it creates the counter with a fresh
	 * element: domain, id and text for a category; displayName, type, an optional url and id for
	 * an entity. The domain's update count rises by one per call up to MAX_COUNT_FREQUENCY, and
	 * once it is there each later call ages every key of the domain.
	 */
	private void calcFrequency(String domain, String key, AISimpleElement e, boolean isCategory) {
		HashMap<String, ElementInfo> elements = frequencyElements.get(domain);
		
		ElementInfo ei = elements.get(key);
		if (ei == null) {
			AISimpleElement se = null;
			
			if (isCategory) {
				se = new AISimpleElement("category"); 
				se.setAttribute("domain", e.getAttribute("domain"));
				se.setAttribute("id", key);
				se.setText(e.getText());
				se.setAttribute("clusters", 0);
			} else {
				se = new AISimpleElement("entity");
				se.setAttribute("displayName", e.getAttribute("displayName"));
				se.setAttribute("type", e.getAttribute("type"));
				if (e.getAttribute("url") != null) {
					se.setAttribute("url", e.getAttribute("url"));
				}
				se.setAttribute("clusters", 0);
				se.setAttribute("id", key);
			}

			ei = new ElementInfo(key, se);
			ei.count = 0;
			ei.correct = 0;
			elements.put(key, ei);
		}
		ei.count += 1;
		
		// Unboxing relies on a value being present for the domain, as clear and load put one for
		// each tracked domain.
		long currentCount = frequencyCounts.get(domain);

		if (currentCount < MAX_COUNT_FREQUENCY) {
			currentCount += 1;
			if (currentCount > MAX_COUNT_FREQUENCY) {
				currentCount = MAX_COUNT_FREQUENCY;
			}
			frequencyCounts.put(domain, currentCount);
		}
		
		// Decay: each key adds count/5000 to correct, and once correct exceeds 1 its whole part is
		// taken from count. For example, count 6000 gives correct 1.2, so delta is 1, count
		// becomes 5999 and correct 0.2. An untouched key with count 10 loses one after about 500
		// calls.
		Iterator<ElementInfo> iterEi = elements.values().iterator();
		while (iterEi.hasNext()) {
			ElementInfo elinfo = iterEi.next();

			double delta = 0;
			
			// if count reached the maximum
			if (currentCount == MAX_COUNT_FREQUENCY) {
				// update the 'correct' value
				elinfo.correct += (1.0 * elinfo.count) / MAX_COUNT_FREQUENCY;
				
				// if we are above 1 -> reduce the correct by 1 and also reduce counter
				if (elinfo.correct > 1.0) {
					delta = Math.floor(elinfo.correct);
					elinfo.count -= Math.round(delta);
					elinfo.correct -= delta;
				}
			}
			
			// if entry below a threshold -> delete it
			if (delta > 0 && elinfo.count <= MIN_COUNT_FREQUENCY) {
				iterEi.remove();
			}
		}
	}
	
	/**
	 * Add a story in the statistics
	 * 
	 * @param clusterItem
	 */
	public void addCluster(AIRSSItem clusterItem) {
		if (clusterItem == null) { 
			return;
		}
		
		// Totals rise before the timestamps are parsed, so a cluster with a bad timestamp is still
		// counted.
		totalClusters += 1;
		
		SimpleDateFormat iso = AIUtils.getTimestampISODateFormat();

		AISimpleElement clusterInfo = clusterItem.getSimpleElement("ijs:story");
		
		totalItems += clusterInfo.getAttribute("count", 0);
		
		try {

			String clusterStart = clusterInfo.getAttribute("start");
			String clusterUpdate = clusterInfo.getAttribute("update");
			Calendar cClusterStart = Calendar.getInstance(); 
			cClusterStart.setTime(iso.parse(clusterStart));
			Calendar cClusterUpdate = Calendar.getInstance(); 
			cClusterUpdate.setTime(iso.parse(clusterUpdate));

			// Keeps the earliest start and the latest update across all clusters added or loaded.
			if (start == null || cClusterStart.before(start)) {
				start = cClusterStart;
			}
			if (update == null || cClusterUpdate.after(update)) {
				update = cClusterUpdate;
			}

		} catch (ParseException pe) {
			logger.error("Error parsing cluster start/update timestamp", pe);
		}
				
		// categories 
		if (clusterItem.getCategories().size() > 0) {
			totalClustersWithCategory += 1;
		}
		for (AISimpleElement category : clusterItem.getCategories()) {
			String domain = category.getAttribute("domain");
			
			// Categories of untracked domains are ignored.
			if (frequencyElements.get(domain) != null) {
				String key = category.getAttribute("id");

				// Falls back to the category text when id is missing or empty.
				if (key == null || key.equals("")) {
					key = category.getText();
				}

				// Keys beginning with Games are skipped.
				if (key.startsWith("Games")) continue;
				
				calcFrequency(domain, key, category, true);
			}							
		}
		
		// entities
		if (clusterItem.getEntities().size() > 0) {
			totalClustersWithEntity += 1;
		}

		// generate keys for entities:
		// if type starts with "ontotext:" -> KEY = type + ":" + url
		// else -> KEY = type + ":" + displayName

		for (AISimpleElement entity : clusterItem.getEntities()) {
			String type = entity.getAttribute("type");
			String key = null;
			if (type.startsWith("ontotext:")) {
				key = entity.getAttribute("type") + ":" + entity.getAttribute("url");
			} else {
				key = entity.getAttribute("type") + ":" + entity.getAttribute("displayName");
			}

			// Entities always go to entity:entity, whatever their type.
			calcFrequency("entity:entity", key, entity, false);
		}		
	}

	private void writeHeader(Writer w) throws IOException {
		// Opens the root stats element that writeFooter closes.
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		w.write("<stats xmlns:ijs=\"http://ailab.valvivel.si/\" xmlns:iso=\"http://www.iso.org/3166\" xmlns:georss=\"http://www.georss.org/georss\" type=\"long-term\">");		
	}
	
	private void writeFooter(Writer w) throws IOException {
		w.write("</stats>");
	}
	
	/**
	 * Writes one categories block per dn: domain and leaves entity:entity to writeEntities. Counts
	 * are first copied into each stored element's clusters and correct attributes so that load can
	 * restore them, then keys are listed highest count first. Domain order follows HashMap
	 * iteration.
	 */
	private void writeCategories(Writer w) throws IOException {
		for (Map.Entry<String, HashMap<String, ElementInfo>> elementsEntry : frequencyElements.entrySet()) {
			String domain = elementsEntry.getKey();
			if (!domain.startsWith("dn:")) {
				continue;
			}
			
			HashMap<String, ElementInfo> elements = elementsEntry.getValue();
			
			for (ElementInfo ei : elements.values()) {
				ei.info.setAttribute("clusters", ei.count);
				ei.info.setAttribute("correct", ei.correct);
			}
			
			ArrayList<ElementInfo> eiList = new ArrayList<ElementInfo>(elements.values());
			Collections.sort(eiList);
			
			w.write("<categories domain=\"" + AIUtils.XMLEscape(domain) + "\" clusters=\"" + frequencyCounts.get(domain) + "\">");
			for (ElementInfo ei : eiList) {
				ei.info.toXML(w);
			}
			w.write("</categories>");
		}
	}
	
	/**
	 * Writes the info element; its now attribute records the write time, and load does not read it
	 * back into any field.
	 */
	private void writeGeneralInfo(Writer w) throws IOException {
		AISimpleElement info = new AISimpleElement("info");
		
		info.setAttribute("clusters", totalClusters);
		info.setAttribute("clustersWithEntity", totalClustersWithEntity);
		info.setAttribute("clustersWithCategory", totalClustersWithCategory);
		info.setAttribute("items", totalItems);
		
		SimpleDateFormat iso = AIUtils.getTimestampISODateFormat();
		
		if (start != null) {
			String s = iso.format(start.getTime());
			info.setAttribute("start", s);
		}
		if (update != null) {
			String s = iso.format(update.getTime());
			info.setAttribute("update", s);
		}
		
		String s = iso.format(new Date());
		info.setAttribute("now", s);
		
		info.toXML(w);
	}
	
	/**
	 * Same scheme as writeCategories for the single entity map: sync attributes, sort by count,
	 * emit.
	 */
	private void writeEntities(Writer w) throws IOException {
		HashMap<String, ElementInfo> elements;
		elements = frequencyElements.get("entity:entity");
		for (ElementInfo ei : elements.values()) {
			ei.info.setAttribute("clusters", ei.count);
			ei.info.setAttribute("correct", ei.correct);
		}
		
		ArrayList<ElementInfo> eiList = new ArrayList<ElementInfo>(elements.values());
		Collections.sort(eiList);
		
		w.write("<entities clusters=\"" + frequencyCounts.get("entity:entity") + "\">");
		for (ElementInfo ei : eiList) {
			ei.info.toXML(w);
		}
		w.write("</entities>");		
	}
	
	/**
	 * Header, info, categories, entities, footer is the layout load expects. The writer is closed
	 * here, which also closes a wrapped stream.
	 */
	public void write(Writer w) throws IOException {
		writeHeader(w);
		writeGeneralInfo(w);
		writeCategories(w);
		writeEntities(w);
		writeFooter(w);
		w.close();
	}
	
	public void write(OutputStream os) throws IOException {
		// UTF-8 matches the encoding declared in the header.
		OutputStreamWriter w = new OutputStreamWriter(os, "utf-8");
		write(w);
	}
	
	/**
	 * Writes to a sibling file with .tmp appended (stats.xml becomes stats.xml.tmp), then deletes
	 * the target and renames the temporary file. If writing throws, the old file is left as it
	 * was. Returns false when writing, deleting or renaming fails.
	 */
	public boolean save(File f) {
		boolean bOK = false;
		
    	try {
    		File tmp = new File(f.getAbsolutePath() + ".tmp");
    		try (FileOutputStream fos = new FileOutputStream(tmp)) {
    			write(fos);
    		}
    		bOK = !f.exists() || f.delete(); 
    		if (bOK) {
    			bOK = tmp.renameTo(f);
    			if (bOK) {
    				logger.info("stats written: " + f.getAbsolutePath());
    			} else {
    				logger.warn("could not rename " + tmp.getAbsolutePath());
    			}
    		} else {
    			logger.warn("could not delete " + f.getAbsolutePath());
    		}
    	} catch (IOException ioe) {
    		logger.error("error writing stats", ioe);
    	}
    	
    	return bOK;		
	}
}
