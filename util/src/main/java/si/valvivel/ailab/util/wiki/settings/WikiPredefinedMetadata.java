/*
 * A read-only holder for a predefined item: its id, which is the wiki title, and its type, class
 * and subclass.
 */
package si.valvivel.ailab.util.wiki.settings;

public class WikiPredefinedMetadata {
    String id; //wikiTitle
    String wikiType;
    String wikiClass;
    String wikiSubclass;


    public String getId() {
        return id;
    }

    public String getWikiType() {
        return wikiType;
    }

    public String getWikiClass() {
        return wikiClass;
    }

    public String getWikiSubclass() {
        return wikiSubclass;
    }

}
