/*
 * Reads one news-feed XML document with SAX and builds an AIRSS holding one AIRSSItem per article
 * element. Both load methods set the fallback and cut-off timestamps, create a parser from the
 * shared static factory and pass this object as the handler. The callbacks then run a small state
 * machine in parsingState: startElement opens nested blocks, characters collects text into
 * elementText, and endElement reads that text, stores it and returns to the enclosing state. At
 * each article's close the item is completed (source, dates, GUID, enclosures, cross-language
 * similarity maxima) and added to the result if it has a title. All per-parse data lives in
 * instance fields, so one instance must not run two parses at once, while the caller's maxCCA map
 * is updated across every parse.
 */
package si.valvivel.ailab.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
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
 * Extends DefaultHandler so the parser calls back into this object. Each load replaces the result
 * and the per-article scratch fields.
 */
public class NewsFeedDoc extends DefaultHandler {

    protected static final Logger logger = LogManager.getLogger(NewsFeedDoc.class.getName());

    // builder used to collect element characters
    private StringBuilder elementText;
    /**
     * Coordinates from the current source or location block. They are cleared when such a block
     * opens and closes, and a point is added only if both were seen.
     */
    private String tmpLat;
    private String tmpLon;
    /**
     * Source name and hostname of the current article, cleared at each article start and read at
     * article end to fill the source element.
     */
    private String tmpSrcName;
    private String tmpSrcHostname;
    private String tmpFeedTitle;
    /**
     * Feed URI of the current article, used as the source URL only when no hostname was given.
     */
    private String tmpFeedURI;
    /**
     * Language of the open similar-articles-lang block. It stays null when parseXLinks is false,
     * which makes every nested a element be skipped.
     */
    private String tmpXLang;
    private boolean parseXLinks = false;

    /**
     * Result of the running parse. A new instance is made per load and set to null on any parse
     * failure.
     */
    private AIRSS rss;
    /**
     * Item being built. It is non-null only between an article's start tag and its end tag.
     */
    private AIRSSItem currentItem;

    /**
     * Holds one of the PARSE_ constants. Only PARSE_OTHER accepts a new article, and each nested
     * block state goes back to PARSE_ARTICLE on its own closing tag.
     */
    private int parsingState;

    // states
    private static int PARSE_OTHER = 0;
    private static int PARSE_ARTICLE = 1;
    private static int PARSE_SOURCE = 2;
    private static int PARSE_FEED = 3;
    private static int PARSE_SIMILAR_ARTICLES = 4;
    private static int PARSE_LOCATION = 5;
    private static int PARSE_TAGS = 6;
    private static int PARSE_BODY = 7;
    /**
     * The body-rych and body-xlike blocks are skipped: their states do nothing except wait for the
     * matching closing tag.
     */
    private static int PARSE_ENRYCHER = 8;
    private static int PARSE_XLIKE = 9;


    /**
     * Shared by all instances. newSAXParser calls lock on it, while each parser made from it is
     * used by one call only.
     */
    private static SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

    // do not resolve external entities
    static {
        // A failure here is only logged, and parsing then goes on with the factory's default
        // entity handling.
        try {
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException | SAXException e) {
            logger.warn("Could not disable external entities", e);
        }
    }

    /**
     * One day after fileTimestamp. Item dates later than this are treated as invalid and replaced.
     */
    private Calendar allowedItemTimestamp;
    /**
     * Fallback publication date for items whose date is missing or too late.
     */
    private Calendar fileTimestamp;

    /**
     * Maps item language to a map from linked language to the highest similarity at or below
     * CCA_CUTOFF seen so far. The map belongs to the caller and is changed in place.
     */
    private Map<String, Map<String, Double>> maxCCA;

    /**
     * Link similarities above this value are not recorded in maxCCA.
     */
    private static final double CCA_CUTOFF = 0.95;


    /**
     * A null map turns off the maxCCA bookkeeping at article end.
     */
    public NewsFeedDoc(boolean _parseXLinks, Map<String, Map<String, Double>> _maxCCA) {
        this.parseXLinks =  _parseXLinks;
        maxCCA = _maxCCA;
    }

    /**
     * Returns the parsed AIRSS, or null if configuration, SAX or IO errors stop the parse. The
     * timestamp string is read with the news-feed date format, and null or an unparsable string
     * means the current time.
     */
    public AIRSS load(File f, String _fileTimestamp) {

        SimpleDateFormat df = AIUtils.getTimestampNewsFeedDateFormat();
        // Reset first so a failed timestamp parse cannot reuse values from an earlier load.
        fileTimestamp = null;
        allowedItemTimestamp = null;
        if (_fileTimestamp != null) {
            try {
             Date d = df.parse(_fileTimestamp);
             fileTimestamp = Calendar.getInstance();
             fileTimestamp.setTime(d);
             allowedItemTimestamp = Calendar.getInstance();
             allowedItemTimestamp.setTime(fileTimestamp.getTime());
             // The allowed limit is exactly one calendar day after the file time, so an item dated
             // 30 hours after the file time gets replaced.
             allowedItemTimestamp.add(Calendar.DAY_OF_YEAR, 1);
          }
          catch (ParseException pe) {
              logger.error("Error parsing file timestamp: {}. set to now.", _fileTimestamp);
          }
        }
        // Covers both a null argument and a parse failure.
        if (fileTimestamp == null) {
            fileTimestamp = Calendar.getInstance();
            allowedItemTimestamp = Calendar.getInstance();
            allowedItemTimestamp.setTime(fileTimestamp.getTime());
            allowedItemTimestamp.add(Calendar.DAY_OF_YEAR, 1);
        }

        try {
            // parse
            SAXParser parser;
            // The factory is static and shared by all instances, so parser creation is serialised.
            synchronized(saxParserFactory) {
                parser = saxParserFactory.newSAXParser();
            }
            // Created before parsing because endElement adds items into it. On an exception it is
            // set to null, so partial results are dropped.
            rss = new AIRSS();
            parser.parse(f, this);
        }
        catch (ParserConfigurationException pce) {
            rss= null;
            logger.error("Parser confing error when reading file {}", f.getAbsoluteFile(), pce);
        }
        catch (SAXException se) {
            rss= null;
            logger.error("SAX error reading file {}", f.getAbsoluteFile(), se);
        }
        catch (IOException ioe) {
            rss= null;
            logger.error("IO error reading file {}", f.getAbsoluteFile(), ioe);
        }
        return rss;
    }


    /**
     * Does not set fileTimestamp or allowedItemTimestamp; the values from the last load(File) call
     * on this instance are used. Before any load(File) call they are set from the current time.
     */
    public AIRSS load(InputStream is) {

        // Values are filled only when no earlier load set them. Cloning gives the limit its own
        // Calendar, one day after now.
        if (fileTimestamp == null) {
            fileTimestamp = Calendar.getInstance();
            allowedItemTimestamp = (Calendar) fileTimestamp.clone();
            allowedItemTimestamp.add(Calendar.DAY_OF_YEAR, 1);
        }
        try {
            SAXParser parser;
            synchronized(saxParserFactory) {
                parser = saxParserFactory.newSAXParser();
            }
            rss = new AIRSS();
            // Error handling matches load(File): any failure returns null.
            parser.parse(is, this);
        }
        catch (ParserConfigurationException pce) {
            rss= null;
            logger.error("Parser confing error when reading stream", pce);
        }
        catch (SAXException se) {
            rss= null;
            logger.error("SAX error reading stream", se);
        }
        catch (IOException ioe) {
            rss= null;
            logger.error("IO error reading stream", ioe);
        }
        return rss;
    }

    @Override
    public void startDocument() throws  SAXException {
        // A fresh buffer for each document, sized at 16K characters to begin with.
        elementText = new StringBuilder(16*1024);
        parsingState = PARSE_OTHER;
    }

    @Override
    public void endDocument() throws  SAXException {
        // After this the buffer is gone, so callbacks expect startDocument to run first.
        elementText = null;
        currentItem = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

        // Elements are matched by qualified name and the namespace URI is ignored.
        String element = qName;

        // An article start tag counts only outside any other article block.
        if (parsingState == PARSE_OTHER) {
           if (element.equals("article")) {
                currentItem = new AIRSSItem();
                // The feed's id is kept on the GUID element and later appears in the log message
                // for items without a title.
                String id = attributes.getValue("id");
                if (id != null) {
                    AISimpleElement guid = currentItem.getGuidElement();
                    guid.setAttribute("ijs:newsfeed", id);
                }
                // Cleared so source data from the previous article cannot leak into this one.
                tmpSrcName = null;
                tmpSrcHostname = null;
                tmpFeedTitle = null;
                tmpFeedURI = null;
                parsingState = PARSE_ARTICLE;
            }
        }
        else if (parsingState == PARSE_ARTICLE) {
            if (element.equals("source")) {
                parsingState = PARSE_SOURCE;
                tmpLat = null;
                tmpLon = null;
            }
            else if (element.equals("feed")) {
                parsingState = PARSE_FEED;
            }
            else if (element.equals("uri")) {

            }
            else if (element.equals("publish-date")) {

            }
            else if (element.equals("retrieved-date")) {

            }
            else if (element.equals("lang")) {

            }
            else if (element.equals("google_story_id")) {

            }
            else if (element.equals("story_id")) {

            }
            else if (element.equals("x-blb")) {

            }
            else if (element.equals("similar-articles-lang")) {
                // The lang attribute is read only when link parsing is on; otherwise tmpXLang
                // stays null and the links are skipped.
                parsingState = PARSE_SIMILAR_ARTICLES;
                tmpXLang = null;
                if (parseXLinks)
                    tmpXLang = attributes.getValue("lang");
            }
            else if (element.equals("location")) {
                parsingState = PARSE_LOCATION;
                tmpLat = null;
                tmpLon = null;
            }
            else if (element.equals("img")) {

            }
            else if (element.equals("tags")) {
                parsingState = PARSE_TAGS;
            }
            else if (element.equals("title")) {

            }
            else if (element.equals("body-cleartext")) {
                parsingState = PARSE_BODY;
            }
            else if (element.equals("body-rych")) {
                parsingState = PARSE_ENRYCHER;
            }
            else if (element.equals("body-xlike")) {
                parsingState = PARSE_XLIKE;
            }
        }
        else if (parsingState == PARSE_SOURCE) {
        }
        else if (parsingState == PARSE_FEED) {
        }
        else if (parsingState == PARSE_SIMILAR_ARTICLES) {
            // Each a element becomes one link carrying the block language, the sim value as
            // similarity and the linked article's id.
            if (element.equals("a")) {
                if (tmpXLang != null) {
                    AISimpleElement xLink = currentItem.createXLink();
                    xLink.setAttribute("lang", tmpXLang);
                    xLink.setAttribute("similarity", attributes.getValue("sim"));
                    xLink.setAttribute("newsfeedid", attributes.getValue("id"));
                }
            }
        }
        else if (parsingState == PARSE_LOCATION) {
        }
        else if (parsingState == PARSE_TAGS) {
        }
        else if (parsingState == PARSE_BODY) {
        }
        else if (parsingState == PARSE_ENRYCHER) {
        }
        else if (parsingState == PARSE_XLIKE) {
        }
    }


    @Override
    public void endElement(String uri, String localName, String qName) throws  SAXException {

        String element = qName;
        // The buffer is cleared at every end tag, so for a leaf element this is its own trimmed
        // text, and for a container it is whatever followed its last child.
        String text = elementText.toString().trim();

        if (parsingState == PARSE_OTHER) {
        }
        else if (parsingState == PARSE_ARTICLE) {
            // Completion steps run in order: description, source, dates, GUID, enclosures, link
            // maxima, then adding the item.
            if (element.equals("article")) {
                // set item description to first paragraph
                if (currentItem.getText().size() > 0)
                    currentItem.setDescription(currentItem.getText().get(0));
                // try to set source name and link (if not specified)
                AISimpleElement source = currentItem.getSourceElement();
                // URL preference is hostname, then feed URI; if neither is present the source URL
                // is left as it was.
                if (tmpSrcHostname != null) {
                    source.setAttribute("url", tmpSrcHostname);
                }
                else if (tmpFeedURI != null) {
                    source.setAttribute("url", tmpFeedURI);
                }
                if (tmpSrcName != null) {
                    source.setText(AIUtils.flattenToID(tmpSrcName));
                }
                else {
                    String ssUrl = source.getAttribute("url");
                    if (ssUrl != null) {
                        if (ssUrl.startsWith("www."))
                            ssUrl = ssUrl.substring(4);
                        source.setText(AIUtils.flattenToID(ssUrl));
                    }
                }

                // set pub date
                if (currentItem.getPubDate() == null) {
                    // A missing retrieved date falls back to the file timestamp.
                    currentItem.setPubDate(fileTimestamp);
                    SimpleDateFormat df = AIUtils.getTimestampISODateFormat();
                    logger.warn("Item pub date empty. Set to {}", df.format(currentItem.getPubDate().getTime()));
                }
                else if (currentItem.getPubDate().after(allowedItemTimestamp)) {
                    // Dates later than one day after the file time are replaced by the file time.
                    logger.warn("Item pub date not allowed {}. Set to file timestamp.", currentItem.getPubDate());
                    currentItem.setPubDate(fileTimestamp);
                }

                if (currentItem.getPubDatePublisher() == null) {
                    logger.warn("Item pub date publisher empty.");
                    // The publisher date falls back to the pub date, which the steps above have
                    // already corrected.
                    currentItem.setPubDatePublisher(currentItem.getPubDate());
                }
                else if (currentItem.getPubDatePublisher().after(allowedItemTimestamp)) {
                    logger.warn("Item pub date publisher not allowed {}. Set to pub date.", currentItem.getPubDatePublisher());
                    currentItem.setPubDatePublisher(currentItem.getPubDate());
                }

                // create GUID (an item with no title is ignored below)
                if (currentItem.getTitle() != null)
                    currentItem.createGuid();
                // set source id to all enclosures
                ArrayList<AISimpleElement> enclosures = currentItem.getEnclosures();
                // Read after the source text is set above, so enclosures get the final source id.
                String srcId = currentItem.getSource();
                String srcUrl = currentItem.getSourceElement().getAttribute("url");
                for (AISimpleElement enc: enclosures) {
                    enc.setAttribute("source", srcId);
                    // sourceUrl is added only when the URL is not null and not empty.
                    if (srcUrl != null && !srcUrl.equals(""))
                        enc.setAttribute("sourceUrl", srcUrl);
                }

                // X-LINKS
                if (maxCCA != null) {
                    // Items without a language skip the bookkeeping. A new inner map is created
                    // for the first item of each language.
                    String lang = currentItem.getLanguage();
                    if (lang != null) {
                        Map<String, Double> maxCCALang = maxCCA.get(lang);
                        if (maxCCALang == null) {
                            maxCCALang = new HashMap<String, Double>();
                            maxCCA.put(lang, maxCCALang);
                        }
                        for (AISimpleElement xlink: currentItem.getXLinks()) {
                            // A missing similarity counts as 0.0.
                            double dCCA = xlink.getAttribute("similarity", 0.0);
                            String xLang = xlink.getAttribute("lang");
                            // Example with a stored value of 0.70: a link at 0.80 replaces it,
                            // then a later 0.75 is skipped because 0.80 is not below it, and 0.97
                            // is never stored.
                            if (dCCA <= CCA_CUTOFF) {
                                Double dMax = maxCCALang.get(xLang);
                                if (dMax != null && !(dMax < dCCA)) {
                                    continue;
                                }
                                maxCCALang.put(xLang, dCCA);
                            }
                        }
                    }
                }
                // END X-LINKS

                if (currentItem.getTitle() != null && !currentItem.getTitle().equals(""))
                    rss.addItem(currentItem);
                else
                    logger.error("ignoring item id {} from {} with no title set.", currentItem.getGuidElement().getAttribute("ijs:newsfeed"), currentItem.getSource());
                // Resetting here lets the next article start tag be accepted from PARSE_OTHER.
                currentItem = null;
                parsingState = PARSE_OTHER;
            }
            else if (element.equals("uri")) {
                // A uri inside a feed block is handled in PARSE_FEED, so only the article's own
                // uri reaches this branch.
                currentItem.setLink(text);
            }
            else if (element.equals("publish-date")) {
                // A parse failure leaves the publisher date null, and article end then falls back
                // to the pub date.
                SimpleDateFormat sdf = AIUtils.getTimestampNewsFeedDateFormat();
                try {
                    Date d = sdf.parse(text);
                    Calendar c = Calendar.getInstance();
                    c.clear();
                    c.setTime(d);
                    currentItem.setPubDatePublisher(c);
                }
                catch (ParseException pe) {
                    logger.error("Error parsing publish-date", pe);
                }
            }
            else if (element.equals("retrieved-date")) {
                SimpleDateFormat sdf = AIUtils.getTimestampNewsFeedDateFormat();
                // An empty retrieved-date is skipped silently and is handled later by the
                // file-timestamp fallback.
                if (text == null || text.equals(""))
                    ;
                else {
                    try {
                        Date d = sdf.parse(text);
                        Calendar c = Calendar.getInstance();
                        c.clear();
                        c.setTime(d);
                        currentItem.setPubDate(c);
                    } catch (ParseException pe) {
                        logger.error("Error parsing retrieved-date", pe);
                    }
                }
            }
            else if (element.equals("lang")) {
                currentItem.setLanguage(text);
            }
            else if (element.equals("google_story_id")) {
                currentItem.setAttribute("google_story_id", text);
            }
            else if (element.equals("story_id")) {
                currentItem.setAttribute("story_id", text);
            }
            else if (element.equals("x-blb")) {
            }
            else if (element.equals("img")) {
                // Only a ".jpg" suffix gives image/jpeg; any other URL gets the generic "image"
                // type. The length is passed as -1.
                String sType = "image";
                if (text.endsWith(".jpg"))
                    sType = "image/jpeg";
                currentItem.addEnclosure(text, -1, sType);
            }
            else if (element.equals("title")) {
                currentItem.setTitle(text);
            }
        }
        else if (parsingState == PARSE_SOURCE) {
            // Name and hostname are held until article end, while country and city go straight
            // onto the source element.
            AISimpleElement source = currentItem.getSourceElement();
            if (element.equals("source")) {
                // A source point takes the city already stored and the tag "source", with latitude
                // and longitude joined by a space.
                parsingState = PARSE_ARTICLE;
                if (tmpLat != null && tmpLon != null) {
                    currentItem.addPoint(source.getAttribute("city"), "source", tmpLat + " " + tmpLon);
                }
                tmpLat = null;
                tmpLon = null;
            }
            if (element.equals("name")) {
                tmpSrcName = text;
            }
            if (element.equals("hostname")) {
                tmpSrcHostname = text;
            }
            else if (element.equals("country")) {
                source.setAttribute("country", text);
            }
            else if (element.equals("city")) {
                source.setAttribute("city", text);
            }
            else if (element.equals("latitude")) {
                tmpLat = text;
            }
            else if (element.equals("longitude")) {
                tmpLon = text;
            }
        }
        else if (parsingState == PARSE_FEED) {
            // Only the feed URI is used later, as a fallback source URL.
            if (element.equals("feed")) {
                parsingState = PARSE_ARTICLE;
            }
            else if (element.equals("title")) {
                tmpFeedTitle = text;
            }
            else if (element.equals("uri")) {
                tmpFeedURI = text;
            }
        }
        else if (parsingState == PARSE_SIMILAR_ARTICLES) {
            // The links themselves were made in startElement, so closing the block only restores
            // the article state.
            if (element.equals("similar-articles-lang")) {
                parsingState = PARSE_ARTICLE;
            }
        }
        else if (parsingState == PARSE_LOCATION) {
            if (element.equals("location")) {
                parsingState = PARSE_ARTICLE;
                if (tmpLat != null && tmpLon != null) {
                    // A location point has no name and no type, only "lat lon".
                    currentItem.addPoint(null, null, tmpLat + " " + tmpLon);
                }
                tmpLat = null;
                tmpLon = null;
            }
            else if (element.equals("latitude")) {
                tmpLat = text;
            }
            else if (element.equals("longitude")) {
                tmpLon = text;
            }
        }
        else if (parsingState == PARSE_TAGS) {
            if (element.equals("tags")) {
                parsingState = PARSE_ARTICLE;
            }
        }
        else if (parsingState == PARSE_BODY) {
            if (element.equals("body-cleartext")) {
                parsingState = PARSE_ARTICLE;
            }
            else if (element.equals("p")) {
                // Each paragraph is added in order, and the first one becomes the description at
                // article end.
                currentItem.addTextParagraph(text);
            }
        }
        else if (parsingState == PARSE_ENRYCHER) {
            if (element.equals("body-rych")) {
                parsingState = PARSE_ARTICLE;
            }
        }
        else if (parsingState == PARSE_XLIKE) {
            if (element.equals("body-xlike")) {
                parsingState = PARSE_ARTICLE;
            }
        }
        // Clearing after every end tag keeps one element's text out of the next.
        elementText.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws  SAXException {
        // The parser may deliver one element's text in several chunks, so chunks are appended.
        elementText.append(ch, start, length);
    }

    @Override
    public void warning(SAXParseException e) throws  SAXException {
        // Warnings and recoverable errors are only logged and parsing goes on. Fatal errors use
        // DefaultHandler's default, which throws, so load returns null.
        logger.warn("SAX handler warning", e);
    }

    @Override
    public void error(SAXParseException e) throws  SAXException {
        logger.error("SAX handler error", e);
    }

}
