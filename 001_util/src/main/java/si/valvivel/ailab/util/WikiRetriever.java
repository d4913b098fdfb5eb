package si.valvivel.ailab.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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
import org.apache.http.HttpStatus;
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

public class WikiRetriever {

    static final Logger logger = LogManager.getLogger(WikiRetriever.class.getName());
    /**
     * States shared by both parsers. A first '{' or '}' waits for its twin to open or close a
     * template. S_MACRO reads the template name. The NAME_VALUE states read "|name=value" in
     * articles, and S_ATTRIBUTION_BEGIN reads a positional "|value" on file pages. S_DONE ends the
     * token loop.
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
     * An exact or root template name with the class and subclass it assigns.
     */
    private static class InfoboxMetadata {
        String name;
        String entityClass;
        String entitySubclass;
    }

    private static class InfoboxConditionMetadata {
        String value;
        String entityClass;
        String entitySubclass;
    }

    private static class WikiAPIMetadata {
        String lang;
        String lang2;
        String prefix;
        String imagePrefix;
        String url;
    }

    /**
     * start is a lowercase prefix matched against template names on file pages. free decides
     * whether the image may be kept, and attribution decides whether the first parameter is
     * recorded as the attribution.
     */
    private static class WikiCopyrightMetadata {
        String start;
        boolean attribution;
        boolean free;
    }

    private static Map<String, Map<String, InfoboxMetadata>> infoboxMetadataExactMap = new TreeMap<>();
    private static Map<String, Map<String, InfoboxMetadata>> infoboxMetadataRootMap = new TreeMap<>();
    private static Map<String, Map<String, ArrayList<InfoboxConditionMetadata>>> infoboxConditionMetadataMap = new TreeMap<>();
    private static Map<String, Map<String, String>> attributesMetadataMap = new TreeMap<>();
    private static Map<String, WikiAPIMetadata> wikipediaURLs = new TreeMap<>();
    private static Set<String> notInfobox = new TreeSet<>();
    private static ArrayList<WikiCopyrightMetadata> wikiCopyrightMetadata = new ArrayList<>();

    private static String imageWidth;

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    DocumentBuilder db;

    /**
     * Input for getInfo. wiki stays null until callAndParse finds the article, and imageOK marks
     * that calcWikiImage has run.
     */
    public static class EntityBasicInfo {
        String lang;
        String url;
        String id;
        String enityType;
        String entityXClass;
        String displayName;
        EntityWikiInfo wiki;
        private String name;
        boolean imageOK = false;

        public EntityBasicInfo(String _lang, String _url, String _id, String _entityType, String _entityXClass, String _displayName) {
            lang = _lang;
            url = _url;
            id = _id;
            enityType = _entityType;
            entityXClass = _entityXClass;
            displayName = _displayName;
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

        public String getName() {
            // Derived once from the URL by removing the language's export prefix, so the language
            // needs an export entry in the settings. A URL without that prefix leaves the name
            // null and logs on every call.
            if (name == null) {
                String prefix = wikipediaURLs.get(getLang()).prefix;
                int prefixLen = prefix.length();
                if (url.startsWith(prefix)) {
                    name = url.substring(prefixLen);
                } else {
                    logger.error("Url format not recognised: {}", new Object[]{url});
                }
            }
            return name;
        }

        private String createMD5(String s) {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                byte[] array = md5.digest(s.getBytes("UTF-8"));
                StringBuilder sb = new StringBuilder();
                // Each byte becomes exactly two lowercase hex digits. OR-ing 0x100 forces a
                // three-digit string and the substring drops the leading 1, so 0x0A gives "10a"
                // and then "0a", keeping the leading zero that toHexString alone would lose.
                for (byte anArray : array) sb.append(Integer.toHexString((anArray & 0xFF) | 0x100).substring(1, 3));
                return sb.toString();
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            }
            return null;
        }

        /**
         * Turns the file name in the "image" attribute into a full image URL using the given
         * wiki's image prefix; pdf and djvu files are dropped instead. It is meant to run once per
         * entity, and a repeat call is logged.
         */
        protected void calcWikiImage(String lang) {
            if (imageOK) {
                logger.warn("Image already calculated!");
            }
            // The flag is set before any check. An entity whose image is dropped here as pdf or
            // djvu still counts as handled, so the commons pass in callAndParse skips it.
            imageOK = true;
            String imageName = wiki.attributes.get("image");
            if ((imageName != null) && (imageName.toLowerCase().endsWith(".pdf") || imageName.toLowerCase().endsWith(".djvu"))) {
                logger.warn("Ignore image: {}", new Object[]{imageName});
                wiki.attributes.remove("image");
                imageName = null;
            }
            if (imageName != null) {
                //compute MD5
                wiki.attributes.put("image", imageName);
                String md5 = createMD5(imageName);
                // The path uses the first hex digit and the first two hex digits of the MD5 of the
                // underscored file name as directories. A digest starting "3f" for Foo.jpg gives
                // imagePrefix + "3/3f/Foo.jpg". createMD5 returns null only if MD5 or UTF-8 is
                // unavailable, and the Java platform is required to provide both.
                String image = wikipediaURLs.get(lang).imagePrefix + md5.substring(0, 1) + "/" + md5.substring(0, 2) + "/" + imageName;
                if (imageWidth != null) {
                    // With a width set, the path gains a second segment made of the width followed
                    // by the file name: ".../3/3f/Foo.jpg/" + imageWidth + "Foo.jpg". init reads
                    // imageWidth with getAttribute, which gives an empty string rather than null
                    // for a missing attribute, so after a successful init this branch runs.
                    image = image + "/" + imageWidth + imageName;
                    // A name ending in "svg" gets ".png" appended, but only in this sized form;
                    // the unsized path keeps the original file.
                    if (imageName.toLowerCase().endsWith("svg")) {
                        image = image + ".png";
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

    public static class EntityWikiInfo {
        String infobox;
        String redirectedName;
        boolean predefinedInfobox = false;
        Map<String, String> attributes = new HashMap<>();

        public String getInfobox() {
            return infobox;
        }

        public boolean isPredefinedInfobox() {
            return predefinedInfobox;
        }

        public String getRedirectedName() {
            return redirectedName;
        }

        public Map<String, String> getAttributes() {
            return attributes;
        }
    }

    public static class ImageWikiInfo {
        String name;
        String attribution;
        WikiCopyrightMetadata wikiCopyrightMetadata;
    }


    public WikiRetriever() {
        try {
            //responses come from the network: no external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException pce) {
            // db stays null after this failure, and callWikipedia parses with it.
            logger.error("Can't believe this.");
        }
    }

    /**
     * Tokenizer for wiki text. '{', '}', '|' and '=' stay ordinary single-character tokens, which
     * the state machine keys on. Inner spaces join a word, so "birth place " arrives as one token
     * and callers trim it, while newlines and tabs still split words. '<', '!' and '-' are word
     * characters, so an HTML comment right after a template name ends up inside the name token.
     * Characters above 255 are always word characters in StreamTokenizer, so non-Latin text stays
     * whole.
     */
    private StreamTokenizer getTokenizer(Reader r) {
        StreamTokenizer ret = new StreamTokenizer(r);
        ret.slashSlashComments(false);
        ret.slashStarComments(false);
        ret.ordinaryChar('/');
        ret.ordinaryChar('=');
        ret.wordChars('\'', '\'');
        ret.wordChars('"', '"');
        ret.wordChars('!', '!');
        ret.wordChars('#', '&');
        ret.wordChars('(', '/');
        ret.wordChars(':', '<');
        ret.wordChars('>', '@');
        ret.wordChars('[', 'z');
        ret.wordChars('~', '~');
        ret.wordChars(' ', ' ');
        ret.wordChars('0', '9');
        ret.wordChars('.', '.');
        ret.wordChars('-', '-');

        return ret;
    }

    protected EntityWikiInfo parseFile(String language, String fName) throws IOException {
        return parseWikiText(language, new InputStreamReader(new FileInputStream(new File(fName)), "UTF-8"));
    }

    protected void parseFileInfo(String fName) throws IOException {
        ImageWikiInfo imageWikiInfo = new ImageWikiInfo();
        parseFileInfoText(new InputStreamReader(new FileInputStream(new File(fName)), "UTF-8"), imageWikiInfo);
    }

    /**
     * Parses article wikitext up to the end of the first recognised infobox and returns its class,
     * subclass and mapped attributes. It returns null when init defined no infobox section for the
     * language. depth counts open "{{" templates, and stack holds their names in the same order.
     */
    private EntityWikiInfo parseWikiText(String language, Reader r) throws IOException {
        ArrayList<String> stack = new ArrayList<>();
        Map<String, InfoboxMetadata> languageInfoboxesExact = infoboxMetadataExactMap.get(language);
        Map<String, InfoboxMetadata> languageInfoboxesRoot = infoboxMetadataRootMap.get(language);
        Map<String, ArrayList<InfoboxConditionMetadata>> languageConditions = infoboxConditionMetadataMap.get(language);
        Map<String, String> languageAttributes = attributesMetadataMap.get(language);

        // init creates the exact, root, condition and attribute maps together for each language,
        // so checking one covers all four.
        if (languageInfoboxesExact == null) {
            logger.error("Infobox params for {} not defined.", new Object[]{language});
            return null;
        }
        EntityWikiInfo info = new EntityWikiInfo();
        // These defaults remain unless infobox metadata or a matching condition replaces them.
        info.attributes.put("class", "other");
        info.attributes.put("subclass", "undefined");
        StreamTokenizer st = getTokenizer(r);
        int state = S_NONE;
        int depth = 0;

        String nvName = null;
        // Stays -1 until an infobox opens. After that it holds the infobox's template depth, which
        // is at least 1, and no further templates are tested as infoboxes.
        int infoboxDepth = -1;


        while (st.nextToken() != StreamTokenizer.TT_EOF) {
            switch (state) {

                case (S_NONE):
                    state = checkBrackets(st);
                    break;

                case (S_MACRO_TAG_1):
                    // A '{' after a single '{' opens a template. Any other token is re-examined by
                    // checkBrackets, so "{|" still starts a parameter read.
                    if (st.ttype == '{') {
                        state = S_MACRO;
                        depth++;
                    } else {
                        //it was just one symbol
                        state = checkBrackets(st);
                    }
                    break;

                case (S_MACRO_END_TAG_1):
                    if (st.ttype == '}') {
                        // A "}}" with no open template is logged and skipped, so depth never drops
                        // below 0 and the stack is never popped when empty.
                        if (depth < 1) {
                            logger.error("Reached end of undefined macro");
                        } else {
                            // Closing the template at the infobox's depth finishes the article.
                            // Templates nested inside it close at greater depths and do not stop
                            // parsing.
                            if (depth == infoboxDepth) {
                                state = S_DONE;
                            }
                            stack.remove(stack.size() - 1);

                            depth--;
                        }
                        if (state != S_DONE) {
                            state = S_NONE;
                        }

                    } else {
                        state = checkBrackets(st);
                    }
                    break;

                case (S_MACRO):
                    state = S_NONE;
                    String macroName = "NO-NAME";
                    if (st.ttype == StreamTokenizer.TT_WORD) {
                        macroName = st.sval.trim();
                        int comment = macroName.indexOf("<!--");
                        // The comment marker is cut only when text comes before it; a name that
                        // begins with "<!--" is kept whole.
                        if (comment > 0) {
                            macroName = macroName.substring(0, comment).trim();
                        }

                        if (infoboxDepth < 0) {
                            // The full lowercased name is tried in the exact map first, then only
                            // its first space-separated word in the root map: "Infobox person" is
                            // tried as "infobox person" and then as "infobox". notInfobox is
                            // checked against the full name, so it can veto a single template that
                            // its root would otherwise match.
                            InfoboxMetadata infoboxMetadata = languageInfoboxesExact.get(macroName.toLowerCase());
                            if (infoboxMetadata == null) {
                                String macroRootName = macroName;
                                int space = macroRootName.indexOf(" ");
                                if (space > 0) {
                                    macroRootName = macroRootName.substring(0, space);
                                }
                                infoboxMetadata = languageInfoboxesRoot.get(macroRootName.toLowerCase());

                            }
                            if ((infoboxMetadata != null) && !notInfobox.contains(macroName.toLowerCase())) {

                                info.infobox = macroName;
                                info.predefinedInfobox = (infoboxMetadata != null);

                                if (info.predefinedInfobox) {
                                    logger.info("infobox class/subclass: {}/{}", new Object[]{infoboxMetadata.entityClass, infoboxMetadata.entitySubclass});
                                    if (infoboxMetadata.entityClass != null) {
                                        info.attributes.put("class", infoboxMetadata.entityClass);
                                    }
                                    if (infoboxMetadata.entitySubclass != null) {
                                        info.attributes.put("subclass", infoboxMetadata.entitySubclass);
                                    }
                                }

                                logger.info("found infobox {}. predefined={}", new Object[]{info.infobox, info.predefinedInfobox});
                                infoboxDepth = depth;
                                //infobox found
                                state = S_NONE;
                            }
                        }
                    } else {
                        // A non-word token after "{{", such as a third '{', is routed through
                        // checkBrackets. The template is still pushed as "NO-NAME", so the stack
                        // stays in step with depth.
                        state = checkBrackets(st);
                    }
                    // Every opened template is pushed, infobox or not, to match the pop made when
                    // its "}}" arrives.
                    stack.add(macroName);
                    break;

                case (S_NAME_VALUE_BEGIN):
                    if (st.ttype == StreamTokenizer.TT_WORD) {
                        nvName = st.sval.trim();
                        state = S_NAME_VALUE_NAME_OK;
                    } else {
                        state = checkBrackets(st);
                    }
                    break;

                case (S_NAME_VALUE_NAME_OK):
                    if (st.ttype == '=') {
                        state = S_NAME_VALUE_EQ_OK;
                    } else {
                        state = checkBrackets(st);
                    }
                    break;

                case (S_NAME_VALUE_EQ_OK):
                    if (st.ttype == StreamTokenizer.TT_WORD) {
                        String nvValue = st.sval.trim();
                        // Only pairs read after the infobox opened are used. This includes pairs
                        // in templates nested inside it, since parsing stops once the infobox
                        // closes.
                        if (infoboxDepth > 0) {
                            //only fetch  attributes from inside infobox

                            String newsMachineName = languageAttributes.get(nvName.toLowerCase());
                            if (newsMachineName != null) {
                                if (newsMachineName.equals("image")) {
                                    //treat images: strip link markup down to the file name

                                    if (nvValue.toLowerCase().startsWith("[[")) {
                                        int i = nvValue.indexOf(":");
                                        if (i < 0) {
                                            i = 1;
                                        }
                                        nvValue = nvValue.substring(i + 1);
                                    }

                                    int bracketIndex = nvValue.indexOf("]");
                                    if (bracketIndex > -1) {
                                        nvValue = nvValue.substring(0, bracketIndex);
                                    }
                                    // Spaces become underscores; callAndParse turns them back into
                                    // spaces for the "File:" request.
                                    nvValue = nvValue.trim().replaceAll(" ", "_");
                                }

                                logger.info("[{}==>{}={}]", new Object[]{nvName, newsMachineName, nvValue});


                                // The first value seen for an attribute wins over later ones.
                                if (info.attributes.containsKey(newsMachineName)) {
                                    logger.info("Attribute already set. Ignore");

                                } else {


                                    //save attribute


                                    info.attributes.put(newsMachineName, nvValue);
                                }
                            } else {
                                //check if we have conditions
                                boolean doConditions = info.predefinedInfobox;


                                // Conditions apply only to fields not mapped as attributes.
                                // Numbered fields collapse to one key: "label12" and "data3" are
                                // matched as "label" and "data" when the suffix passes
                                // AIUtils.isInteger.
                                if (doConditions) {
                                    nvName = nvName.toLowerCase();
                                    if (nvName.startsWith("label")) {
                                        String labelCount = nvName.substring("label".length());
                                        if (AIUtils.isInteger(labelCount)) {
                                            nvName = "label";
                                        }
                                    } else {
                                        if (nvName.startsWith("data")) {
                                            String labelCount = nvName.substring("data".length());
                                            if (AIUtils.isInteger(labelCount)) {
                                                nvName = "data";
                                            }
                                        }
                                    }

                                    ArrayList<InfoboxConditionMetadata> c = languageConditions.get(nvName.toLowerCase());
                                    if (c != null) {
                                        // Conditions are tried in settings order. The first whose
                                        // value occurs in the field value as a case-insensitive
                                        // substring sets class and subclass. A later field in the
                                        // same infobox can overwrite them.
                                        for (InfoboxConditionMetadata cond : c) {
                                            if (nvValue.toLowerCase().contains(cond.value.toLowerCase())) {
                                                logger.info("condition class and subclass: {}/{}", new Object[]{cond.entityClass, cond.entitySubclass});
                                                if (cond.entityClass != null) {
                                                    info.attributes.put("class", cond.entityClass);
                                                }
                                                if (cond.entitySubclass != null) {
                                                    info.attributes.put("subclass", cond.entitySubclass);
                                                }

                                                break;
                                            }
                                        }
                                    }
                                }

                            }
                        }
                        // A value ends the pair. If the token after '=' is not a word,
                        // checkBrackets re-examines it and the pair is dropped.
                        state = S_NONE;
                    } else {
                        state = checkBrackets(st);
                    }
                    break;


            }

            // Stopping at the infobox's closing braces means the rest of the article is never
            // tokenized.
            if (state == S_DONE) {
                logger.info("Infobox done. stop.");
                break;
            }

        }
        // Closes the reader passed in, including the file stream opened by parseFile.
        r.close();
        return info;
    }

    /**
     * Maps a token outside any pending sequence to the next state; anything but a brace or '|'
     * returns S_NONE.
     */
    private int checkBrackets(StreamTokenizer st) {
        int state;
        if (st.ttype == '{') {
            state = S_MACRO_TAG_1;
        } else if (st.ttype == '}') {
            state = S_MACRO_END_TAG_1;
        } else if (st.ttype == '|') {
            state = S_NAME_VALUE_BEGIN;
        } else {
            state = S_NONE;
        }
        return state;
    }

    /**
     * Uses the same character classes as getTokenizer, so file pages and articles split into the
     * same tokens.
     */
    private StreamTokenizer getFileTokenizer(Reader r) {
        StreamTokenizer ret = new StreamTokenizer(r);
        ret.slashSlashComments(false);
        ret.slashStarComments(false);
        ret.ordinaryChar('/');
        ret.ordinaryChar('=');
        ret.wordChars('\'', '\'');
        ret.wordChars('"', '"');
        ret.wordChars('!', '!');
        ret.wordChars('#', '&');
        ret.wordChars('(', '/');
        ret.wordChars(':', '<');
        ret.wordChars('>', '@');
        ret.wordChars('[', 'z');
        ret.wordChars('~', '~');
        ret.wordChars(' ', ' ');
        ret.wordChars('0', '9');
        ret.wordChars('.', '.');
        ret.wordChars('-', '-');

        return ret;
    }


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
            switch (state) {

                case (S_NONE):
                    state = checkInfoBrackets(st);
                    // Self mode survives only if the very next token after "{{self" is '|'; any
                    // other token ends it.
                    if ((state != S_ATTRIBUTION_BEGIN) && bParseSelfCopyright) {
                        bParseSelfCopyright = false;
                        copyrightDepth = -1;
                    }
                    break;

                case (S_MACRO_TAG_1):
                    if (st.ttype == '{') {
                        state = S_MACRO;
                        depth++;
                    } else {
                        //it was just one symbol
                        state = checkInfoBrackets(st);
                    }
                    break;

                case (S_MACRO_END_TAG_1):
                    if (st.ttype == '}') {
                        if (depth < 1) {
                            logger.error("Reached end of undefined macro");
                        } else {
                            if (depth == copyrightDepth) {
                                state = S_DONE;
                            } else {
                                //stop anyway
                                if (wci != null) {
                                    state = S_DONE;
                                }
                            }
                            stack.remove(stack.size() - 1);

                            depth--;
                        }
                        if (state != S_DONE) {
                            state = S_NONE;
                        }

                    } else {
                        state = checkInfoBrackets(st);
                    }
                    break;

                case (S_MACRO):
                    state = S_NONE;
                    String macroName = "NO-NAME";
                    if (st.ttype == StreamTokenizer.TT_WORD) {
                        macroName = st.sval.trim();
                        int comment = macroName.indexOf("<!--");
                        if (comment > 0) {
                            macroName = macroName.substring(0, comment).trim();
                        }

                        if (copyrightDepth < 0) {
                            // Prefixes are checked in settings order, so a shorter prefix listed
                            // earlier takes precedence over a longer one.
                            for (WikiCopyrightMetadata w : wikiCopyrightMetadata) {
                                if (macroName.toLowerCase().startsWith(w.start)) {
                                    wci = w;
                                    break;
                                }
                            }
                            if (wci != null) {
                                copyrightDepth = depth;
                            }

                            if (macroName.toLowerCase().equals("self")) {
                                copyrightDepth = depth;
                                bParseSelfCopyright = true;
                            }
                        }
                    } else {
                        state = checkInfoBrackets(st);
                    }
                    stack.add(macroName);
                    break;

                case (S_ATTRIBUTION_BEGIN):
                    if (st.ttype == StreamTokenizer.TT_WORD) {
                        if ((attribution == null) && (depth == copyrightDepth) && (copyrightDepth > -1) &&
                                (wci != null) && wci.attribution) {
                            attribution = st.sval.trim();
                            logger.debug("Attribution: {}", new Object[]{attribution});
                        } else if ((depth == copyrightDepth) && (copyrightDepth > -1) &&
                                (wci == null) && bParseSelfCopyright) {
                            //special treatment for the "self" macro

                            for (WikiCopyrightMetadata w : wikiCopyrightMetadata) {
                                String s = st.sval.trim();
                                if (s.toLowerCase().startsWith(w.start)) {
                                    wci = w;
                                    break;
                                }
                            }

                        }
                        state = S_NONE;
                    } else {
                        state = checkInfoBrackets(st);
                    }
                    // Only the first parameter of "self" is examined in self mode.
                    if (bParseSelfCopyright) {
                        bParseSelfCopyright = false;
                        copyrightDepth = -1;
                    }

                    break;


            }

            if (state == S_DONE) {
                logger.info("Infobox done. stop.");
                break;
            }

        }
        r.close();
        if (wci != null) {
            imageWikiInfo.wikiCopyrightMetadata = wci;
            if (wci.free && wci.attribution && (attribution != null)) {
                imageWikiInfo.attribution = attribution;
            }
            logger.info("Copyright with attribution: {}|{}", new Object[]{imageWikiInfo.wikiCopyrightMetadata.start, imageWikiInfo.attribution});
        }
    }

    private int checkInfoBrackets(StreamTokenizer st) {
        int state;
        if (st.ttype == '{') {
            state = S_MACRO_TAG_1;
        } else if (st.ttype == '}') {
            state = S_MACRO_END_TAG_1;
        } else if (st.ttype == '|') {
            state = S_ATTRIBUTION_BEGIN;
        } else {
            state = S_NONE;
        }
        return state;
    }

    private String formatMacro(int depth, ArrayList<String> stack) {
        String s = "";
        for (int i = 0; i < depth; i++) {
            s = s + "*";
        }
        s = s + stack.get(depth - 1);
        return s;
    }

    public static void init(File fSettings) {

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new FileInputStream(fSettings));

            //URL
            Element exportRoot = (Element) doc.getElementsByTagName("exportAPI").item(0);
            imageWidth = exportRoot.getAttribute("imageWidth");
            NodeList nlExport = exportRoot.getElementsByTagName("export");
            logger.info("found {} export api urls.", new Object[]{nlExport.getLength()});
            for (int i = 0; i < nlExport.getLength(); i++) {
                Element e = (Element) nlExport.item(i);
                WikiAPIMetadata wikiAPIMetadata = new WikiAPIMetadata();

                wikiAPIMetadata.lang = e.getAttribute("lang");
                wikiAPIMetadata.lang2 = e.getAttribute("lang2");
                wikiAPIMetadata.prefix = e.getAttribute("prefix");
                wikiAPIMetadata.imagePrefix = e.getAttribute("imagePrefix");
                wikiAPIMetadata.url = e.getAttribute("url");
                // Keyed by lang. The fourth pass of callAndParse needs an entry with lang
                // "commons", and every article language needs one for getName, calcWikiImage and
                // callWikipedia.
                wikipediaURLs.put(wikiAPIMetadata.lang, wikiAPIMetadata);
            }

            NodeList nlNot = doc.getElementsByTagName("not-infobox");
            logger.info("found {} not-infoboxes", new Object[]{nlNot.getLength()});
            for (int i = 0; i < nlNot.getLength(); i++) {
                Element e = (Element) nlNot.item(i);
                notInfobox.add(e.getAttribute("name").toLowerCase());
            }

            NodeList nlCopyright = doc.getElementsByTagName("copyright");
            logger.info("found {} copyrights", new Object[]{nlCopyright.getLength()});
            for (int i = 0; i < nlCopyright.getLength(); i++) {
                Element e = (Element) nlCopyright.item(i);
                WikiCopyrightMetadata wcm = new WikiCopyrightMetadata();
                wcm.start = e.getAttribute("start").toLowerCase();
                // attribution is true unless the attribute is exactly "false"; free is false
                // unless it is exactly "true".
                wcm.attribution = true;
                wcm.free = false;

                String s = e.getAttribute("attribution");
                if ((s != null) && (s.equals("false"))) {
                    wcm.attribution = false;
                }
                s = e.getAttribute("free");
                if ((s != null) && (s.equals("true"))) {
                    wcm.free = true;
                }
                wikiCopyrightMetadata.add(wcm);
            }


            //--------- LANGUAGES
            NodeList nlInfoboxes = doc.getElementsByTagName("infoboxes");
            logger.info("found {} language sections", new Object[]{nlInfoboxes.getLength()});

            for (int langIndex = 0; langIndex < nlInfoboxes.getLength(); langIndex++) {

                Element eLang = (Element) nlInfoboxes.item(langIndex);
                String lang = eLang.getAttribute("lang");

                Map<String, InfoboxMetadata> langMetadataExact = new HashMap<>();
                Map<String, InfoboxMetadata> langMetadataRoot = new HashMap<>();
                infoboxMetadataExactMap.put(lang, langMetadataExact);
                infoboxMetadataRootMap.put(lang, langMetadataRoot);

                Map<String, ArrayList<InfoboxConditionMetadata>> langConditions = new HashMap<>();
                infoboxConditionMetadataMap.put(lang, langConditions);

                Map<String, String> langAttributes = new HashMap<>();
                attributesMetadataMap.put(lang, langAttributes);

                //------ INFOBOXES
                NodeList nlInfobox = eLang.getElementsByTagName("infobox");
                logger.info("got {} infobox definitions", new Object[]{nlInfobox.getLength()});
                for (int i = 0; i < nlInfobox.getLength(); i++) {
                    Element e = (Element) nlInfobox.item(i);
                    InfoboxMetadata infoboxMetadata = new InfoboxMetadata();

                    String name = e.getAttribute("name").toLowerCase();
                    // A missing class or subclass reads as an empty string, not null. A matched
                    // infobox without them therefore replaces the "other" and "undefined" defaults
                    // with empty strings.
                    String eClass = e.getAttribute("class");
                    String eSubclass = e.getAttribute("subclass");

                    infoboxMetadata.name = name;
                    infoboxMetadata.entityClass = eClass;
                    infoboxMetadata.entitySubclass = eSubclass;

                    String infoboxType = e.getAttribute("infobox-type");
                    // A "root" entry is matched only against the first word of a template name;
                    // all other entries need the full name.
                    if ((infoboxType != null) && (infoboxType.equals("root"))) {
                        langMetadataRoot.put(name, infoboxMetadata);
                    } else {
                        langMetadataExact.put(name, infoboxMetadata);
                    }

                }

                //-------- CONDITIONS

                NodeList nlCondition = eLang.getElementsByTagName("condition");
                logger.info("got {} conditions", new Object[]{nlCondition.getLength()});
                for (int i = 0; i < nlCondition.getLength(); i++) {
                    Element eCondition = (Element) nlCondition.item(i);
                    String name = eCondition.getAttribute("name").toLowerCase();
                    String val = eCondition.getAttribute("value").toLowerCase();
                    String eClass = eCondition.getAttribute("class");
                    String subclass = eCondition.getAttribute("subclass");

                    InfoboxConditionMetadata icm = new InfoboxConditionMetadata();
                    icm.value = val;
                    icm.entityClass = eClass;
                    icm.entitySubclass = subclass;

                    // Several conditions may share a field name. They are kept in document order,
                    // which decides which one wins.
                    ArrayList<InfoboxConditionMetadata> infoboxConditionMetadatas = langConditions.get(name);
                    if (infoboxConditionMetadatas == null) {
                        infoboxConditionMetadatas = new ArrayList<>();
                        langConditions.put(name, infoboxConditionMetadatas);
                    }
                    infoboxConditionMetadatas.add(icm);

                }

                //------- ATTRIBUTES


                NodeList nlAttributes = eLang.getElementsByTagName("attribute");
                logger.info("got {} attributes", new Object[]{nlAttributes.getLength()});
                for (int j = 0; j < nlAttributes.getLength(); j++) {
                    Element attr = (Element) nlAttributes.item(j);
                    // Keys are lowercased wiki parameter names; a repeated name keeps the last
                    // mapping.
                    langAttributes.put(attr.getAttribute("wikipedia").toLowerCase(), attr.getAttribute("newsMachine"));
                }
            }

        } catch (ParserConfigurationException | IOException | SAXException e) {
            logger.error("can't init wiki settings: " + fSettings.getAbsolutePath(), e);
        }
    }


    /**
     * Posts a batch of titles as one form request and returns the parsed XML. It returns null on a
     * non-200 status, an empty body, or a network or XML error. A client is created and shut down
     * on every call. db is shared and reset after each call, so one instance must not be used from
     * several threads at once.
     */
    private Document callWikipedia(String lang, ArrayList<String> entityList) {
        logger.debug("Call wikipedia {} for {} urls", new Object[]{lang, entityList.size()});
        String url = wikipediaURLs.get(lang).url;
        HttpClient httpClient = null;
        Document xml = null;

        try {
            HttpPost post = new HttpPost(url);
            ArrayList<NameValuePair> postParameters = new ArrayList<>();
            // Fields of the MediaWiki export form. pages takes titles one per line, and curonly=1
            // limits the output to current revisions.
            postParameters.add(new BasicNameValuePair("catname", ""));

            postParameters.add(new BasicNameValuePair("curonly", "1"));


            StringBuilder sb = new StringBuilder();
            for (String name : entityList) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(name);
            }

            postParameters.add(new BasicNameValuePair("pages", sb.toString()));

            post.setEntity(new UrlEncodedFormEntity(postParameters));
            logger.info("about to get wiki info from {}", new Object[]{url});

            httpClient = new DefaultHttpClient();
            HttpParams httpParams = httpClient.getParams();

            post.setHeader("User-Agent", "NewsMachine/0.1 (http://newsmachine.example; contact@newsmachine.example) BasedOnJava/1.7");

            // Connect and read timeouts are both 60000 ms.
            HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
            HttpConnectionParams.setSoTimeout(httpParams, 60000);

            HttpResponse response = httpClient.execute(post);
            logger.info("SP returned {}", new Object[]{response.getStatusLine().getStatusCode()});
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                HttpEntity entity = response.getEntity();

                if (entity != null) {
                    xml = db.parse(entity.getContent());
                }
                logger.debug("done OK");
            } else {
                logger.error("Error getting Search Point Clusters: {}", new Object[]{response.getStatusLine()});
                // Consuming the body releases the connection before shutdown.
                EntityUtils.consumeQuietly(response.getEntity());
                logger.debug("cleared response entity.");
            }

        } catch (IOException | SAXException ioe) {
            logger.error(ioe);
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        db.reset();
        return xml;
    }

    /**
     * Fills EntityBasicInfo.wiki for one language in four passes: the articles, one level of
     * redirects, image file pages on the same wiki, then commons for images still unresolved. A
     * failed request ends the method and skips all later passes.
     */
    private void callAndParse(String lang, Map<String, EntityBasicInfo> entityList) {
        ArrayList<String> pageNames = new ArrayList<>();
        for (EntityBasicInfo ebi : entityList.values()) {
            pageNames.add(ebi.getName());
        }
        logger.info("get {} {} pages", new Object[]{pageNames.size(), lang});
        Document xml = callWikipedia(lang, pageNames);
        if (xml == null) {
            logger.error("Error getting xml");
            return;
        }
        NodeList nlPages = xml.getElementsByTagName("page");
        logger.info("Got {} pages", new Object[]{nlPages.getLength()});

        //FIXIT only 1 redirect implemented
        for (int iPage = 0; iPage < nlPages.getLength(); iPage++) {
            Element ePage = (Element) nlPages.item(iPage);
            // Returned titles use spaces. Converting them to underscores matches the keys built
            // from URL names in getInfo. A title that matches no key is logged and dropped.
            String title = ePage.getElementsByTagName("title").item(0).getTextContent().replaceAll(" ", "_");
            NodeList nlRedirect = ePage.getElementsByTagName("redirect");
            EntityWikiInfo entityWikiInfo = null;
            // A redirect gets an info holding only the target name. Its attributes stay empty
            // until the second pass replaces it.
            if (nlRedirect.getLength() > 0) {
                logger.debug("found redirect");

                entityWikiInfo = new EntityWikiInfo();
                entityWikiInfo.redirectedName = ((Element) nlRedirect.item(0)).getAttribute("title");

            } else {
                String wikiText = ePage.getElementsByTagName("text").item(0).getTextContent().trim();

                logger.debug("parse article: {}", new Object[]{title});
                try {
                    entityWikiInfo = parseWikiText(lang, new StringReader(wikiText));
                    logger.debug("parse article done");
                } catch (IOException e) {
                    logger.error("error parsing wiki", e);
                }

            }
            if (entityWikiInfo != null) {
                EntityBasicInfo entityBasicInfo = entityList.get(title);
                if (entityBasicInfo != null) {
                    entityBasicInfo.wiki = entityWikiInfo;
                } else {
                    logger.warn("title mismatch");
                }
            }
        }

        ///2nd level - loop through redirects
        pageNames = new ArrayList<>();
        Map<String, EntityBasicInfo> entityListRedirected = new HashMap<>();
        for (EntityBasicInfo ebi : entityList.values()) {
            if ((ebi.wiki != null) && (ebi.wiki.redirectedName != null)) {
                //get page name
                String s = ebi.wiki.redirectedName;
                pageNames.add(s);

                // Keyed by target title. When two entities redirect to the same page, only the
                // last one put receives the article.
                entityListRedirected.put(ebi.wiki.redirectedName, ebi);
            }
        }
        if (entityListRedirected.size() > 0) {
            logger.info("get {} {} redirected pages", new Object[]{pageNames.size(), lang});
            xml = callWikipedia(lang, pageNames);
            if (xml == null) {
                logger.error("Error getting xml");
                return;
            }
            nlPages = xml.getElementsByTagName("page");
            logger.info("Got {} redirected pages", new Object[]{nlPages.getLength()});

            for (int iPage = 0; iPage < nlPages.getLength(); iPage++) {
                Element ePage = (Element) nlPages.item(iPage);
                // Unlike the first pass, the title is used as returned, so it must equal
                // redirectedName as the redirect element gave it.
                String title = ePage.getElementsByTagName("title").item(0).getTextContent();
                NodeList nlRedirect = ePage.getElementsByTagName("redirect");
                EntityWikiInfo entityWikiInfo = null;
                // The entity keeps its redirect-only info.
                if (nlRedirect.getLength() > 0) {
                    //can't handle this (= multi redirect)
                    logger.warn("Only depth 1 redirect supported. Ignore: {}/{}", new Object[]{title, ((Element) nlRedirect.item(0)).getAttribute("title")});
                } else {
                    String wikiText = ePage.getElementsByTagName("text").item(0).getTextContent().trim();

                    logger.debug("parse article: {}", new Object[]{title});
                    try {
                        entityWikiInfo = parseWikiText(lang, new StringReader(wikiText));
                        logger.debug("parse article done");
                    } catch (IOException e) {
                        logger.error("error parsing wiki", e);
                    }
                }
                if (entityWikiInfo != null) {
                    EntityBasicInfo entityBasicInfo = entityListRedirected.get(title);
                    if (entityBasicInfo != null) {
                        // The redirect target is copied onto the replacement so callers can still
                        // see it.
                        entityWikiInfo.redirectedName = entityBasicInfo.wiki.redirectedName;
                        entityBasicInfo.wiki = entityWikiInfo;
                    } else {
                        logger.warn("title mismatch");
                    }
                }
            }
        }

        //3rd level - images
        pageNames = new ArrayList<>();
        for (EntityBasicInfo ebi : entityList.values()) {
            if ((ebi.wiki != null) && (ebi.wiki.attributes.get("image") != null)) {
                // Stored names use underscores, while the request needs the "File:" title with
                // spaces. Each file is requested once.
                String s = "File:" + ebi.wiki.attributes.get("image").replaceAll("_", " ");
                if (!pageNames.contains(s)) {
                    pageNames.add(s);
                }
            }
        }
        if (pageNames.size() == 0) {
            logger.debug("no images to process");
            return;
        }
        logger.info("get {} {} image pages", new Object[]{pageNames.size(), lang});
        xml = callWikipedia(lang, pageNames);
        if (xml == null) {
            logger.error("Error getting xml");
            return;
        }
        nlPages = xml.getElementsByTagName("page");
        logger.info("Got {} pages", new Object[]{nlPages.getLength()});
        Map<String, ImageWikiInfo> imageWikiInfoMap = new HashMap<>();

        for (int iPage = 0; iPage < nlPages.getLength(); iPage++) {
            Element ePage = (Element) nlPages.item(iPage);
            String title = ePage.getElementsByTagName("title").item(0).getTextContent().replaceAll(" ", "_");
            //remove "File:"
            title = title.substring("File:".length());

            NodeList nlRedirect = ePage.getElementsByTagName("redirect");
            ImageWikiInfo imageWikiInfo = new ImageWikiInfo();
            imageWikiInfo.name = title;
            imageWikiInfoMap.put(title.toLowerCase(), imageWikiInfo);
            if (nlRedirect.getLength() > 0) {
                logger.warn("No redirect supported for images. Ignore: {}/{}", new Object[]{title, ((Element) nlRedirect.item(0)).getAttribute("title")});

            } else {
                String wikiText = ePage.getElementsByTagName("text").item(0).getTextContent().trim();

                //parse file info

                logger.debug("parse file info article: {}", new Object[]{title});
                try {

                    parseFileInfoText(new StringReader(wikiText), imageWikiInfo);
                    logger.debug("parse article done");
                } catch (IOException e) {
                    logger.error("error parsing wiki", e);
                }

            }

        }

        //link article to image
        for (EntityBasicInfo ebi : entityList.values()) {
            if ((ebi.wiki != null) && (ebi.wiki.attributes.get("image") != null)) {
                String imageName = ebi.wiki.attributes.get("image");
                ImageWikiInfo imageWikiInfo = imageWikiInfoMap.get(imageName.toLowerCase());
                if (imageWikiInfo != null) {
                    WikiCopyrightMetadata wci = imageWikiInfo.wikiCopyrightMetadata;
                    if (wci == null) {
                        logger.warn("No copyright info. Remove {}", new Object[]{imageName});
                        ebi.wiki.attributes.remove("image");
                    } else {
                        if (wci.free) {
                            if (wci.attribution) {
                                ebi.wiki.attributes.put("attribution", imageWikiInfo.attribution);
                            }
                            ebi.calcWikiImage(lang);
                        } else {
                            logger.warn("No-use copyright info. Remove {}/{}", new Object[]{imageName, wci.start});
                            ebi.wiki.attributes.remove("image");
                        }

                    }
                }

            }
        }

        //4th level - commons
        pageNames = new ArrayList<>();
        for (EntityBasicInfo ebi : entityList.values()) {
            // Only images neither resolved nor removed in the previous pass are sent to commons.
            if ((ebi.wiki != null) && (ebi.wiki.attributes.get("image") != null) && (!ebi.imageOK)) {
                String s = "File:" + ebi.wiki.attributes.get("image").replaceAll("_", " ");
                if (!pageNames.contains(s)) {
                    pageNames.add(s);
                }
            }
        }
        if (pageNames.size() == 0) {
            logger.debug("no COMMONS images to process");
            return;
        }
        logger.info("get {} commons image pages", new Object[]{pageNames.size()});
        xml = callWikipedia("commons", pageNames);
        if (xml == null) {
            logger.error("Error getting xml");
            return;
        }
        nlPages = xml.getElementsByTagName("page");
        logger.info("Got {} pages", new Object[]{nlPages.getLength()});
        imageWikiInfoMap = new HashMap<>();
        for (int iPage = 0; iPage < nlPages.getLength(); iPage++) {
            Element ePage = (Element) nlPages.item(iPage);
            String title = ePage.getElementsByTagName("title").item(0).getTextContent().replaceAll(" ", "_");
            //remove "File:"
            title = title.substring("File:".length());

            NodeList nlRedirect = ePage.getElementsByTagName("redirect");
            ImageWikiInfo imageWikiInfo = new ImageWikiInfo();
            imageWikiInfo.name = title;
            imageWikiInfoMap.put(title.toLowerCase(), imageWikiInfo);
            if (nlRedirect.getLength() > 0) {
                logger.warn("No redirect supported for images. Ignore: {}/{}", new Object[]{title, ((Element) nlRedirect.item(0)).getAttribute("title")});

            } else {
                String wikiText = ePage.getElementsByTagName("text").item(0).getTextContent().trim();

                //parse file info

                logger.debug("parse file info article: {}", new Object[]{title});
                try {

                    parseFileInfoText(new StringReader(wikiText), imageWikiInfo);
                    logger.debug("parse article done");
                } catch (IOException e) {
                    logger.error("error parsing wiki", e);
                }

            }

        }

        //link article to image
        for (EntityBasicInfo ebi : entityList.values()) {
            if ((ebi.wiki != null) && (ebi.wiki.attributes.get("image") != null) && (!ebi.imageOK)) {
                String imageName = ebi.wiki.attributes.get("image");
                ImageWikiInfo imageWikiInfo = imageWikiInfoMap.get(imageName.toLowerCase());
                if (imageWikiInfo != null) {
                    WikiCopyrightMetadata wci = imageWikiInfo.wikiCopyrightMetadata;
                    if (wci == null) {
                        logger.warn("No copyright info. Remove {}", new Object[]{imageName});
                        ebi.wiki.attributes.remove("image");
                    } else {
                        if (wci.free) {
                            if (wci.attribution) {
                                ebi.wiki.attributes.put("attribution", imageWikiInfo.attribution);
                            }
                            // Uses the commons image prefix, since the file was found there.
                            ebi.calcWikiImage("commons");
                        } else {
                            logger.warn("No-use copyright info. Remove {}/{}", new Object[]{imageName, wci.start});
                            ebi.wiki.attributes.remove("image");
                        }

                    }
                } else {
                    // Unlike the language-wiki pass, a file missing on commons removes the image.
                    logger.warn("No image File Info found. Remove {}", new Object[]{imageName});
                    ebi.wiki.attributes.remove("image");
                }

            }
        }


    }

    /**
     * Groups entities by language and fills their wiki field in place. Only languages with an
     * infoboxes section in the settings are processed. Entities with the same name in one language
     * collapse to the last one.
     */
    public void getInfo(ArrayList<EntityBasicInfo> entityList) {

        Map<String, Map<String, EntityBasicInfo>> entityListByLang = new HashMap<>();
        for (String lang : infoboxMetadataRootMap.keySet()) {
            entityListByLang.put(lang, new HashMap<String, EntityBasicInfo>());
        }

        for (EntityBasicInfo ebi : entityList) {
            Map<String, EntityBasicInfo> ebiLangList = entityListByLang.get(ebi.getLang());
            if (ebiLangList == null) {
                logger.warn("Language {} not supported. url: {}", new Object[]{ebi.getLang(), ebi.getUrl()});
            } else {
                ebiLangList.put(ebi.getName(), ebi);
            }
        }

        for (Map.Entry<String, Map<String, EntityBasicInfo>> e : entityListByLang.entrySet()) {
            if (e.getValue().size() > 0) {
                callAndParse(e.getKey(), e.getValue());
            }
        }

    }


    public static void main(String[] args) throws Exception {


        WikiRetriever.init(new File("E:\\data\\xlike\\repository\\settings\\wiki-properties.xml"));
        new WikiRetriever().parseFile("eng", "E:\\ijs\\test\\wiki\\wikimarkup05.txt");


    }
}
