/*
 * A read-only holder for one language's API settings: two language codes, a title prefix, an image
 * prefix, a URL and a default type. Only code in this package sets them.
 */
package si.valvivel.ailab.util.wiki.settings;

public class WikiAPIMetadata {
    String lang;
    String lang2;
    String prefix;
    String imagePrefix;
    String url;
    String defaultType;

    public String getDefaultType() {
        return defaultType;
    }

    public String getLang() {
        return lang;
    }

    public String getLang2() {
        return lang2;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getImagePrefix() {
        return imagePrefix;
    }

    public String getUrl() {
        return url;
    }
}
