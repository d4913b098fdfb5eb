/*
 * Groups one language's wiki settings: API metadata, infobox lookups by exact or root template
 * name, infobox conditions, attribute mappings and predefined items keyed by wiki title. Each
 * getter returns the live map, so callers fill and read these tables directly.
 */
package si.valvivel.ailab.util.wiki.settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LanguageMetadataSettings {
    WikiAPIMetadata wikiAPIMetadata;
    Map<String, InfoboxMetadata> infoboxMetadataExactMap = new HashMap<>();  /* used for exact template name match */
    Map<String, InfoboxMetadata> infoboxMetadataRootMap = new HashMap<>(); /* used for root template name match */
    /**
     * Each key holds a list so several conditions can share it, and whoever fills the map creates
     * those lists.
     */
    Map<String, ArrayList<InfoboxConditionMetadata>> infoboxConditionMetadataMap = new HashMap<>();
    Map<String, String> attributesMetadataMap = new HashMap<>();
    /**
     * There is no setter, so entries are added through the map that getWikiPredefinedItems
     * returns.
     */
    private Map<String, WikiPredefinedMetadata> wikiPredefinedItems = new HashMap<>(); // key: wikiTitle

    public WikiAPIMetadata getWikiAPIMetadata() {
        return wikiAPIMetadata;
    }
    public void setWikiAPIMetadata(WikiAPIMetadata wikiAPIMetadata) {
        this.wikiAPIMetadata = wikiAPIMetadata;
    }
    public Map<String, InfoboxMetadata> getInfoboxMetadataExactMap() {
        return infoboxMetadataExactMap;
    }
    public Map<String, InfoboxMetadata> getInfoboxMetadataRootMap() {
        return infoboxMetadataRootMap;
    }
    public Map<String, ArrayList<InfoboxConditionMetadata>> getInfoboxConditionMetadataMap() {
        return infoboxConditionMetadataMap;
    }
    public Map<String, String> getAttributesMetadataMap() {
        return attributesMetadataMap;
    }
    public Map<String, WikiPredefinedMetadata> getWikiPredefinedItems() {
        return wikiPredefinedItems;
    }
}
