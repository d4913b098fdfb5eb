/*
 * Parses tab-separated annotation records. A header line starting with "$" gives the id, type,
 * class and an optional subclass. Each line that follows becomes a per-language entry holding a
 * name and optional image fields. Language entries are kept in a TreeMap keyed by language, so a
 * later line for the same language replaces the earlier one, and iteration runs in language order.
 */
package si.valvivel.ailab.util.wiki;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WikiAnnotation {
    protected static final Logger logger = LogManager.getLogger(WikiAnnotation.class.getName());

    String annotationId;
    String annotationType;
    String annotationClass;
    String annotationSubclass;

    public static class WikiLangAnnotation {
        String language;
        String name;
        String imageLanguage;
        String imageName;
        String imageAttribution;

        /**
         * Returned directly by getAliases, so callers can add aliases; WikiAnnotationManager
         * indexes each alias as another title for the annotation.
         */
        ArrayList<String> aliases = new ArrayList<>();

        public WikiLangAnnotation(String line) {
            // At least two tab fields are needed, and a third field requires a fourth. For
            // example, "en\tParis\timages\tParis.jpg" gives language "en", name "Paris",
            // imageLanguage "commons" and imageName "Paris.jpg".
            String[] arrLine = line.split("\\t");
            language = arrLine[0];
            name = arrLine[1];
            if (arrLine.length > 2) {
                imageLanguage = arrLine[2];
                if (imageLanguage.equals("images")) {
                    imageLanguage = "commons";
                }
                imageName = arrLine[3];
                if (arrLine.length > 4) imageAttribution = arrLine[4];
            }
        }

        public String getName() {
            return name;
        }

        public String getLanguage() {
            return language;
        }

        public String getImageName() {
            return imageName;
        }

        public String getImageAttribution() {
            return imageAttribution;
        }

        public String getImageLanguage() {
            return imageLanguage;
        }

        public ArrayList<String> getAliases() {
            return aliases;
        }

    }

    Map<String, WikiLangAnnotation> wikiLangAnnotationMap = new TreeMap<>(); // key: language

    public WikiAnnotation(String line) {
        String[] arrLine = line.split("\\t");
        // substring(1) drops the leading "$" marker. For example, "$Q90\tloc\tcity" gives id
        // "Q90", type "loc", class "city" and subclass "other".
        annotationId = arrLine[0].substring(1);
        annotationType = arrLine[1];
        annotationClass = arrLine[2];
        if (arrLine.length > 3) annotationSubclass = arrLine[3];
        else annotationSubclass = "other";
    }

    public void addLangAnnotation(String line) {
        WikiLangAnnotation wikiLangAnnotation = new WikiLangAnnotation(line);
        // Keyed by language, so a second line for the same language replaces the first.
        wikiLangAnnotationMap.put(wikiLangAnnotation.language, wikiLangAnnotation);
    }


    public String getAnnotationId() {
        return annotationId;
    }

    public String getAnnotationType() {
        return annotationType;
    }

    public String getAnnotationClass() {
        return annotationClass;
    }

    public String getAnnotationSubclass() {
        return annotationSubclass;
    }

    public Map<String, WikiLangAnnotation> getWikiLangAnnotations() {
        return wikiLangAnnotationMap;
    }
}
