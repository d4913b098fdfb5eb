package si.valvivel.ailab.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * CLASS EnrycherXLikeConverter
 * 
 * The class contains classes for parsing  Enrycher files that are formated in
 * a format similar to the XLike format: a converter for filling RSS items with
 * entities and a converter for extracting tokens.
 * 
 */
public class EnrycherXLikeConverter {

	// creates a SAX parser factory that does not resolve external entities or DTDs
	private static SAXParserFactory createSaxParserFactory() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		String[][] features = {
			{"http://xml.org/sax/features/external-general-entities", "false"},
			{"http://xml.org/sax/features/external-parameter-entities", "false"},
			{"http://apache.org/xml/features/nonvalidating/load-external-dtd", "false"}};
		// A feature this parser rejects is skipped, and the factory is still returned with the
		// features it did accept.
		for (String[] f : features) {
			try {
				factory.setFeature(f[0], Boolean.parseBoolean(f[1]));
			}
			catch (ParserConfigurationException | SAXException e) {
				// feature not supported by this parser
			}
		}
		return factory;
	}
	
/**
* CLASS EnrycherRSSConverter
* 
* Converter class for converting Enrycher file to RSS item entities
* 
*/
	public static class EnrycherRSSConverter extends EnrycherConverter.EnrycherRSSConverter {
	// The log4j logger
		protected static final Logger logger = LogManager.getLogger(EnrycherRSSConverter.class.getName());
		
		final Set<String> languages;

		private StringBuilder elementText;

		private int parsingState;
		private int enrycherParsingDepth;		

		private static int PARSE_OTHER = 0;		// before or after required elements
		private static int PARSE_METADATA = 1;
		private static int PARSE_NODES = 2;
		private static int PARSE_ANNOTATIONS = 3;
									
		private static final SAXParserFactory saxParserFactory = createSaxParserFactory();
		
		private static Map<String, String> entityClassMap = new TreeMap<>();
		
		static {
			String[][] ecMap = {
				{"B-LOC",             "location"},
				{"B-MISC",            "other"},
				{"B-PER",             "person"},
				{"B-ORG",             "organization"},
				{"I-LOC",             "location"},
				{"I-MISC",            "other"},
				{"I-PER",             "person"},
				{"I-ORG",             "organization"},
				{"enrycher:location", "location"},
				{"enrycher:organization", "organization"},
				{"enrycher:organisation", "organization"},
				{"enrycher:person", "person"},
				{"location",          "location"},
				{"organization",      "organization"},
				{"person",            "person"},
				{"other",             "other"}};
			
			for (String[] s : ecMap) {
				entityClassMap.put(s[0], s[1]);
			}
		}
		
	// per Item data
		private ArrayList<AnnotationInfo> annotationInfos;
		private Map<String, AnnotationInfo> annotationInfoByWord;	// from the annotation section
		private ArrayList<EntityMentions> entityMentions;	// from the nodes section

	// per entity translated data:
		AIRSSItem currentItem;
		private EntityMentions currentEntityMentions;
		private AnnotationInfo currentAnnotation;
		

	// these are used to handle annotations
		static class AnnotationInfo {
			String displayName;
			String URL;
			String language = "ZZ";
			StringBuilder compositeURL;
			boolean used;
			int count;
			
			public AnnotationInfo() {
				compositeURL = new StringBuilder();
				used = false;
				count = 0;
			}
		}
		
	// these are used to handle enrycher entities
		static class EntityMentions {
			AISimpleElement entity;
			ArrayList<String> mentions;
			
			public EntityMentions() {
				mentions = new ArrayList<String>();
			}
		}
		
		public EnrycherRSSConverter(Set<String> _languages) {
			languages = _languages;
		}
		

	// convert
		@Override
		public void convert(AIRSSItem _rssItem, InputStream is) {
		
			currentItem = _rssItem;
			
			try {
				SAXParser parser;
				// Parsers come from one static factory shared by all instances, and
				// SAXParserFactory is not required to be thread-safe.
				synchronized(saxParserFactory) {
					parser = saxParserFactory.newSAXParser();
				}
				// The converter is its own SAX handler and keeps per-item state in fields, so one
				// instance must not convert two items at the same time.
				parser.parse(is, this);
			}
			catch(ParserConfigurationException pce) {
				logger.error("Parser confing error when parsing enrycher document", pce);
			}
			catch(SAXException se) {
				logger.error("SAX error when parsing enrycher document", se);
			}
			catch(IOException ioe) {
				logger.error("IO error when parsing enrycher document", ioe);
			}
		}


	// SAX parsing 

		// start document
			@Override
			public void startDocument() throws SAXException {

				// Resets all per-item state, so each parse starts empty.
				annotationInfoByWord = new HashMap<String, AnnotationInfo>();
				annotationInfos = new ArrayList<AnnotationInfo>();
				entityMentions = new ArrayList<EntityMentions>();
				
				elementText = new StringBuilder(1024*16);	// might need to be clearedfor data parsing
				parsingState = PARSE_OTHER;
				enrycherParsingDepth = 0;
			}
		
		// stop document
			@Override
			public void endDocument() throws SAXException {

				logger.debug("Entities: {}, Annotations: {}, Anotation refs: {}", entityMentions.size(), annotationInfos.size(), annotationInfoByWord.size());

				// set the URL and displayName to clusters where needed
				for (EntityMentions em : entityMentions) {
					for (String key : em.mentions) {
						AnnotationInfo ai = annotationInfoByWord.get(key);
						
						if (ai != null && ai.URL != null) {
							ai.used = true;
							
							logger.debug("set url for {}: {}", ai.displayName, ai.URL);

							em.entity.setAttribute("displayName", ai.displayName);
							em.entity.setAttribute("url", ai.URL);
							em.entity.setAttribute("all-url", ai.compositeURL.toString());
							break;
						}
						
					}
				}
				
				// remove all entitites without url
				Iterator<AISimpleElement> iterEntities = currentItem.getEntities().iterator();
				while (iterEntities.hasNext()) {
					AISimpleElement ent = iterEntities.next();
					if (ent.getAttribute("url") == null || ent.getAttribute("url").equals("")) {
						iterEntities.remove();
					}
				}
				
				// find any remaining annotations that have not been used
				for (AnnotationInfo ai : annotationInfos) {
					
					if (!ai.used && ai.URL != null) {
						
						ai.used = true;
						
						logger.debug("create candidate entity for for {}: {}", ai.displayName, ai.URL);

						AISimpleElement entity = currentItem.createEntity();
						
						// class and type "#" indicate that it is a left-over entity

						entity.setAttribute("displayName", ai.displayName);
						entity.setAttribute("type", "#");
						entity.setAttribute("class", "#");
						entity.setAttribute("count", ai.count);
						entity.setAttribute("topSentence", -1);
						entity.setAttribute("url", ai.URL);
						entity.setAttribute("all-url", ai.compositeURL.toString());
					}
				}
				
				// Releases the per-item data. The handler is unusable until the next
				// startDocument.
				elementText = null;
				currentItem = null;
				currentEntityMentions = null;
				annotationInfoByWord = null;
				annotationInfos = null;
				entityMentions = null;
			}

		// start element
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

				String element = qName;
				
				if (parsingState == PARSE_OTHER) {
				// ignore everything different than  item/nodes|annotations
				
				// when depth == 1 the item/nodes|annotations is expected
				// note that we can have items withing items, we should ignore them somehow
					if ( enrycherParsingDepth == 1) {
						if (element.equals("nodes")) {
							logger.debug("Parse nodes");
							parsingState = PARSE_NODES;
						}
						else if (element.equals("annotations")) {
							logger.debug("Parse annotations");
							parsingState = PARSE_ANNOTATIONS;
						}
					}
					
					enrycherParsingDepth++;
				}
				else if (parsingState == PARSE_METADATA) {
				}
				else if (parsingState == PARSE_NODES) {
				
					if (element.equals("node") ) {
						currentEntityMentions = null;
						
						String attrType = attributes.getValue("type");
						String attrClass = getEntityClass(attributes.getValue("class"));
						
						// Nodes of any other type leave currentEntityMentions null, so their
						// mentions and descriptions are skipped.
						if (attrType != null && attrType.equals("entity")) {
						// note: we are currently only interested in entity annotations

							currentEntityMentions = new EntityMentions();
							entityMentions.add(currentEntityMentions);
							
							currentEntityMentions.entity = currentItem.createEntity();
							currentEntityMentions.entity.setAttribute("displayName", attributes.getValue("displayName"));
							currentEntityMentions.entity.setAttribute("type", attrType);
							currentEntityMentions.entity.setAttribute("class", attrClass);
							currentEntityMentions.entity.setAttribute("count", 0);
							currentEntityMentions.entity.setAttribute("topSentence", -1);
							
						}				
					
					}
					
					else if (currentEntityMentions != null) {
					// only parse mentions when entity is available
					
						if (element.equals("mention")) {
							addMention(currentEntityMentions, attributes);
						}
						
						else if (element.equals("description")) {
							// Only the first description URI is kept.
							if (currentEntityMentions.entity.getAttribute("url") == null) {	// use only the first
								String nodeUri = attributes.getValue("URI");
								if (nodeUri != null) {
									currentEntityMentions.entity.setAttribute("url", nodeUri);
								}
							}
						}
						
						
					}

				}
				else if (parsingState == PARSE_ANNOTATIONS) {
					switch (element) {
					
						case "annotation":
							currentAnnotation = new AnnotationInfo();
							currentAnnotation.displayName = attributes.getValue("displayName");
							annotationInfos.add(currentAnnotation);
						break;
						
						case "description":
							addDescription(currentAnnotation, attributes, languages, currentItem);
						break;
						
						case "mention":
						// subsequent mentions if they exists
							String key = attributes.getValue("words").toLowerCase();
							// A phrase shared by several annotations points at the last one read.
							annotationInfoByWord.put(key, currentAnnotation);
							currentAnnotation.count++;
						break;
							
						// ignore any other element
					}
				}
			}

		// maps an Enrycher class or type to the entity class
			static String getEntityClass(String attrClass) {
				// A missing class becomes "UNDEFINED". Like any class absent from
				// entityClassMap, it is kept as given and logged.
				if (attrClass == null || attrClass.equals("")) attrClass = "UNDEFINED";
				
				if (entityClassMap.containsKey(attrClass)) {
					attrClass = entityClassMap.get(attrClass);
				}
				else {
					logger.warn("Entity class not recognised: {}", attrClass);
				}
				return attrClass;
			}

		// counts a mention of the entity
			static void addMention(EntityMentions currentEntityMentions, Attributes attributes) {
				String sSentenceID = attributes.getValue("sentenceId");
				if (sSentenceID == null || sSentenceID.equals("")) sSentenceID = attributes.getValue("sentenntenceId");
				
				if (sSentenceID != null && !sSentenceID.equals("")) {
				// ignore mentions without a sentence id
				
					int cnt = currentEntityMentions.entity.getAttribute("count", 0);
					cnt++;
					currentEntityMentions.entity.setAttribute("count", cnt);

					// A non-numeric id throws NumberFormatException, which convert's
					// catch blocks do not handle.
					int sentenceId = Integer.parseInt(sSentenceID);
					int topSentence = currentEntityMentions.entity.getAttribute("topSentence", -1);
					// Keeps the smallest sentence id, with -1 meaning none yet.
					// Example: mentions in sentences 5, 2, 7 give 2.
					if (sentenceId < topSentence || topSentence == -1) {
						currentEntityMentions.entity.setAttribute("topSentence", sentenceId);
					}

					// store the mention sequene to be matched with annotations
					currentEntityMentions.mentions.add(attributes.getValue("words").toLowerCase());
				}
			}

		// collect all URLs, pick the preferred language for the main URL
			static void addDescription(AnnotationInfo currentAnnotation, Attributes attributes, Set<String> languages, AIRSSItem currentItem) {
				String lang = AIUtils.getISO3(attributes.getValue("lang"));
				if (lang != null && languages.contains(lang)) {
					String itemLang = currentItem.getLanguage();
					String currLang = currentAnnotation.language;
					
					if (currentAnnotation.compositeURL.length() > 0) currentAnnotation.compositeURL.append("|");
					// Builds "lang|URL" pairs joined by "|", for example
					// "eng|u1|slv|u2", keeping only languages in the configured set.
					currentAnnotation.compositeURL.append(lang).append("|").append(attributes.getValue("URL")); 
					
					// English wins whenever it appears, and the item's language
					// replaces anything but English. Any other language is taken only
					// while neither is chosen and it sorts before the item's language.
					// Example: item "slv", descriptions "deu" then "slv": "deu" is
					// picked, then replaced by "slv". If no description qualifies, URL
					// stays null and the annotation is dropped.
					if (lang.equals("eng") || (lang.equals(itemLang) && currLang.equals("eng") == false)
						|| (currLang.equals("eng") == false && currLang.equals(itemLang) == false && lang.compareTo(itemLang) < 0)) {
					
						currentAnnotation.language = lang;
						currentAnnotation.URL = attributes.getValue("URL"); 
					}
				}
			}

		// end element
			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {

				String element = qName;
				
				if (parsingState == PARSE_OTHER) {
				// ignore everything different than  item/nodes|annotations

					enrycherParsingDepth--;
				}
				else if (parsingState == PARSE_METADATA) {
				}
				else if (parsingState == PARSE_NODES) {
					if (element.equals("nodes")) {
						parsingState = PARSE_OTHER;
						// Undoes the increment made when nodes started, so the closing root tag in
						// PARSE_OTHER brings depth back to 0.
						enrycherParsingDepth--;
					}
					else if (element.equals("node") && currentEntityMentions != null) {
					
						String sCnt = currentEntityMentions.entity.getAttribute("count");
						int cnt = AIUtils.parseInteger(sCnt, 0);
						// A node whose mentions all lacked a sentence id is taken out of the item
						// here. It stays in entityMentions, so endDocument may still set
						// attributes on it, but they no longer reach the item.
						if (cnt == 0) {
						
							// remove the entity : reflect the change on the ArrayList
							ArrayList<AISimpleElement> entities = currentItem.getEntities();
							entities.remove(currentEntityMentions.entity);
						}
						currentEntityMentions = null;
					}
				}
				else if (parsingState == PARSE_ANNOTATIONS) {
					if (element.equals("annotations")) {
						parsingState = PARSE_OTHER;
						enrycherParsingDepth--;
						logger.debug("Parse annotations - DONE");
					}
					else if (element.equals("annotation")) {
						currentAnnotation = null;
					}
				}
				
				// Cleared at every closing tag, so the buffer holds only the text since the
				// previous end tag.
				elementText.setLength(0);
			}

		// characters
			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
			// just append all for now

				elementText.append(ch, start, length);
			}

		// SAX errors
			@Override
			public void warning(SAXParseException e) throws SAXException {
				logger.warn("SAX handler warning", e);
			}

			@Override
			public void error(SAXParseException e) throws SAXException {
				// Recoverable errors are only logged, and parsing continues.
				logger.error("SAX handler error", e);
			}
		
	}
	
	
/**
* CLASS EnrycherTokensConverter
* 
* Converter class for getting tokens from materials enriched with Enrycher that do not have a language
* specific tolkenizer supported by AIAlyst or other
* 
*/
	public static class EnrycherTokensConverter extends EnrycherConverter.EnrycherTokensConverter {
	// The log4j logger
		protected static final Logger logger = LogManager.getLogger(EnrycherConverter.EnrycherTokensConverter.class.getName());
		
		private StringBuilder elementText;
		private ArrayList<String> tokens;

		private int parsingState;
		private int enrycherParsingDepth;		
		int sentencesDepth = 1;	// depth of the sentences element: item/sentences

		private static int PARSE_OTHER = 0;		// before or after required elements
		private static int PARSE_TEXT = 1;	// sentences with tokens
									
		
		private static final SAXParserFactory saxParserFactory = createSaxParserFactory();
		
		
//  -------------------------------------------------------------------------------

	// getTokens
		@Override
		public void getTokens(ArrayList<String> _tokens, AIRSSItem item, String enrycherText) throws AIException {

			// The caller's list is filled in place. Tokens already added stay there if parsing
			// fails.
			tokens = _tokens;
			
			// When a language tokenizer exists, enrycherText is ignored and may be null.
			if (AITokenizer.canTokenize(item.getLanguage())) {
			// use language specific tokenizer
			
				AITokenizer.tokenize(tokens, item.getFullText(), true);
			}
			else {
			// use default Enrycher techologies
				
				if (enrycherText == null) {
					throw new AIException("Cannot tokenze "+item.getLanguage()+". Enryched file not provided. Skip.");
				}
				
			// use Enrycher tolkenizer :
			// parse <token> elements within <sentences> elements
				try {
			
					// UTF-8 bytes match XML's default encoding when the text has no declaration.
					InputStream is = new ByteArrayInputStream(enrycherText.getBytes("UTF-8"));
					SAXParser parser;
					synchronized(saxParserFactory) {
						parser = saxParserFactory.newSAXParser();
					}
					parser.parse(is, this);
				}
				catch(ParserConfigurationException | SAXException | IOException e) {
					throw new AIException("Error parsing Enrycher string", e);
				}
			}
		}

		
		

	// SAX parsing 

		// start document
			@Override
			public void startDocument() throws SAXException {
				
				elementText = new StringBuilder(1024*16);	// might need to be clearedfor data parsing
				parsingState = PARSE_OTHER;
				enrycherParsingDepth = 0;
			}
		
		// stop document
			@Override
			public void endDocument() throws SAXException {

				elementText = null;
				tokens = null;
			}

		// start element
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

				String element = qName;
				
				if (parsingState == PARSE_OTHER) {
				// ignore everything different than <sentences> ... </sentences>
				
				// when depth == sentencesDepth the sentences element is expected
					if ( enrycherParsingDepth == sentencesDepth) {
						if (element.equals("sentences")) {
							parsingState = PARSE_TEXT;
						}
					}
					
					enrycherParsingDepth++;
				}
				
			}

		// end element
			@Override
			public void endElement(String uri, String localName, String qName) throws SAXException {

				String element = qName;
				// For a leaf token this is its trimmed text, for example "<token> dog </token>"
				// gives "dog".
				String s = elementText.toString().trim();
				
				if (parsingState == PARSE_OTHER) {
				// ignore everything different then sentences
				
					enrycherParsingDepth--;
				}
				else if (parsingState == PARSE_TEXT) {
				
					if (element.equals("sentences")) {
						parsingState = PARSE_OTHER;
						enrycherParsingDepth--;
					}
					else if (element.equals("token")) {
					// just add the token
						tokens.add(s);	// note that tokens should not be empty
					}
				}
				
				elementText.setLength(0);
			}

		// characters
			@Override
			public void characters(char[] ch, int start, int length) throws SAXException {
			// just append all for now

				elementText.append(ch, start, length);
			}

		// SAX errors
			@Override
			public void warning(SAXParseException e) throws SAXException {
				logger.warn("SAX handler warning", e);
			}

			@Override
			public void error(SAXParseException e) throws SAXException {
				logger.error("SAX handler error", e);
			}
		
	}
	
	
}
