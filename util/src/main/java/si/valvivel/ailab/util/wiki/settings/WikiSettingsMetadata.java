package si.valvivel.ailab.util.wiki.settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Filled only by the constructor and never reloaded, so a failed read leaves the collections empty
 * or partly filled and imageWidth possibly null.
 */
public class WikiSettingsMetadata {
    static final Logger logger = LogManager.getLogger(WikiSettingsMetadata.class.getName());

    /**
     * Kept as the raw attribute string, which is empty when the attribute is absent.
     */
    private String imageWidth;
    /**
     * Keyed by each export entry's lang2 value, with its lang value stored; a repeated lang2 lets
     * the later entry win. The next map holds the inverse pairs.
     */
    private Map<String, String> iso2toIso3lang = new HashMap<>();
    private Map<String, String> iso3toIso2lang = new HashMap<>();

    /**
     * Keyed by whatever code reaches getLanguageMetatataSettins: the export lang, the value found
     * through iso2toIso3lang, or an infoboxes lang attribute. These must use the same form of code
     * to share one entry.
     */
    private Map<String, LanguageMetadataSettings> languageMetadataSettingsMap = new HashMap<>();
    /**
     * Names are stored lower-cased in sorted sets, so duplicates collapse and lookups must
     * lower-case too.
     */
    private Set<String> notInfobox = new TreeSet<>();
    private Set<String> imagePrefix = new TreeSet<>();
    private ArrayList<WikiCopyrightMetadata> wikiCopyrightMetadata = new ArrayList<>();

    public WikiSettingsMetadata(File fSettingsRoot) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // keep external entities and DTDs out of the settings file
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // The file name is fixed relative to the root; a missing or malformed file ends up in
            // the catch block below.
            Document doc = db.parse(new FileInputStream(new File(fSettingsRoot, "wiki-properties.xml")));

            // Only the first exportAPI element is used; if there is none, item(0) gives null and
            // the next line throws a NullPointerException, which the catch below does not handle.
            Element exportRoot = (Element) doc.getElementsByTagName("exportAPI").item(0);
            imageWidth = exportRoot.getAttribute("imageWidth");

            // Matches export elements at any depth under exportAPI.
            NodeList nlExport = exportRoot.getElementsByTagName("export");
            logger.info("found {} export api urls.", nlExport.getLength());
            for (int i = 0; i < nlExport.getLength(); i++) {
                Element e = (Element) nlExport.item(i);
                WikiAPIMetadata wikiAPIMetadata = new WikiAPIMetadata();
                wikiAPIMetadata.lang = e.getAttribute("lang");
                wikiAPIMetadata.lang2 = e.getAttribute("lang2");
                iso2toIso3lang.put(wikiAPIMetadata.lang2, wikiAPIMetadata.lang);
                iso3toIso2lang.put(wikiAPIMetadata.lang, wikiAPIMetadata.lang2);

                wikiAPIMetadata.prefix = e.getAttribute("prefix");
                wikiAPIMetadata.imagePrefix = e.getAttribute("imagePrefix");
                wikiAPIMetadata.url = e.getAttribute("url");
                wikiAPIMetadata.defaultType = e.getAttribute("defaultType");

                // Creates the settings entry for this lang if needed and attaches the export data
                // to it.
                getLanguageMetatataSettins(wikiAPIMetadata.lang).setWikiAPIMetadata(wikiAPIMetadata);
            }

            NodeList nlPredefinedLists =  doc.getElementsByTagName("predefined");
            logger.info("found {} predefined lists.", nlPredefinedLists.getLength());
            for (int i = 0; i < nlPredefinedLists.getLength(); i++) {
                Element e = (Element) nlPredefinedLists.item(i);
                String wikiType = e.getAttribute("type");
                String wikiClass = e.getAttribute("class");
                String wikiSubclass = e.getAttribute("subclass");

                // The list file path comes from the element's file attribute, relative to the
                // settings root, and is read as UTF-8.
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(fSettingsRoot, e.getAttribute("file"))), "utf-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    // each line is a page URL: language from the host's first label, page id from the path
                    // after the host and one folder, slashes included; a blank or shorter line is skipped
                    String[] arrLine = line.split("/", 5);
                    if (arrLine.length < 5) continue;
                    String iso2Lang = arrLine[2].split("\\.")[0];
                    String wikiID = arrLine[4];
                    logger.info("predefined: {}/{}", iso2Lang, wikiID);

                    // Relies on the export section having been read already; a language code with
                    // no matching export entry is skipped with a warning.
                    String iso3Lang = iso2toIso3lang.get(iso2Lang);
                    if (iso3Lang == null) {
                        logger.warn("Lang not supported: {}", iso2Lang);
                        continue;
                    }

                    Map<String, WikiPredefinedMetadata> predefinedInfoLang = getLanguageMetatataSettins(iso3Lang).getWikiPredefinedItems();

                    WikiPredefinedMetadata predefinedInfo = new WikiPredefinedMetadata();
                    predefinedInfo.id = wikiID;
                    predefinedInfo.wikiType = wikiType;
                    predefinedInfo.wikiClass = wikiClass;
                    predefinedInfo.wikiSubclass = wikiSubclass;

                    // A page id repeated within one language overwrites the earlier entry, so the
                    // list read later wins.
                    predefinedInfoLang.put(wikiID, predefinedInfo);
                }
                br.close();
            }

            NodeList nlPageImages =  doc.getElementsByTagName("page-image");
            logger.info("found {} page-images", nlPageImages.getLength());
            for (int i = 0; i < nlPageImages.getLength(); i++) {
                Element e = (Element) nlPageImages.item(i);
                imagePrefix.add(e.getAttribute("prefix").toLowerCase());
            }

            NodeList nlNot =  doc.getElementsByTagName("not-infobox");
            logger.info("found {} not-infoboxes", nlNot.getLength());
            for (int i = 0; i < nlNot.getLength(); i++) {
                Element e = (Element) nlNot.item(i);
                notInfobox.add(e.getAttribute("name").toLowerCase());
            }

            NodeList nlCopyright =  doc.getElementsByTagName("copyright");
            logger.info("found {} copyrights", nlCopyright.getLength());
            for (int i = 0; i < nlCopyright.getLength(); i++) {
                Element e = (Element) nlCopyright.item(i);
                WikiCopyrightMetadata wcm = new WikiCopyrightMetadata();
                wcm.start = e.getAttribute("start").toLowerCase();

                // Defaults apply when attributes are missing: attribution on, not free. Only the
                // exact strings "false" and "true" change them; any other value, including an
                // empty one, keeps the default.
                wcm.attribution = true;
                wcm.free = false;

                String s = e.getAttribute("attribution");
                if(s!=null && s.equals("false"))
                    wcm.attribution = false;

                s = e.getAttribute("free");
                if(s!=null && s.equals("true"))
                    wcm.free = true;

                wikiCopyrightMetadata.add(wcm);
            }

            // Each infoboxes element is one language section, and its lang attribute selects or
            // creates that language's settings.
            NodeList nlInfoboxes = doc.getElementsByTagName("infoboxes");
            logger.info("found {} language sections", nlInfoboxes.getLength());
            for(int langIndex = 0; langIndex < nlInfoboxes.getLength(); langIndex++) {
                Element eLang = (Element) nlInfoboxes.item(langIndex);
                String lang = eLang.getAttribute("lang");
                LanguageMetadataSettings languageMetadataSettings = getLanguageMetatataSettins(lang);

                // Searches descendants of the section, so infobox elements nested at any depth are
                // counted for this language.
                NodeList nlInfobox = eLang.getElementsByTagName("infobox");
                logger.info("got {} infobox definitions", nlInfobox.getLength());
                for (int i = 0; i < nlInfobox.getLength(); i++) {
                    Element e = (Element) nlInfobox.item(i);
                    InfoboxMetadata infoboxMetadata = new InfoboxMetadata();
                    String name = e.getAttribute("name").toLowerCase();
                    infoboxMetadata.name = name;

                    // hasAttribute guards leave the fields at their defaults when an attribute is
                    // absent, instead of setting them to empty strings.
                    if(e.hasAttribute("type"))
                        infoboxMetadata.entityType = e.getAttribute("type");

                    if(e.hasAttribute("class"))
                        infoboxMetadata.entityClass = e.getAttribute("class");

                    if(e.hasAttribute("subclass"))
                        infoboxMetadata.entitySubclass = e.getAttribute("subclass");

                    String infoboxType = null;
                    if(e.hasAttribute("infobox-type"))
                        infoboxType = e.getAttribute("infobox-type");

                    // "root" sends the infobox to the root map; any other value, or none, sends it
                    // to the exact map, and only "exact-low-priority" also marks it low priority.
                    // A repeated name overwrites the earlier definition in the same map.
                    if(infoboxType!=null && infoboxType.equals("root"))
                        languageMetadataSettings.getInfoboxMetadataRootMap().put(name, infoboxMetadata);
                    else{
                        languageMetadataSettings.getInfoboxMetadataExactMap().put(name, infoboxMetadata);
                        if(infoboxType!=null && infoboxType.equals("exact-low-priority"))
                            infoboxMetadata.lowPriporty = true;
                    }

                }

                // Conditions are grouped by lower-cased name, so several conditions can share a
                // name and keep their document order.
                NodeList nlCondition = eLang.getElementsByTagName("condition");
                logger.info("got {} conditions", nlCondition.getLength());
                for (int i = 0; i < nlCondition.getLength(); i++) {
                    Element eCondition = (Element) nlCondition.item(i);

                    String name = eCondition.getAttribute("name").toLowerCase();
                    String val = eCondition.getAttribute("value").toLowerCase();

                    InfoboxConditionMetadata icm = new InfoboxConditionMetadata();
                    icm.value = val;

                    if(eCondition.hasAttribute("type"))
                        icm.entityType = eCondition.getAttribute("type");

                    if(eCondition.hasAttribute("class"))
                        icm.entityClass = eCondition.getAttribute("class");

                    if(eCondition.hasAttribute("subclass"))
                        icm.entitySubclass = eCondition.getAttribute("subclass");

                    // Gets or creates the list for this name, so the first condition with a name
                    // registers a new list in the map.
                    ArrayList<InfoboxConditionMetadata> infoboxConditionMetadatas = languageMetadataSettings.getInfoboxConditionMetadataMap().get(name);
                    if(infoboxConditionMetadatas == null){
                        infoboxConditionMetadatas = new ArrayList<>();
                        languageMetadataSettings.getInfoboxConditionMetadataMap().put(name, infoboxConditionMetadatas);
                    }
                    infoboxConditionMetadatas.add(icm);
                }

                NodeList nlAttributes = eLang.getElementsByTagName("attribute");
                logger.info("got {} attributes", nlAttributes.getLength());
                for (int j = 0; j < nlAttributes.getLength(); j++) {
                    Element attr = (Element) nlAttributes.item(j);
                    // Maps the lower-cased wikipedia attribute name to the newsMachine value,
                    // which is kept in its original case; a repeated name keeps the last value.
                    languageMetadataSettings.getAttributesMetadataMap().put(attr.getAttribute("wikipedia").toLowerCase(), attr.getAttribute("newsMachine"));
                }
            }
        } catch (ParserConfigurationException | IOException | SAXException e) {
            // The error is logged and swallowed, so the object is still built with whatever was
            // loaded before the failure.
            logger.error("can't init wiki settings: " + fSettingsRoot.getAbsolutePath(), e);
        }
    }

    /**
     * Never returns null, because a missing entry is created and stored first. Any lookup, even
     * for an unknown code, therefore adds an empty entry that becomes visible through
     * getLanguageMetadataSettingsMap.
     */
    public LanguageMetadataSettings getLanguageMetatataSettins(String lang){
        LanguageMetadataSettings settings = languageMetadataSettingsMap.get(lang);
        if(settings==null){
            settings = new LanguageMetadataSettings();
            languageMetadataSettingsMap.put(lang, settings);
        }
        return settings;
    }

    public String getImageWidth() {
        return imageWidth;
    }

    /**
     * Returns the field itself, so changes made by a caller alter this object's state.
     */
    public Map<String, String> getIso2toIso3lang() {
        return iso2toIso3lang;
    }

    public Map<String, String> getIso3toIso2lang() {
        return iso3toIso2lang;
    }

    public Map<String, LanguageMetadataSettings> getLanguageMetadataSettingsMap() {
        return languageMetadataSettingsMap;
    }

    public Set<String> getNotInfobox() {
        return notInfobox;
    }

    public Set<String> getImagePrefix() {
        return imagePrefix;
    }

    public ArrayList<WikiCopyrightMetadata> getWikiCopyrightMetadata() {
        return wikiCopyrightMetadata;
    }
}
