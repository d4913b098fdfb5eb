package si.valvivel.ailab.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Every setting lives in static fields filled by init; an instance only owns the XML parser used
 * for HTTP replies. Until init has run, parseWikiText returns null for every language and getInfo
 * drops every entity as an unsupported language.
 */
public class WikiRetriever {
    static final Logger logger = LogManager.getLogger(WikiRetriever.class.getName());
    
    /**
     * States shared by both tokenizer state machines. S_NONE waits for a structural token;
     * S_MACRO_TAG_1 and S_MACRO_END_TAG_1 have seen one '{' or '}'; S_MACRO has seen '{{' and
     * takes the template name; S_DONE ends the read loop. The NAME_VALUE states follow "| name =
     * value" in articles, and S_ATTRIBUTION_BEGIN is the file-page parser's state after '|'.
     */
    private static final int S_NONE = 0;
    private static final int S_MACRO_TAG_1 = 1;
    private static final int S_MACRO_END_TAG_1 = 2;
    private static final int S_MACRO = 3;
    private static final int S_DONE = 5;
    private static final int S_NAME_VALUE_BEGIN = 6;
    private static final int S_NAME_VALUE_NAME_OK = 7;
    private static final int S_NAME_VALUE_EQ_OK = 8;
    private static final int S_ATTRIBUTION_BEGIN = 9;

    /**
     * Directory that holds wiki-properties.xml; the predefined list files named in it are resolved
     * relative to this directory.
     */
    private static File fSettingsRoot;
    /**
     * Prefix of the sized image path taken from the exportAPI element; null when the attribute is
     * absent, in which case calcWikiImage builds the plain file path with no sized part.
     */
    private static String imageWidth;

    /**
     * One configured infobox. A null type makes parseWikiText fall back to the language's
     * defaultType, and a null class or subclass leaves the value already in the attributes
     * unchanged.
     */
    private static class InfoboxMetadata{
        String name;
        String entityType;
        String entityClass;
        String entitySubclass;
    }

    /**
     * A rule that sets type, class and subclass when an infobox field's value contains value. The
     * value is stored lowercased and tested with a case-insensitive contains, not an equality
     * check.
     */
    private static class InfoboxConditionMetadata {
        String value;
        String entityType;
        String entityClass;
        String entitySubclass;
    }

    /**
     * Per-language endpoint settings. prefix is cut from an entity url to get its page name,
     * imagePrefix starts every built image url, url receives the export POST, and lang2 is the
     * code matched against the host of predefined urls.
     */
    private static class WikiAPIMetadata{
        String lang;
        String lang2;
        String prefix;
        String imagePrefix;
        String url;
        String defaultType;

    }

    /**
     * A license template recognised by a lowercase name prefix in start. attribution is true
     * unless the settings say "false", and free is false unless they say "true"; only free entries
     * let an image be kept.
     */
    private static class WikiCopyrightMetadata {
        String start;
        boolean attribution;
        boolean free;
    }

    /**
     * A forced classification for one page id from a predefined list. When it matches, it takes
     * precedence over both infobox and condition classification.
     */
    private static class WikiPredefinedInfo{
        String id;
        String wikiType;
        String wikiClass;
        String wikiSubclass;
    }

    /**
     * Maps lang2 to lang so that predefined urls, which carry the short code in their host, can be
     * filed under the language key used everywhere else.
     */
    private static Map<String,String> iso2toIso3lang = new HashMap<>();
    /**
     * Language, then lowercase full template name, to infobox metadata. It is consulted first when
     * a template name is seen.
     */
    private static Map<String,Map<String,InfoboxMetadata>> infoboxMetadataExactMap = new TreeMap<>();
    /**
     * Language, then lowercase first word of a template name, to infobox metadata; used when the
     * exact map has no entry. Its key set also decides which languages getInfo accepts.
     */
    private static Map<String,Map<String,InfoboxMetadata>> infoboxMetadataRootMap = new TreeMap<>();
    /**
     * Language, then lowercase field name, to conditions kept in settings order. The first
     * condition whose value is contained in the field value wins for that field.
     */
    private static Map<String,Map<String,ArrayList<InfoboxConditionMetadata>>> infoboxConditionMetadataMap = new TreeMap<>();
    /**
     * Language, then lowercase wiki field name, to the output attribute name under which the field
     * value is stored.
     */
    private static Map<String,Map<String,String>> attributesMetadataMap = new TreeMap<>();
    /**
     * Keyed by lang. callAndParse and calcWikiImage also look up the key "commons", so the second
     * image pass needs an export entry with that lang.
     */
    private static Map<String,WikiAPIMetadata> wikipediaURLs = new TreeMap<>();
    /**
     * Lowercase full template names that are never taken as the infobox, even when the exact or
     * root map matches them.
     */
    private static Set<String> notInfobox = new TreeSet<>();
    /**
     * Checked in settings order; the first entry whose start prefixes a template name decides the
     * license.
     */
    private static ArrayList<WikiCopyrightMetadata> wikiCopyrightMetadata = new ArrayList<>();

    /**
     * Language, then page id (the url tail after the fourth slash), to forced classification.
     * Filled from the predefined lists in init.
     */
    private static Map<String,Map<String,WikiPredefinedInfo>> wikiPredefinedItems = new HashMap<>();

    /**
     * Per-instance factory and builder used by callWikipedia; the constructor configures them
     * before the first request.
     */
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db;

    /**
     * Constant false, so every SUPERDEBUG logging branch is skipped at run time.
     */
    private final static boolean SUPERDEBUG = false;
    
    /**
     * An input entity and the holder of its results. callAndParse sets wiki, and calcWikiImage
     * sets imageOK so that the commons pass skips images that are already resolved.
     */
    public static class EntityBasicInfo {
        String lang;
        String url;
        String id;
        String enityType;
        String entityXClass;
        String displayName;
        EntityWikiInfo wiki;
        /**
         * Cached page name, computed lazily by getName.
         */
        private String name;
        boolean imageOK = false;
        String predefined;

        /**
         * Builds an entity with no predefined value.
         */
        public EntityBasicInfo(String _lang, String _url, String _id, String _entityType, String _entityXClass, String _displayName) {
            this(_lang, _url, _id, _entityType, _entityXClass, _displayName, null);
        }

        public EntityBasicInfo(String _lang, String _url, String _id, String _entityType, String _entityXClass, String _displayName, String _predefined) {
            lang = _lang;
            url = _url;
            id = _id;
            enityType = _entityType;
            entityXClass = _entityXClass;
            displayName = _displayName;
            predefined = _predefined;
        }

        public String getLang() {
            return lang;
        }

        public String getUrl() {
            return url;
        }

        public String getId() {
            return id;
        }
        
        /**
         * Cuts the language's url prefix off url and caches the result; for prefix "base/" and url
         * "base/Some_Page" the name is "Some_Page". The language must have an export entry. A url
         * without that prefix is logged and yields null, and since nothing is cached the check
         * runs again on every later call.
         */
        public String getName(){
            if (name == null) {
                String prefix = wikipediaURLs.get(getLang()).prefix;
                int prefixLen = prefix.length();
                if (url.startsWith(prefix)) {
                    name = url.substring(prefixLen);
                }
                else
                    logger.error("Url format not recognised: {}", url);
            }
            return name;
        }

        /**
         * Turns the image file name in the attributes into a full url using the imagePrefix of
         * lang, which is either the article language or "commons". It sets imageOK first, so a
         * second call only logs a warning and still rebuilds the value.
         */
        protected void calcWikiImage(String lang) {
            if (imageOK)
                logger.warn("Image already calculated!");
            imageOK = true;
            
            String imageName = wiki.attributes.get("image");
            // File names ending in .pdf or .djvu, in any letter case, are dropped and no url is
            // built.
            if (imageName != null && (imageName.toLowerCase().endsWith(".pdf") || imageName.toLowerCase().endsWith(".djvu"))) {
                logger.warn("Ignore image: {}", imageName);
                wiki.attributes.remove("image");
                imageName = null;
            }
            if (imageName != null) {
                wiki.attributes.put("image", imageName);
                String md5 = AIUtils.createMD5Hash(imageName);
                // The directory part comes from the MD5 of the name: for a hash starting "a1" and
                // name X.jpg the url is imagePrefix + "a/a1/X.jpg".
                String image =  wikipediaURLs.get(lang).imagePrefix + md5.substring(0,1) + "/" + md5.substring(0,2) + "/" + imageName;
                // With an imageWidth such as "200px-", the example above becomes imagePrefix +
                // "a/a1/X.jpg/200px-X.jpg".
                if (imageWidth != null) {
                    image += "/" + imageWidth + imageName;
                    // A name ending in svg gets ".png" after its sized part; without imageWidth
                    // the svg path stays as it is.
                    if (imageName.toLowerCase().endsWith("svg")) {
                        image += ".png";
                    }
                }
                wiki.attributes.put("image", image);
            }
        }

        public String getEnityType() {
            return enityType;
        }

        public String getEntityXClass() {
            return entityXClass;
        }

        public String getDisplayName() {
            return displayName;
        }

        public EntityWikiInfo getWiki() {
            return wiki;
        }
    }
    
    /**
     * Result for one article. After parseWikiText, attributes always hold predefined-type, type,
     * class and subclass. A redirect stub made by callAndParse carries only redirectedName and has
     * empty attributes.
     */
    public static class EntityWikiInfo {
        String infobox;
        String redirectedName;
        boolean predefinedInfobox = false;
        Map<String,String> attributes = new HashMap<>();

        public String getInfobox() {
            return infobox;
        }

        public boolean isPredefinedInfobox() {
            return predefinedInfobox;
        }

        public String getRedirectedName() {
            return redirectedName;
        }

        public Map<String,String> getAttributes() {
            return attributes;
        }
    }

    /**
     * Filled by parseFileInfoText. wikiCopyrightMetadata stays null when no configured license
     * template was found, and attribution stays null unless the license is free, requires
     * attribution and text was captured.
     */
    public static class ImageWikiInfo {
        String name;
        String attribution;
        WikiCopyrightMetadata wikiCopyrightMetadata;
    }

    /**
     * If the factory rejects one of these settings, the exception is only logged and db stays
     * null.
     */
    public WikiRetriever() {
        try {
            // responses come from the network: no external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            logger.error("Can't believe this.");    // will never happen
        }
    }
    
    /**
     * Only '{', '}', '|', '=', line breaks and other control characters stay outside words. A word
     * token is therefore a whole run of text, spaces included, up to one of those characters.
     * Leading blanks are skipped and trailing ones kept, hence the trim() calls in the parsers. A
     * field value ends at the first newline, '|' or '='.
     */
    private StreamTokenizer getTokenizer(Reader r) {
        StreamTokenizer ret = new StreamTokenizer(r);
        ret.ordinaryChars('-', '9');    // no number parsing: '-', '.' and digits are word characters below
        ret.slashSlashComments(false);
        ret.slashStarComments(false);
        ret.ordinaryChar('/');
        ret.ordinaryChar('=');
        ret.wordChars('\'', '\'');  // word: I don't have a PhD
        ret.wordChars('\"', '\"');  // word: he said "I don't have a PhD"
        ret.wordChars('!', '!');  // word: html comment pt 1

        ret.wordChars('#', '&');    //  word: category:..
        ret.wordChars('(', '/');    //  word: word (checked parts in getTokenizer)
        ret.wordChars(':', '<');    //  word: html comment
        ret.wordChars('>', '@');    //  word: html comment
        ret.wordChars('[', 'z');    //  word
        ret.wordChars('~', '~');    //  word: definitions

        ret.wordChars(' ', ' ');  // word: I don't have a PhD
        ret.wordChars('0', '9');  // word: no numbers
        ret.wordChars('.','.');
        ret.wordChars('-','-');
        return ret;
    }

    /**
     * The two-argument form passes a null title, so no predefined entry can match.
     */
    protected EntityWikiInfo parseFile(String language, String fName) throws IOException {
        return parseFile(language, null, fName);
    }

    /**
     * Reads the file as UTF-8 and parses it as article markup; the reader is closed by
     * try-with-resources even if parsing throws.
     */
    protected EntityWikiInfo parseFile(String language, String name, String fName) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(new File(fName)), "UTF-8")) {
            return parseWikiText(language, name, r);
        }
    }

    /**
     * Parses a local file-description page into a local ImageWikiInfo, so the license outcome is
     * visible only through the parser's logging.
     */
    protected void parseFileInfo(String fName) throws IOException {
        ImageWikiInfo imageWikiInfo = new ImageWikiInfo();
        try (Reader r = new InputStreamReader(new FileInputStream(new File(fName)), "UTF-8")) {
            parseFileInfoText(r, imageWikiInfo);
        }
    }

    /**
     * Reads tokens, counts '{{' '}}' nesting and takes the first matching template as the infobox,
     * recording its depth. After that, each "| name = value" is mapped to an attribute or tested
     * against conditions, and reading stops when the infobox's own '}}' arrives. Classification
     * precedence: predefined, then the infobox, then conditions, with a later matching field
     * overriding an earlier one. Returns null when the language has no infobox settings.
     */
    private EntityWikiInfo parseWikiText(String language, String title, Reader r) throws IOException {
        ArrayList<String> stack = new ArrayList<>();

        Map<String, WikiPredefinedInfo> languagePredefinedItems = wikiPredefinedItems.get(language);
        if (languagePredefinedItems == null)
            languagePredefinedItems = new HashMap<>();

        Map<String, InfoboxMetadata> languageInfoboxesExact = infoboxMetadataExactMap.get(language);
        Map<String, InfoboxMetadata> languageInfoboxesRoot = infoboxMetadataRootMap.get(language);
        Map<String, ArrayList<InfoboxConditionMetadata>> languageConditions = infoboxConditionMetadataMap.get(language);
        Map<String,String> languageAttributes = attributesMetadataMap.get(language);
        WikiAPIMetadata languageWikiAPIMetadata = wikipediaURLs.get(language);
        if (languageInfoboxesExact == null) {
            logger.error("Infobox params for {} not defined.", language);
            return null;
        }

        EntityWikiInfo info = new EntityWikiInfo();
        // Defaults that remain when neither a predefined entry, an infobox nor a condition
        // applies.
        info.attributes.put("predefined-type", "false");
        info.attributes.put("type", "entity");
        info.attributes.put("class", "other");
        info.attributes.put("subclass", "undefined");

        // The title must match the id taken from the predefined list urls. Both article passes in
        // callAndParse pass it with spaces turned into underscores.
        WikiPredefinedInfo wikiPredefinedInfo = languagePredefinedItems.get(title);
        // Setting predefined-type to "true" stops both the infobox and the condition branches from
        // changing type, class or subclass.
        if (wikiPredefinedInfo != null) {
            info.attributes.put("predefined-type", "true");
            info.attributes.put("type", wikiPredefinedInfo.wikiType);
            info.attributes.put("class", wikiPredefinedInfo.wikiClass);
            info.attributes.put("subclass", wikiPredefinedInfo.wikiSubclass);
        }
        StreamTokenizer st = getTokenizer(r);

        int state = S_NONE;

        int depth = 0;
        String nvName = null;

        int infoboxDepth = -1;

        // Each state that gets an unexpected token passes it to checkBrackets instead of dropping
        // it, so a '{', '}' or '|' always starts its own sequence.
        while (st.nextToken() != StreamTokenizer.TT_EOF) {
            if (SUPERDEBUG)
                logger.debug("IS: {}  word: {}", state, st.sval);
            switch (state) {
                // Plain words outside a recognised sequence are ignored here.
                case S_NONE :
                    state = checkBrackets(st);
                    break;

                // A lone '{' followed by anything else is re-examined, so "{x" does not open a
                // template.
                case S_MACRO_TAG_1 :
                    if (st.ttype == '{') {
                        state = S_MACRO;
                        depth++;
                    }
                    else
                        state = checkBrackets(st);
                    break;

                // The token after '{{' names the template. A non-word such as a third '{' is
                // re-dispatched, and "NO-NAME" is still pushed so the stack stays in step with
                // depth.
                case S_MACRO :
                    state = S_NONE;
                    String macroName = "NO-NAME";
                    if (st.ttype == StreamTokenizer.TT_WORD) {
                        macroName = st.sval.trim();
                        int comment = macroName.indexOf("<!--");
                        // An HTML comment is cut only when it follows some text: "Infobox person
                        // <!-- x -->" gives "Infobox person".
                        if (comment > 0)
                            macroName = macroName.substring(0, comment).trim();
                        // Searched only until an infobox is found, at any depth; later templates,
                        // including those nested inside the infobox, are never candidates.
                        if (infoboxDepth < 0) { // have to have this constraint - nesting
                            InfoboxMetadata infoboxMetadata = languageInfoboxesExact.get(macroName.toLowerCase());
                            if (infoboxMetadata == null) {
                                // Root fallback uses the text before the first space, so "Infobox
                                // football club" is looked up as "infobox" when it has no exact
                                // entry.
                                String macroRootName = macroName;
                                int space = macroRootName.indexOf(" ");
                                if (space > 0) {
                                    macroRootName = macroRootName.substring(0, space);
                                }
                                infoboxMetadata = languageInfoboxesRoot.get(macroRootName.toLowerCase());
                            }
                            if (infoboxMetadata != null && !notInfobox.contains(macroName.toLowerCase())) {
                                info.infobox = macroName;
                                // This is always true inside this branch, so the condition step
                                // below applies to every matched infobox.
                                info.predefinedInfobox = infoboxMetadata != null;
                                if (info.predefinedInfobox && !info.attributes.get("predefined-type").equals("true")) {
                                    logger.info("infobox class/subclass: {}/{}", infoboxMetadata.entityClass, infoboxMetadata.entitySubclass);

                                    if (infoboxMetadata.entityType != null)
                                        info.attributes.put("type", infoboxMetadata.entityType);
                                    else
                                        info.attributes.put("type", languageWikiAPIMetadata.defaultType);
                                    if (infoboxMetadata.entityClass != null)
                                        info.attributes.put("class", infoboxMetadata.entityClass);
                                    if (infoboxMetadata.entitySubclass != null)
                                        info.attributes.put("subclass", infoboxMetadata.entitySubclass);

                                }
                                logger.info("found infobox {}. predefined={}", info.infobox, info.predefinedInfobox);
                                // The recorded depth is both the stop marker for S_MACRO_END_TAG_1
                                // and the gate (> 0) for collecting name/value pairs.
                                infoboxDepth = depth;
                            }
                        }
                    }
                    else {
                        state = checkBrackets(st);
                    }
                    // Pushed together with depth++ and popped together with depth--, so stack size
                    // follows depth and formatMacro can index it.
                    stack.add(macroName);
                    if (SUPERDEBUG)
                        logger.debug("Got: {}", formatMacro(depth, stack));
                    break;

                // A second '}' closes the innermost template. A close at depth 0 is only logged
                // and changes nothing.
                case S_MACRO_END_TAG_1:
                    if (st.ttype == '}') {
                        if (depth < 1)
                            logger.error("Reached end of undefined macro");
                        else {
                            // Closing the template at the infobox's depth ends parsing, so text
                            // after the infobox is never read.
                            if (depth == infoboxDepth)
                                state = S_DONE;
                            stack.remove(stack.size()-1);
                            depth--;
                        }
                        if (state != S_DONE)
                            state = S_NONE;
                    }
                    else
                        state = checkBrackets(st);
                    break;

                // The word after '|' is the field name, with trailing spaces trimmed: "| image =
                // Foo bar.jpg" gives the name "image".
                case S_NAME_VALUE_BEGIN:
                    if (st.ttype == StreamTokenizer.TT_WORD) {
                        nvName = st.sval.trim();
                        state = S_NAME_VALUE_NAME_OK;
                        if (SUPERDEBUG)
                            logger.info("Name: {}", nvName);
                    }
                    else {
                        state = checkBrackets(st);
                    }
                    break;

                // A '|' word not followed by '=', such as a positional parameter or a link label,
                // is dropped here.
                case S_NAME_VALUE_NAME_OK:
                    if (st.ttype == '=')
                        state = S_NAME_VALUE_EQ_OK;
                    else
                        state = checkBrackets(st);
                    break;

                case S_NAME_VALUE_EQ_OK:
                    if (st.ttype == StreamTokenizer.TT_WORD) {
                        String nvValue = st.sval.trim();

                        ///////////////// check for some universal tags
                        if (infoboxDepth > 0) {
                            String newsMachineName = languageAttributes.get(nvName.toLowerCase());
                            if (newsMachineName != null) { // it's attribute
                                // Link syntax is reduced to a file name: "[[File:Foo bar.jpg"
                                // becomes "Foo_bar.jpg", and "[[Foo.jpg]]" (no colon) drops the
                                // first two characters and then cuts at ']' to give "Foo.jpg".
                                // Spaces become underscores so the name matches the titles built
                                // in callAndParse.
                                if (newsMachineName.equals("image")) { // only set image if it's first - infobox - image
                                    if (nvValue.toLowerCase().startsWith("[[")) {
                                        int i = nvValue.indexOf(":");
                                        if (i < 0)
                                            i = 1;  // just remove the [[
                                        nvValue = nvValue.substring(i+1);
                                    }
                                    int bracketIndex = nvValue.indexOf("]");
                                    if (bracketIndex > -1)
                                        nvValue = nvValue.substring(0, bracketIndex);
                                    
                                    nvValue = nvValue.trim().replaceAll(" ", "_");
                                }
                                logger.info("[{}==>{}={}]", nvName, newsMachineName, nvValue);
                                // The first value wins, so when two wiki fields map to one output
                                // name the earlier one in the text is kept. Mappings onto the
                                // preset type, class, subclass or predefined-type keys never take
                                // effect here.
                                if (info.attributes.containsKey(newsMachineName)) {
                                    logger.info("Attribute already set. Ignore");
                                }
                                else
                                    info.attributes.put(newsMachineName, nvValue);
                            }
                            else { // not attribute - conditions
                                if(info.predefinedInfobox) { // only do this in our recognized infoboxes
                                    nvName = nvName.toLowerCase();
                                    // Numbered fields are folded so one condition covers them all:
                                    // when the suffix passes AIUtils.isInteger, "label12" becomes
                                    // "label" and "data3" becomes "data".
                                    if (nvName.startsWith("label")) {
                                        String labelCount = nvName.substring("label".length());
                                        if (AIUtils.isInteger(labelCount))
                                            nvName = "label";
                                    } else if (nvName.startsWith("data")) {
                                        String labelCount = nvName.substring("data".length());
                                        if (AIUtils.isInteger(labelCount))
                                            nvName = "data";
                                    }
                                    if (!info.attributes.get("predefined-type").equals("true")) {
                                        ArrayList<InfoboxConditionMetadata> c = languageConditions.get(nvName.toLowerCase());
                                        if (c != null) {
                                            for (InfoboxConditionMetadata cond : c) {
                                                // The test is a case-insensitive contains. Only the
                                                // first matching condition for this field applies; a
                                                // later field can still override it.
                                                if (nvValue.toLowerCase().contains(cond.value.toLowerCase())) {
                                                    logger.info("condition class and subclass: {}/{}", cond.entityClass, cond.entitySubclass);
                                                    if (cond.entityType != null)
                                                        info.attributes.put("type", cond.entityType);
                                                    else
                                                        info.attributes.put("type", languageWikiAPIMetadata.defaultType);
                                                    if (cond.entityClass != null)
                                                        info.attributes.put("class", cond.entityClass);
                                                    if (cond.entitySubclass != null)
                                                        info.attributes.put("subclass", cond.entitySubclass);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Returning to S_NONE lets the next '|' start a new pair through
                        // checkBrackets.
                        state = S_NONE;
                    }
                    else {
                        // A value that begins with a structural token, such as "= {{convert", is
                        // not stored; the token is re-dispatched so the nested template is
                        // counted.
                        state = checkBrackets(st);
                    }
                    break;
            }
            if (state == S_DONE) {
                logger.info("Infobox done. stop.");
                break;
            }
        }
        // Closes the reader it was given; parseFile's try-with-resources closes it again.
        r.close();
        return info;
    }

    /**
     * Maps the three structural characters to the state waiting for the next token, and anything
     * else to S_NONE.
     */
    private int checkBrackets(StreamTokenizer st) {
        int state;
        if (st.ttype == '{')
            state = S_MACRO_TAG_1;
        else if (st.ttype == '}')
            state = S_MACRO_END_TAG_1;
        else if (st.ttype == '|')
            state = S_NAME_VALUE_BEGIN;
        else
            state = S_NONE;
        return state;
    }

    /**
     * Configured exactly like getTokenizer, so words run up to '{', '}', '|', '=' or a line break.
     */
    private StreamTokenizer getFileTokenizer(Reader r) {
        StreamTokenizer ret = new StreamTokenizer(r);
        ret.ordinaryChars('-', '9');    // no number parsing: '-', '.' and digits are word characters below
        ret.slashSlashComments(false);
        ret.slashStarComments(false);
        ret.ordinaryChar('/');
        ret.ordinaryChar('=');
        ret.wordChars('\'', '\'');  // word: I don't have a PhD
        ret.wordChars('\"', '\"');  // word: he said "I don't have a PhD"
        ret.wordChars('!', '!');  // word: html comment pt 1

        ret.wordChars('#', '&');    //  word: category:..
        ret.wordChars('(', '/');    //  word: word (checked parts in getTokenizer)
        ret.wordChars(':', '<');    //  word: html comment
        ret.wordChars('>', '@');    //  word: html comment
        ret.wordChars('[', 'z');    //  word
        ret.wordChars('~', '~');    //  word: definitions

        ret.wordChars(' ', ' ');  // word: I don't have a PhD
        ret.wordChars('0', '9');  // word: no numbers
        ret.wordChars('.','.');
        ret.wordChars('-','-');
        return ret;
    }

    /**
     * Looks for the first template, at any depth, whose lowercase name starts with a configured
     * license prefix, and records its depth. If that license needs attribution, the first word
     * after a '|' at that depth is kept as the attribution text, whether it is a positional value
     * or a parameter name. A "self" template instead checks its first '|' word against the license
     * prefixes. Reading stops at the first '}}' once a license is known or the recorded template
     * closes.
     */
    private void parseFileInfoText(Reader r, ImageWikiInfo imageWikiInfo) throws IOException {
        ArrayList<String> stack = new ArrayList<>();

        StreamTokenizer st = getFileTokenizer(r);

        int state = S_NONE;

        int depth = 0;

        String attribution = null;

        int copyrightDepth = -1;

        WikiCopyrightMetadata wci = null;
        boolean bParseSelfCopyright = false;

        while (st.nextToken() != StreamTokenizer.TT_EOF) {
            if (SUPERDEBUG)
                logger.debug("IS: {}  word: {}", state, st.sval);
            switch (state) {
                case S_NONE :
                    state = checkInfoBrackets(st);
                    // Self mode lasts only until its next token; anything other than '|' right
                    // after "{{self" cancels it and lets later templates be matched again.
                    if (state != S_ATTRIBUTION_BEGIN) {
                        if (bParseSelfCopyright) {
                            bParseSelfCopyright = false;
                            copyrightDepth = -1;
                        }
                    }
                    break;

                case S_MACRO_TAG_1 :
                    if (st.ttype == '{') {
                        state = S_MACRO;
                        depth++;
                    }
                    else
                        state = checkInfoBrackets(st);
                    break;

                case S_MACRO :
                    state = S_NONE;
                    String macroName = "NO-NAME";
                    if (st.ttype == StreamTokenizer.TT_WORD) {
                        macroName = st.sval.trim();
                        int comment = macroName.indexOf("<!--");
                        if (comment > 0)
                            macroName = macroName.substring(0, comment).trim();
                        if (copyrightDepth < 0) { // have to have this constraint - nesting
                            for (WikiCopyrightMetadata w : wikiCopyrightMetadata) {
                                if (macroName.toLowerCase().startsWith(w.start)) {
                                    wci = w;
                                    break;
                                }
                            }
                            if (wci != null)
                                copyrightDepth = depth;
                            // For {{self|cc-by-sa-4.0}} the name "self" records the depth and
                            // waits for the first parameter, which S_ATTRIBUTION_BEGIN tests
                            // against the license prefixes.
                            if (macroName.toLowerCase().equals("self")) {
                                copyrightDepth = depth;
                                bParseSelfCopyright = true;
                            }
                        }
                    }
                    else {
                        state = checkInfoBrackets(st);
                    }
                    stack.add(macroName);
                    if (SUPERDEBUG)
                        logger.debug("Got: {}", formatMacro(depth, stack));
                    break;

                case S_ATTRIBUTION_BEGIN:
                    if (st.ttype == StreamTokenizer.TT_WORD) {
                        // Attribution is captured once, only inside the matched template at its
                        // own depth, and only when that license requires it.
                        if (attribution == null && depth == copyrightDepth && copyrightDepth > -1 && wci != null && wci.attribution) {
                            attribution = st.sval.trim();
                            logger.debug("Attribution: {}", attribution);
                        }
                        else if (depth == copyrightDepth && copyrightDepth > -1 && wci == null && bParseSelfCopyright) {
                            for (WikiCopyrightMetadata w : wikiCopyrightMetadata) {
                                String s = st.sval.trim();
                                if (s.toLowerCase().startsWith(w.start)) {
                                    wci = w;
                                    break;
                                }
                            }
                        }
                        state = S_NONE;
                    }
                    else {
                        state = checkInfoBrackets(st);
                    }
                    if (bParseSelfCopyright) {
                        bParseSelfCopyright = false;
                        copyrightDepth = -1;
                    }

                    break;

                case S_MACRO_END_TAG_1:
                    if (st.ttype == '}') {
                        if (depth < 1)
                            logger.error("Reached end of undefined macro");
                        else {
                            // Once a license is known, any '}}' ends parsing, even one that closes
                            // a template nested inside the license template.
                            if (depth == copyrightDepth || wci != null)
                                state = S_DONE;
                            stack.remove(stack.size()-1);
                            depth--;
                        }
                        if (state != S_DONE)
                            state = S_NONE;
                    }
                    else
                        state = checkInfoBrackets(st);
                    break;

            }
            if (state == S_DONE) {
                logger.info("Infobox done. stop.");
                break;
            }
        }
        r.close();
        // Without a license, imageWikiInfo is left untouched. With one, the text is kept only when
        // the license is free and needs attribution.
        if (wci != null) {
            imageWikiInfo.wikiCopyrightMetadata = wci;
            if (wci.free && wci.attribution && attribution != null) {
                imageWikiInfo.attribution = attribution;
            }
            logger.info("Copyright with attribution: {}|{}",imageWikiInfo.wikiCopyrightMetadata.start, imageWikiInfo.attribution);
        }
    }

    /**
     * Same mapping as checkBrackets, except that '|' leads to the attribution state, since file
     * pages do not track name/value pairs.
     */
    private int checkInfoBrackets(StreamTokenizer st) {
        int state;
        if (st.ttype == '{')
            state = S_MACRO_TAG_1;
        else if (st.ttype == '}')
            state = S_MACRO_END_TAG_1;
        else if (st.ttype == '|')
            state = S_ATTRIBUTION_BEGIN;
        else
            state = S_NONE;
        return state;
    }

    /**
     * One '*' per nesting level, then the current template's name: depth 2 with stack ["Infobox
     * x", "convert"] gives "**convert". Called only right after a push, so depth is at least 1.
     */
    private String formatMacro(int depth, ArrayList<String>stack) {
        String s = "";
        for (int i = 0; i < depth; i++)
            s += "*";
        s += stack.get(depth-1);
        return s;
    }

    public static void init(File _fSettingsRoot) {
        fSettingsRoot = _fSettingsRoot;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(new FileInputStream(new File(fSettingsRoot, "wiki-properties.xml")));

            Element exportRoot = (Element) doc.getElementsByTagName("exportAPI").item(0);
            // hasAttribute is needed because DOM getAttribute returns an empty string, not null,
            // for a missing attribute.
            imageWidth = exportRoot.hasAttribute("imageWidth") ? exportRoot.getAttribute("imageWidth") : null;
            NodeList nlExport = exportRoot.getElementsByTagName("export");
            logger.info("found {} export api urls.", nlExport.getLength());
            for (int i = 0; i < nlExport.getLength(); i++) {
                Element e = (Element) nlExport.item(i);
                WikiAPIMetadata wikiAPIMetadata = new WikiAPIMetadata();

                wikiAPIMetadata.lang = e.getAttribute("lang");
                wikiAPIMetadata.lang2 = e.getAttribute("lang2");
                // Registered before any predefined list is read, so each list line can be filed
                // under its language key.
                iso2toIso3lang.put(wikiAPIMetadata.lang2, wikiAPIMetadata.lang);
                wikiAPIMetadata.prefix =  e.getAttribute("prefix");
                wikiAPIMetadata.imagePrefix =  e.getAttribute("imagePrefix");
                wikiAPIMetadata.url = e.getAttribute("url");
                wikiAPIMetadata.defaultType = e.getAttribute("defaultType");

                wikipediaURLs.put(wikiAPIMetadata.lang, wikiAPIMetadata);
            }
            // Each predefined element names a list file; its type, class and subclass apply to
            // every url in that file.
            NodeList nlPredefinedLists = doc.getElementsByTagName("predefined");
            logger.info("found {} predefined lists.", nlPredefinedLists.getLength());

            for (int i = 0; i < nlPredefinedLists.getLength(); i++) {
                Element e = (Element) nlPredefinedLists.item(i);
                String wikiType = e.getAttribute("type");
                String wikiClass = e.getAttribute("class");
                String wikiSubclass = e.getAttribute("subclass");
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fSettingsRoot, e.getAttribute("file"))), "utf-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    // each line is a url: <scheme>://<iso2 lang>.<host>/<path>/<wiki id>; the id keeps
                    // any slashes, and a blank or shorter line is skipped
                    String[] arrLine = line.split("/", 5);
                    if (arrLine.length < 5) continue;
                    String iso2Lang = arrLine[2].split("\\.")[0];
                    String wikiID =arrLine[4];
                    logger.info("predefined: {}/{}", iso2Lang, wikiID);
                    String iso3Lang = iso2toIso3lang.get(iso2Lang);
                    // Urls whose short code has no export entry are skipped.
                    if (iso3Lang == null) {
                        logger.warn("Lang not supported: {}", iso2Lang);
                        continue;
                    }
                    Map<String, WikiPredefinedInfo> predefinedInfoLang = wikiPredefinedItems.get(iso3Lang);
                    if (predefinedInfoLang == null) {
                        predefinedInfoLang = new HashMap<>();
                        wikiPredefinedItems.put(iso3Lang, predefinedInfoLang);
                    }
                    WikiPredefinedInfo predefinedInfo = new WikiPredefinedInfo();
                    predefinedInfo.id = wikiID;
                    predefinedInfo.wikiType = wikiType;
                    predefinedInfo.wikiClass = wikiClass;
                    predefinedInfo.wikiSubclass = wikiSubclass;

                    // A repeated id is overwritten, so the last list that names a page decides its
                    // classification.
                    predefinedInfoLang.put(wikiID, predefinedInfo);
                }
                br.close();
            }

            NodeList nlNot = doc.getElementsByTagName("not-infobox");
            logger.info("found {} not-infoboxes", nlNot.getLength());
            for (int i = 0; i < nlNot.getLength(); i++) {
                Element e = (Element) nlNot.item(i);
                // Stored lowercased because parseWikiText checks the lowercased template name.
                notInfobox.add(e.getAttribute("name").toLowerCase());
            }

            NodeList nlCopyright = doc.getElementsByTagName("copyright");
            logger.info("found {} copyrights", nlCopyright.getLength());
            for (int i = 0; i < nlCopyright.getLength(); i++) {
                Element e = (Element) nlCopyright.item(i);
                WikiCopyrightMetadata wcm = new WikiCopyrightMetadata();
                // Lowercased because both matching loops compare lowercased template names and
                // parameters against start.
                wcm.start = e.getAttribute("start").toLowerCase();
                wcm.attribution = true;
                wcm.free = false;
                String s = e.getAttribute("attribution");
                if (s != null && s.equals("false"))
                    wcm.attribution = false;
                s = e.getAttribute("free");
                if (s != null && s.equals("true"))
                    wcm.free = true;
                wikiCopyrightMetadata.add(wcm);
            }


            NodeList nlInfoboxes = doc.getElementsByTagName("infoboxes");
            logger.info("found {} language sections", nlInfoboxes.getLength());

            // One section per language. A repeated lang replaces the maps built from earlier
            // sections.
            for (int langIndex = 0; langIndex < nlInfoboxes.getLength(); langIndex++) {
                Element eLang = (Element) nlInfoboxes.item(langIndex);
                String lang = eLang.getAttribute("lang");

                Map<String,InfoboxMetadata> langMetadataExact = new HashMap<>();
                Map<String,InfoboxMetadata> langMetadataRoot = new HashMap<>();
                infoboxMetadataExactMap.put(lang, langMetadataExact);
                infoboxMetadataRootMap.put(lang, langMetadataRoot);

                Map<String,ArrayList<InfoboxConditionMetadata>> langConditions = new HashMap<>();
                infoboxConditionMetadataMap.put(lang, langConditions);

                Map<String,String> langAttributes = new HashMap<>();
                attributesMetadataMap.put(lang, langAttributes);

                // getElementsByTagName searches all descendants, so nesting inside the section
                // does not matter.
                NodeList nlInfobox = eLang.getElementsByTagName("infobox");
                logger.info("got {} infobox definitions", nlInfobox.getLength());

                for (int i = 0; i < nlInfobox.getLength(); i++) {
                    Element e = (Element) nlInfobox.item(i);

                    InfoboxMetadata infoboxMetadata = new InfoboxMetadata();

                    String name = e.getAttribute("name").toLowerCase();
                    String eType = e.hasAttribute("type") ? e.getAttribute("type") : null;
                    String eClass = e.hasAttribute("class") ? e.getAttribute("class") : null;
                    String eSubclass = e.hasAttribute("subclass") ? e.getAttribute("subclass") : null;
                    infoboxMetadata.name = name;
                    infoboxMetadata.entityType = eType;
                    infoboxMetadata.entityClass = eClass;
                    infoboxMetadata.entitySubclass = eSubclass;
                    String infoboxType = e.getAttribute("infobox-type");
                    // infobox-type "root" files the entry under the first-word lookup; any other
                    // value or none makes it an exact-name entry.
                    if (infoboxType != null && infoboxType.equals("root"))
                        langMetadataRoot.put(name, infoboxMetadata);
                    else
                        langMetadataExact.put(name, infoboxMetadata);
                }

                NodeList nlCondition = eLang.getElementsByTagName("condition");
                logger.info("got {} conditions", nlCondition.getLength());
                for (int i = 0; i < nlCondition.getLength(); i++) {
                    Element eCondition = (Element) nlCondition.item(i);
                    String name = eCondition.getAttribute("name").toLowerCase();
                    String val = eCondition.getAttribute("value").toLowerCase();  // contains!!!
                    String eType = eCondition.hasAttribute("type") ? eCondition.getAttribute("type") : null;
                    String eClass = eCondition.hasAttribute("class") ? eCondition.getAttribute("class") : null;
                    String subclass = eCondition.hasAttribute("subclass") ? eCondition.getAttribute("subclass") : null;
                    InfoboxConditionMetadata icm = new InfoboxConditionMetadata();
                    icm.value = val;
                    icm.entityType = eType;
                    icm.entityClass = eClass;
                    icm.entitySubclass = subclass;

                    // Several conditions may share one field name; they are kept in document
                    // order, which sets their priority.
                    ArrayList<InfoboxConditionMetadata> infoboxConditionMetadatas = langConditions.get(name);
                    if (infoboxConditionMetadatas == null) {
                        infoboxConditionMetadatas = new ArrayList<>();
                        langConditions.put(name, infoboxConditionMetadatas);
                    }
                    infoboxConditionMetadatas.add(icm);
                }

                NodeList nlAttributes = eLang.getElementsByTagName("attribute");
                logger.info("got {} attributes", nlAttributes.getLength());
                for (int j = 0; j < nlAttributes.getLength(); j++) {
                    Element attr = (Element) nlAttributes.item(j);
                    // The wiki field name is lowercased to match the lookup in parseWikiText,
                    // while the output name keeps its case.
                    langAttributes.put(attr.getAttribute("wikipedia").toLowerCase(), attr.getAttribute("newsMachine"));
                }
            }
        }
        catch (ParserConfigurationException | IOException | SAXException e) {
            logger.error("can't init wiki settings: " + fSettingsRoot.getAbsolutePath(), e);
        }
    }



    /**
     * POSTs the newline-joined page names with catname and curonly fields to the language's export
     * url and parses the XML reply. Returns null on a non-200 status, an empty entity, or an IO or
     * XML error. lang must have an export entry.
     */
    private Document callWikipedia(String lang, ArrayList<String> entityList) {
        logger.debug("Call wikipedia {} for {} urls", lang, entityList.size());
        String url = wikipediaURLs.get(lang).url;
        HttpClient httpClient = null;

        Document xml = null;
        
        try {
            HttpPost post = new HttpPost(url);
            ArrayList<NameValuePair> postParameters = new ArrayList<>();
            postParameters.add(new BasicNameValuePair("catname", ""));
            postParameters.add(new BasicNameValuePair("curonly", "1"));

            StringBuilder sb = new StringBuilder();
            // ["A", "B"] is sent as "A\nB".
            for (String name : entityList) {
                if (sb.length() > 0)
                    sb.append("\n");
                sb.append(name);
            }
            postParameters.add(new BasicNameValuePair("pages", sb.toString()));

            post.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));

            logger.info("about to get wiki info from {}", url);
            httpClient = new DefaultHttpClient();
            HttpParams httpParams = httpClient.getParams();
            post.setHeader("User-Agent","NewsMachine/0.1 (http://lab.example; contact@lab.example) BasedOnJava/1.7");

            // Connect and read timeouts are both 60 seconds; a slow reply ends as an IOException
            // and a null result.
            HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
            HttpConnectionParams.setSoTimeout(httpParams, 60000);

            HttpResponse response = httpClient.execute(post);

            logger.info("SP returned {}", response.getStatusLine().getStatusCode());

            if (response.getStatusLine().getStatusCode() == 200) {

                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    xml = db.parse(entity.getContent());
                }
                logger.debug("done OK");
            }
            else {
                logger.error("Error getting Search Point Clusters: {}", response.getStatusLine());
                // The body of a failed reply is consumed so the connection can be released before
                // shutdown.
                EntityUtils.consumeQuietly(response.getEntity());
                logger.debug("cleared response entity.");
            }
        }
        catch (IOException | SAXException ioe) {
            logger.error(ioe);
        }
        finally {
            // A new client is made for every call and shut down here, on success or failure.
            if (null != httpClient)
                httpClient.getConnectionManager().shutdown();
        }
        // Resets the shared builder after every call so it can parse the next reply.
        db.reset();
        return xml;
    }

    /**
     * The keys of entityList are the page names from getName. Phase one parses the articles and
     * records redirects; phase two fetches one level of redirect targets; phase three checks image
     * file pages on the language wiki; phase four sends images still unresolved to "commons". A
     * null reply in any phase ends the method and leaves later phases undone.
     */
    private void callAndParse(String lang, Map<String,EntityBasicInfo> entityList) {
        ArrayList <String> pageNames = new ArrayList<>();
        
        for (EntityBasicInfo ebi : entityList.values())
            pageNames.add(ebi.getName());
        
        logger.info("get {} {} pages", pageNames.size(), lang);

        Document xml = callWikipedia(lang, pageNames);    
        if (xml == null) {
            logger.error("Error getting xml");
            return;
        }

        NodeList nlPages = xml.getElementsByTagName("page");
        logger.info("Got {} pages", nlPages.getLength());
        
        for (int iPage = 0; iPage < nlPages.getLength(); iPage++){
            Element ePage = (Element) nlPages.item(iPage);
            // Spaces become underscores so "Some Page" matches the key "Some_Page" built from the
            // entity url.
            String title = ePage.getElementsByTagName("title").item(0).getTextContent().replaceAll(" ", "_");
            NodeList nlRedirect = ePage.getElementsByTagName("redirect");
            EntityWikiInfo entityWikiInfo = null;
            // A redirect page yields a stub holding only the target title, which phase two
            // replaces.
            if (nlRedirect.getLength() > 0) {
                logger.debug("found redirect");
                entityWikiInfo = new EntityWikiInfo();
                entityWikiInfo.redirectedName = ((Element) nlRedirect.item(0)).getAttribute("title");
            }
            else {
                String wikiText = ePage.getElementsByTagName("text").item(0).getTextContent().trim();
                logger.debug("parse article: {}", title);
                try {
                    entityWikiInfo = parseWikiText(lang, title, new StringReader(wikiText));
                    logger.debug("parse article done");
                } catch (IOException e) {
                    logger.error("error parsing wiki", e);
                }
            }
            if (entityWikiInfo != null) {
                // A returned title that is not a key in entityList is only logged, and its result
                // is discarded.
                EntityBasicInfo entityBasicInfo = entityList.get(title);
                if (entityBasicInfo != null)
                    entityBasicInfo.wiki = entityWikiInfo;
                else {
                    logger.warn("title mismatch"); // probably redirect
                }
            }
        }
        // process redirects

        pageNames = new ArrayList<>();
        Map<String,EntityBasicInfo> entityListRedirected = new HashMap<>();

        // Keys are the redirect titles exactly as returned. When two entities redirect to one
        // target, only the one put last is updated and the other keeps its stub.
        for (EntityBasicInfo ebi : entityList.values()) {
            if (ebi.wiki != null && ebi.wiki.redirectedName != null) {
                String s = ebi.wiki.redirectedName;
                pageNames.add(s);
                entityListRedirected.put(ebi.wiki.redirectedName, ebi);
            }
        }
        if (entityListRedirected.size() > 0) {
            logger.info("get {} {} redirected pages", pageNames.size(), lang);

            xml = callWikipedia(lang, pageNames);
            if (xml == null) {
                logger.error("Error getting xml");
                return;
            }
            nlPages = xml.getElementsByTagName("page");
            logger.info("Got {} redirected pages", nlPages.getLength());

            for (int iPage = 0; iPage < nlPages.getLength(); iPage++) {
                Element ePage = (Element) nlPages.item(iPage);
                // The title is kept with spaces for the lookup in entityListRedirected; only the
                // copy passed to parseWikiText gets underscores, so predefined ids can match.
                String title = ePage.getElementsByTagName("title").item(0).getTextContent();
                NodeList nlRedirect = ePage.getElementsByTagName("redirect");
                EntityWikiInfo entityWikiInfo = null;
                if (nlRedirect.getLength() > 0) {
                    // A redirect target that itself redirects is not followed; the entity keeps
                    // its stub with empty attributes.
                    logger.warn("Only depth 1 redirect supported. Ignore: {}/{}", title,
                            ((Element) nlRedirect.item(0)).getAttribute("title"));
                }
                else {
                    String wikiText = ePage.getElementsByTagName("text").item(0).getTextContent().trim();
                    logger.debug("parse article: {}", title);
                    try {
                        entityWikiInfo = parseWikiText(lang, title.replaceAll(" ", "_"), new StringReader(wikiText));
                        logger.debug("parse article done");
                    } catch (IOException e) {
                        logger.error("error parsing wiki", e);
                    }
                }
                if (entityWikiInfo != null) {
                    EntityBasicInfo entityBasicInfo = entityListRedirected.get(title);
                    if (entityBasicInfo != null) {
                        // The new info keeps the original redirect title, so callers can still see
                        // that the entity was redirected.
                        entityWikiInfo.redirectedName = entityBasicInfo.wiki.redirectedName;
                        entityBasicInfo.wiki = entityWikiInfo;
                    }
                    else {
                        logger.warn("title mismatch"); // probably redirect
                    }
                }
            }
        }

        // process image names
        pageNames = new ArrayList<>();
        for (EntityBasicInfo ebi : entityList.values()){
            if (ebi.wiki != null && ebi.wiki.attributes.get("image") != null) {  // no image redirection
                // "Foo_bar.jpg" is requested as "File:Foo bar.jpg"; repeated names are requested
                // once.
                String s = "File:" + ebi.wiki.attributes.get("image").replaceAll("_", " ");
                if (!pageNames.contains(s))
                    pageNames.add(s);
            }
        }
        if (pageNames.size() == 0) {
            logger.debug("no images to process");
            return;
        }

        logger.info("get {} {} image pages", pageNames.size(), lang);
        xml = callWikipedia(lang, pageNames);

        if (xml == null) {
            logger.error("Error getting xml");
            return;
        }

        nlPages = xml.getElementsByTagName("page");
        logger.info("Got {} pages", nlPages.getLength());

        Map<String, ImageWikiInfo> imageWikiInfoMap = new HashMap<>();

        for (int iPage = 0; iPage < nlPages.getLength(); iPage++){
            Element ePage = (Element) nlPages.item(iPage);
            String title = ePage.getElementsByTagName("title").item(0).getTextContent().replaceAll(" ", "_");
            // Strips the first five characters, the length of "File:"; the lowercased rest is the
            // key compared with the entities' image names.
            title = title.substring("File:".length());
            NodeList nlRedirect = ePage.getElementsByTagName("redirect");
            ImageWikiInfo imageWikiInfo = new ImageWikiInfo();
            imageWikiInfo.name = title;
            // The entry is stored even for a redirect, so that image ends up with no license and
            // is removed below.
            imageWikiInfoMap.put(title.toLowerCase(), imageWikiInfo);
            if (nlRedirect.getLength() > 0) {
                logger.warn("No redirect supported for images. Ignore: {}/{}", title,
                                            ((Element) nlRedirect.item(0)).getAttribute("title"));
            }
            else {
                String wikiText = ePage.getElementsByTagName("text").item(0).getTextContent().trim();
                logger.debug("parse file info article: {}", title);
                try {
                    parseFileInfoText(new StringReader(wikiText), imageWikiInfo);
                    logger.debug("parse article done");
                } catch (IOException e) {
                    logger.error("error parsing wiki", e);
                }
            }

        }

        // save all we found
        for (EntityBasicInfo ebi : entityList.values()) {

            if (ebi.wiki != null && ebi.wiki.attributes.get("image") != null) {
                String imageName = ebi.wiki.attributes.get("image");

                ImageWikiInfo imageWikiInfo = imageWikiInfoMap.get(imageName.toLowerCase());

                // Only images with a returned page are settled here; names without one are left
                // for the commons pass.
                if (imageWikiInfo != null) {
                    WikiCopyrightMetadata wci = imageWikiInfo.wikiCopyrightMetadata;
                    // No license means the image is dropped; a free license keeps it and builds
                    // its url, setting imageOK; any other license drops it.
                    if (wci == null) {
                        logger.warn("No copyright info. Remove {}", imageName);
                        ebi.wiki.attributes.remove("image");
                    }
                    else if (wci.free) {
                        if (wci.attribution)
                            ebi.wiki.attributes.put("attribution", imageWikiInfo.attribution);
                        ebi.calcWikiImage(lang);
                    }
                    else {
                        logger.warn("No-use copyright info. Remove {}/{}", imageName,
                                            wci.start);
                        ebi.wiki.attributes.remove("image");
                    }
                }
            }
        }

        // second phase. Get all data from commons
        pageNames = new ArrayList<>();
        for (EntityBasicInfo ebi : entityList.values()){
            // Candidates are images that phase three neither built (imageOK false) nor removed.
            if (ebi.wiki != null && ebi.wiki.attributes.get("image") != null && !ebi.imageOK) {  // no image redirection
                String s = "File:" + ebi.wiki.attributes.get("image").replaceAll("_", " ");
                if (!pageNames.contains(s))
                    pageNames.add(s);
            }
        }
        if (pageNames.size() == 0) {
            logger.debug("no COMMONS images to process");
            return;
        }

        logger.info("get {} commons image pages", pageNames.size());
        // The file pages are requested from the "commons" export entry and parsed by the same
        // file-page parser.
        xml = callWikipedia("commons", pageNames);

        if (xml == null) {
            logger.error("Error getting xml");
            return;
        }

        nlPages = xml.getElementsByTagName("page");
        logger.info("Got {} pages", nlPages.getLength());

        imageWikiInfoMap = new HashMap<>();

        for (int iPage = 0; iPage < nlPages.getLength(); iPage++){
            Element ePage = (Element) nlPages.item(iPage);
            String title = ePage.getElementsByTagName("title").item(0).getTextContent().replaceAll(" ", "_");
            title = title.substring("File:".length());
            NodeList nlRedirect = ePage.getElementsByTagName("redirect");
            ImageWikiInfo imageWikiInfo = new ImageWikiInfo();
            imageWikiInfo.name = title;
            imageWikiInfoMap.put(title.toLowerCase(), imageWikiInfo);
            if (nlRedirect.getLength() > 0) {
                logger.warn("No redirect supported for images. Ignore: {}/{}", title,
                        ((Element) nlRedirect.item(0)).getAttribute("title"));
            }
            else {
                String wikiText = ePage.getElementsByTagName("text").item(0).getTextContent().trim();
                logger.debug("parse file info article: {}", title);
                try {
                    parseFileInfoText(new StringReader(wikiText), imageWikiInfo);
                    logger.debug("parse article done");
                } catch (IOException e) {
                    logger.error("error parsing wiki", e);
                }
            }

        }

        // save all we found
        for (EntityBasicInfo ebi : entityList.values()) {

            if (ebi.wiki != null && ebi.wiki.attributes.get("image") != null && !ebi.imageOK) {
                String imageName = ebi.wiki.attributes.get("image");

                ImageWikiInfo imageWikiInfo = imageWikiInfoMap.get(imageName.toLowerCase());

                if (imageWikiInfo != null) {
                    WikiCopyrightMetadata wci = imageWikiInfo.wikiCopyrightMetadata;
                    if (wci == null) {
                        logger.warn("No copyright info. Remove {}", imageName);
                        ebi.wiki.attributes.remove("image");
                    }
                    else if (wci.free) {
                        if (wci.attribution)
                            ebi.wiki.attributes.put("attribution", imageWikiInfo.attribution);
                        // The url is built with the commons imagePrefix, since the file page came
                        // from there.
                        ebi.calcWikiImage("commons");
                    }
                    else {
                        logger.warn("No-use copyright info. Remove {}/{}", imageName,
                                    wci.start);
                        ebi.wiki.attributes.remove("image");
                    }
                }
                else {
                    // Unlike phase three, an image without any returned page is removed, because
                    // no other source remains.
                    logger.warn("No image File Info found. Remove {}", imageName);
                    ebi.wiki.attributes.remove("image");
                }
            }
        }



    }

    /**
     * Groups the entities by language, accepting only languages that have an infoboxes section,
     * and runs callAndParse once per non-empty group. Results land in the same EntityBasicInfo
     * objects. Within a language, entities are keyed by getName, so a later entity with the same
     * name replaces an earlier one, which then gets no wiki data.
     */
    public void getInfo(ArrayList<EntityBasicInfo> entityList) {
        Map<String,Map<String,EntityBasicInfo>> entityListByLang = new HashMap<>();

        for (String lang : infoboxMetadataRootMap.keySet())
            entityListByLang.put(lang, new HashMap<>());
            
        for (EntityBasicInfo ebi : entityList) {
            Map<String,EntityBasicInfo> ebiLangList = entityListByLang.get(ebi.getLang());
            if (ebiLangList == null)
                logger.warn("Language {} not supported. url: {}", ebi.getLang(), ebi.getUrl());
            else
                ebiLangList.put(ebi.getName(), ebi);
        }
        for (Map.Entry<String,Map<String,EntityBasicInfo>> e : entityListByLang.entrySet()) {
            if (e.getValue().size() > 0) {
                callAndParse(e.getKey(), e.getValue());
            }
        }
    }
    
    
    
    // test
    
    public static void main(String[] args) throws Exception {
        // Loads the settings first, since parseFile depends on the static maps, then parses one
        // local markup file with language key "eng" and title "test".
        WikiRetriever.init(new File("E:\\data\\xlike\\repository\\settings"));
        WikiRetriever wr = new WikiRetriever();

        wr.parseFile("eng", "test", "E:\\ijs\\test\\wiki\\wikimarkup05.txt");
    }

}
