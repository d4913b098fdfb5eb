/*
 * Computes summary statistics over a feed of news clusters once, at construction, and writes them
 * as one XML stats document. The constructor hands the feed to calc(), which walks every cluster a
 * single time: it fills the counters, the sentiment extremes and the time window, builds
 * per-domain category tallies, entity tallies and per-language link tallies, and then sorts the
 * categories and entities and computes geographic point clusters. The write overloads only read
 * these fields. The file overload goes through the stream overload to the Writer overload, which
 * emits the sections in a fixed order and closes the writer.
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
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Calculates and saves some basic statistics on AIClusters
 */
public class AIClustersStats {

    static final Logger logger = LogManager.getLogger(AIClustersStats.class.getName());
    AIRSS clustersRSS;      // clusters 

    // generic counters
    int totalClusters;      // all clusters
    /**
     * Counts clusters whose story element has a windowCount above zero; a missing attribute reads
     * as 0.
     */
    int totalClustersInWindow;      // all clusters in the recent window
    int totalClustersWithCategory;
    int totalClustersWithEntity;
    int totalClustersWithKeywords;
    int totalClustersWithSourceLocations;
    /**
     * Counts clusters that have all three dimensions tracked in calc(): keywords, source locations
     * and sentiment.
     */
    int totalclustersWithAllDimensions;
    int totalItems;
    // sentiment totals
    double avgSentiment;
    int sentimentItems;     // all sentiment items
    int sentimentClusters;  // clusters with some sentiment
    // min and max sentiment
    double minSentiment;
    /**
     * Item count and guid of the cluster holding the lowest sentiment; the max fields below mirror
     * these for the highest.
     */
    int minSentimentItems;
    String minSentimentId;
    double maxSentiment;
    int maxSentimentItems;
    String maxSentimentId;
    // time window start/end
    Calendar start;
    /**
     * Latest update timestamp over all clusters; it is set in the same step as start, so both are
     * null or both are set.
     */
    Calendar update;
    // point clusters 
    ArrayList<AIPointElement> sourcePointClusters; // point clusters for source lat/lons
    ArrayList<AIPointElement> otherPointClusters;  // point clusters for other lat/lons
    // first level categories and their counts
    TreeMap<String, ArrayList<AISimpleElement>> sortedCategories;
    /**
     * Incremented once per qualifying category element rather than once per cluster, so a cluster
     * with two topic categories adds 2 to dn:topic.
     */
    TreeMap<String, Integer> clustersWithDomain; // how many clusters with category in certain domain
    // element - <entity type="extEntity" subtype="PER" displayName="George Bush" url="" />
    // count=AAA, items=BBB, clusters=CCC, sentence=DDD
    ArrayList<AISimpleElement> sortedEntities;
    Map<String, Integer> clustersWithXLinks; // How many clusters generated per lang xlinks
    Map<String, Integer> xLinks; // Totals for xlinks per lang

    /**
     * Constructor
     *
     * @param clustersRSS clusters to calculate statistics for
     */
    public AIClustersStats(AIRSS clustersRSS) {
        // All statistics are computed here, so the object reflects the feed as it was at
        // construction.
        setRSS(clustersRSS);
    }

    /**
     * Sets RSS and calculates statistics
     *
     * @param rss clusters to calculate statistics for
     */
    private void setRSS(AIRSS rss) {
        clustersRSS = rss;
        calc();
    }

    /**
     * Every counter is reset at the top, so a repeat call recomputes from scratch instead of
     * adding to earlier totals.
     */
    private void calc() {
        clustersWithXLinks = new HashMap<String, Integer>();
        xLinks = new HashMap<String, Integer>();
        TreeMap<String, TreeMap<String, AISimpleElement>> categories = new TreeMap<String, TreeMap<String, AISimpleElement>>();
        // Only these four domains are tallied; a category whose domain is not a key here is
        // dropped in the loop below.
        categories.put("dn:topic", new TreeMap<String, AISimpleElement>());
        categories.put("dn:subtopic", new TreeMap<String, AISimpleElement>());
        categories.put("dn:country", new TreeMap<String, AISimpleElement>());
        categories.put("dn:region", new TreeMap<String, AISimpleElement>());
        clustersWithDomain = new TreeMap<String, Integer>();
        clustersWithDomain.put("dn:topic", 0);
        clustersWithDomain.put("dn:subtopic", 0);
        clustersWithDomain.put("dn:country", 0);
        clustersWithDomain.put("dn:region", 0);

        TreeMap<String, AISimpleElement> entities = new TreeMap<String, AISimpleElement>();
        totalClusters = clustersRSS.getItems().size();
        totalClustersInWindow = 0;
        totalClustersWithCategory = 0;
        totalClustersWithEntity = 0;
        totalClustersWithKeywords = 0;
        totalClustersWithSourceLocations = 0;
        totalclustersWithAllDimensions = 0;
        totalItems = 0;
        sentimentClusters = 0;
        sentimentItems = 0;
        avgSentiment = 0;
        // Min and max both start at 0, so min changes only for a negative sentiment and max only
        // for a positive one; if no cluster qualifies they keep these reset values.
        minSentiment = 0;
        minSentimentItems = 0;
        minSentimentId = "";
        maxSentiment = 0;
        maxSentimentItems = 0;
        maxSentimentId = "";
        start = null;
        update = null;
        double sentimentSum = 0;

        SimpleDateFormat iso = AIUtils.getTimestampISODateFormat();

        for (AIRSSItem clusterItem : clustersRSS.getItems()) {

            AISimpleElement clusterInfo = clusterItem.getSimpleElement("ijs:story");
            // getAttribute with a default yields 0 when the story has no count, so such a cluster
            // adds nothing to totalItems.
            totalItems += clusterInfo.getAttribute("count", 0);
            // a cluster with items in the recent window
            if (clusterInfo.getAttribute("windowCount", 0) > 0) {
                totalClustersInWindow++;
            }
            // count diversity dimensions for this cluster
            int diversityDimensions = 0;

            // keywords extracted?
            if (clusterItem.getSearchPoints().size() > 0) {
                totalClustersWithKeywords++;
                diversityDimensions++;
            }

            // source locations extracted?
            if (clusterItem.getPoints("midpoint:source").size() != 0) {
                totalClustersWithSourceLocations++;
                diversityDimensions++;
            }
            // start/update
            try {
                // Both timestamps are parsed before either bound is touched, so a parse failure in
                // one leaves start and update unchanged for this cluster.
                String clusterStart = clusterInfo.getAttribute("start");
                String clusterUpdate = clusterInfo.getAttribute("update");
                Calendar cClusterStart = Calendar.getInstance();
                cClusterStart.setTime(iso.parse(clusterStart));
                Calendar cClusterUpdate = Calendar.getInstance();
                cClusterUpdate.setTime(iso.parse(clusterUpdate));
                // Earliest start and latest update over all clusters that parsed; strict
                // before/after keeps the first of equal times.
                if (start == null
                        || cClusterStart.before(start)) {
                    start = cClusterStart;
                }
                if (update == null
                        || cClusterUpdate.after(update)) {
                    update = cClusterUpdate;
                }
            } catch (ParseException pe) {
                logger.error("Error parsing cluster start/update timestamp", pe);
            }

            // sentiment
            if (clusterItem.hasSentiment()) {
                sentimentClusters++;                // one cluster has sentiment
                diversityDimensions++;
                int iSItems = clusterItem.getSentimentElement().getAttribute("count", 0);
                double dSentiment = clusterItem.getSentimentAsDouble();
                sentimentItems += iSItems;           // X items have sentiment
                // Sentiment is weighted by item count: a cluster at 0.5 with 4 items and one at
                // -1.0 with 2 items give sum 0 over 6 items, an average of 0.
                sentimentSum += (dSentiment * iSItems);
                // Strict comparisons keep the first cluster seen when several share the extreme
                // value.
                if (dSentiment < minSentiment) {
                    minSentiment = dSentiment;
                    minSentimentItems = iSItems;
                    minSentimentId = clusterItem.getGuid();
                }
                if (dSentiment > maxSentiment) {
                    maxSentiment = dSentiment;
                    maxSentimentItems = iSItems;
                    maxSentimentId = clusterItem.getGuid();
                }
            }
            // all dimensions?
            if (diversityDimensions == 3) {
                totalclustersWithAllDimensions++;
            }

            // categories
            if (clusterItem.getCategories().size() > 0) {
                totalClustersWithCategory++;
            }
            for (AISimpleElement category : clusterItem.getCategories()) {
                String domain = category.getAttribute("domain");
                TreeMap<String, AISimpleElement> domainCategories = categories.get(domain);
                if (domainCategories != null) {
                    String key = category.getAttribute("id");
                    // Falls back to the category text when there is no id, so id-less categories
                    // with the same text merge into one entry.
                    if (key == null || key.equals("")) {
                        key = category.getText();
                    }
                    // skip categories under Games
                    if (!key.startsWith("Games")) {
                        // The domain is known to be one of the four keys seeded above, so the
                        // stored count is never null here.
                        Integer count = clustersWithDomain.get(domain);
                        count++;
                        clustersWithDomain.put(domain, count);
                        // The first occurrence of a key creates the aggregate with domain, id and
                        // text from that element; later clusters only raise its clusters count.
                        AISimpleElement c = domainCategories.get(key);
                        if (c == null) {
                            c = new AISimpleElement("category");
                            c.setAttribute("domain", category.getAttribute("domain"));
                            c.setAttribute("id", key);
                            c.setText(category.getText());
                            c.setAttribute("clusters", 0);
                            domainCategories.put(key, c);
                        }
                        int cnt = c.getAttribute("clusters", 0);
                        cnt++;
                        c.setAttribute("clusters", cnt);
                    }
                }
            }

            // entities
            if (clusterItem.getEntities().size() > 0) {
                totalClustersWithEntity++;
            }
            for (AISimpleElement entity : clusterItem.getEntities()) {
                String type = entity.getAttribute("type");
                String key;
                // Entities of ontotext: types are keyed by type and url, all others by type and
                // display name, e.g. "PER:George Bush", so spellings that differ count separately.
                if (type.startsWith("ontotext:")) {
                    key = entity.getAttribute("type") + ":" + entity.getAttribute("url");
                } else {
                    key = entity.getAttribute("type") + ":" + entity.getAttribute("displayName");
                }
                AISimpleElement e = entities.get(key);
                if (e == null) {
                    e = new AISimpleElement("entity");
                    e.setAttribute("displayName", entity.getAttribute("displayName"));
                    e.setAttribute("type", entity.getAttribute("type"));
                    entities.put(key, e);
                    e.setAttribute("count", 0);
                    e.setAttribute("items", 0);
                    e.setAttribute("clusters", 0);
                    e.setAttribute("topSentence", -1);
                }
                // Optional attributes are copied when present, so the last cluster that carries
                // one decides the stored value.
                if (entity.getAttribute("url") != null) {
                    e.setAttribute("url", entity.getAttribute("url"));
                }
                // class|subclass|enclosure_type|enclosure_url
                if (entity.getAttribute("class") != null) {
                    e.setAttribute("class", entity.getAttribute("class"));
                }
                if (entity.getAttribute("subclass") != null) {
                    e.setAttribute("subclass", entity.getAttribute("subclass"));
                }
                if (entity.getAttribute("enclosure_type") != null) {
                    e.setAttribute("enclosure_type", entity.getAttribute("enclosure_type"));
                }
                if (entity.getAttribute("enclosure_url") != null) {
                    e.setAttribute("enclosure_url", entity.getAttribute("enclosure_url"));
                }
                // tfidf=C, items=D, clusters=E, topsentence=F  (new format is <entity type="sometype" count="C" items="D" topsentence="F">)
                int cnt = entity.getAttribute("count", 0);
                int iItems = entity.getAttribute("items", 0);
                int oldTop = e.getAttribute("topSentence", -1);     // old top sentence         
                int newTop = entity.getAttribute("topSentence", 0); // top sentence for this item                

                e.setAttribute("count", e.getAttribute("count", 0) + cnt);
                e.setAttribute("items", e.getAttribute("items", 0) + iItems);
                e.setAttribute("clusters", e.getAttribute("clusters", 0) + 1);

                // -1 marks no top sentence yet; afterwards the smallest index is kept, so seeing 5
                // then 3 stores 3, and a missing value counts as 0.
                if (oldTop == -1 || newTop < oldTop) {
                    e.setAttribute("topSentence", newTop);
                }
            }

            // xlink for one item is <xLink lang="xa" />
            //  <xlink lang="XA" clusters="A" links="B" /> - 
            Map<String, Integer> tmpX = new HashMap<String, Integer>();
            for (AISimpleElement xLink : clusterItem.getXLinks()) {
                String lang = xLink.getAttribute("lang");
                Integer cnt = tmpX.get(lang);
                if (cnt == null) {
                    cnt = 0;
                }
                cnt++;
                tmpX.put(lang, cnt);
            }
            // Example: a cluster with three de links and one fr link adds 1 to the cluster counts
            // of de and fr, and 3 and 1 to their link totals.
            for (Map.Entry<String, Integer> t : tmpX.entrySet()) {
                String lang = t.getKey();
                Integer cnt = clustersWithXLinks.get(lang);
                if (cnt == null) {
                    cnt = 0;
                }
                cnt++;
                clustersWithXLinks.put(lang, cnt);

                // cluster total
                cnt = xLinks.get(lang);
                if (cnt == null) {
                    cnt = 0;
                }
                cnt = cnt + t.getValue();
                xLinks.put(lang, cnt);
            }
        }

        // Without any sentiment items the average stays at its reset value of 0, which also avoids
        // dividing by zero.
        if (sentimentItems != 0) {
            avgSentiment = sentimentSum / sentimentItems;
            logger.debug("avgSentiment = sentimentSum / (double)sentimentItems {}={}/{}", avgSentiment, sentimentSum, sentimentItems);
        }

        // sort categories for each domain
        sortedCategories = new TreeMap<String, ArrayList<AISimpleElement>>();
        for (Map.Entry<String, TreeMap<String, AISimpleElement>> domainCatEntry : categories.entrySet()) {
            String domain = domainCatEntry.getKey();
            TreeMap<String, AISimpleElement> cats = domainCatEntry.getValue();
            // Values come out in key order and Collections.sort is stable, so categories the
            // comparator ranks equal stay in key order.
            ArrayList<AISimpleElement> sortedDomainCats = new ArrayList<AISimpleElement>(cats.values());
            Collections.sort(sortedDomainCats, new CategoriesComparator());
            sortedCategories.put(domain, sortedDomainCats);
        }

        // Entities are likewise taken in key order before the stable sort.
        sortedEntities = new ArrayList<AISimpleElement>(entities.values());
        // sort entities
        Collections.sort(sortedEntities, new EntitiesComparator());

        // find point clusters for cluster items
        sourcePointClusters = AIGeoClustering.getClusters(clustersRSS, 10, 500, "source", false);
        otherPointClusters = AIGeoClustering.getClusters(clustersRSS, 10, 500, "", false);

    }

    /**
     * The header has no trailing newline; the sections follow on the same line.
     */
    private void writeHeader(Writer w) throws IOException {
        w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        w.write("<stats xmlns:ijs=\"http://ailab.valvivel.si/\" xmlns:iso=\"http://www.iso.org/3166\" xmlns:georss=\"http://www.georss.org/georss\" >");
    }

    private void writeFooter(Writer w) throws IOException {
        w.write("</stats>");
    }

    /**
     * Emits one categories element per domain in the TreeMap's alphabetical order, each with its
     * clusters total from clustersWithDomain and at most maxItems of its sorted categories.
     */
    private void writeCategories(Writer w, int maxItems) throws IOException {
        for (Map.Entry<String, ArrayList<AISimpleElement>> domainCatElement : sortedCategories.entrySet()) {
            String domain = domainCatElement.getKey();
            ArrayList<AISimpleElement> cats = domainCatElement.getValue();
            w.write("<categories domain=\"" + AIUtils.XMLEscape(domain) + "\" clusters=\"" + clustersWithDomain.get(domain) + "\">");
            for (int i = 0; (i < maxItems && i < cats.size()); i++) {
                cats.get(i).toXML(w);
            }
            w.write("</categories>");
        }
    }

    /**
     * Writes the counters as attributes of one info element, followed by three sentiment elements:
     * average, min and max.
     */
    private void writeGeneralInfo(Writer w) throws IOException {
        AISimpleElement info = new AISimpleElement("info");
        info.setAttribute("clusters", totalClusters);
        info.setAttribute("clustersInWindow", totalClustersInWindow);
        info.setAttribute("clustersWithEntity", totalClustersWithEntity);
        info.setAttribute("clustersWithCategory", totalClustersWithCategory);
        info.setAttribute("clustersWithSourceLocations", totalClustersWithSourceLocations);
        info.setAttribute("clustersWithKeywords", totalClustersWithKeywords);

        info.setAttribute("clustersWithSentiment", sentimentClusters);
        info.setAttribute("totalclustersWithAllDimensions", totalclustersWithAllDimensions);

        info.setAttribute("items", totalItems);
        SimpleDateFormat iso = AIUtils.getTimestampISODateFormat();
        if (start != null) {
            String s = iso.format(start.getTime());
            info.setAttribute("start", s);
        }
        // Testing start also covers update, because calc() sets both in the same step.
        if (start != null) {
            String s = iso.format(update.getTime());
            info.setAttribute("update", s);
        }
        // now is the time of writing, not a value computed in calc().
        String s = iso.format(new Date());
        info.setAttribute("now", s);
        info.toXML(w);

        // average sentiment
        AISimpleElement sentiment = new AISimpleElement("sentiment");
        sentiment.setAttribute("type", "average");
        sentiment.setAttribute("items", sentimentItems);
        sentiment.setAttribute("clusters", sentimentClusters);
        sentiment.setText(AIUtils.formatDecimal(avgSentiment));
        sentiment.toXML(w);

        // min sentiment
        sentiment = new AISimpleElement("sentiment");
        sentiment.setAttribute("type", "min");
        sentiment.setAttribute("items", minSentimentItems);
        sentiment.setAttribute("clusterId", minSentimentId);
        sentiment.setText(AIUtils.formatDecimal(minSentiment));
        sentiment.toXML(w);

        // max sentiment
        sentiment = new AISimpleElement("sentiment");
        sentiment.setAttribute("type", "max");
        sentiment.setAttribute("items", maxSentimentItems);
        sentiment.setAttribute("clusterId", maxSentimentId);
        sentiment.setText(AIUtils.formatDecimal(maxSentiment));
        sentiment.toXML(w);
    }

    /**
     * Writes at most maxItems entities from the front of the sorted list.
     */
    private void writeEntities(Writer w, int maxItems) throws IOException {
        w.write("<entities>");
        for (int i = 0; (i < maxItems && i < sortedEntities.size()); i++) {
            AISimpleElement e = sortedEntities.get(i);
            e.toXML(w);
        }
        w.write("</entities>");
    }

    /**
     * Emits one xlink element per language; the order follows HashMap iteration and is not
     * defined.
     */
    private void writeXLinks(Writer w) throws IOException {
        w.write("<xlinks>");

        for (Map.Entry<String, Integer> eC : clustersWithXLinks.entrySet()) {
            // calc() puts each language into both maps in the same step, so the total is present
            // for every key iterated here.
            Integer eTotal = xLinks.get(eC.getKey());
            //  <xlink lang="XA" clusters="A" links="B" /> - 
            AISimpleElement e = new AISimpleElement("xlink");
            e.setAttribute("lang", eC.getKey());
            e.setAttribute("clusters", eC.getValue());
            e.setAttribute("links", eTotal);
            e.toXML(w);
        }
        w.write("</xlinks>");
    }

    /**
     * Writes at most maxItems point clusters from the front of the given list inside a points
     * element tagged with the type.
     */
    private void writePoints(Writer w, ArrayList<AIPointElement> pointClusters, String type, int maxItems) throws IOException {
        w.write("<points type=\"" + AIUtils.XMLEscape(type) + "\">");
        for (int i = 0; (i < maxItems && i < pointClusters.size()); i++) {
            AISimpleElement e = pointClusters.get(i);
            e.toXML(w);
        }
        w.write("</points>");
    }

    /**
     * Emits the source point clusters first, then the others under an empty type.
     */
    private void writePoints(Writer w, int maxItems) throws IOException {
        // point clusters - source and other
        writePoints(w, sourcePointClusters, "source", maxItems);
        writePoints(w, otherPointClusters, "", maxItems);
    }

    /**
     * Write XML info to Writer
     *
     * @param w writer to write to; closed afterwards
     * @throws IOException
     */
    public void write(Writer w) throws IOException {

        // The order of the sections here fixes the element order of the output document.
        writeHeader(w);
        writeGeneralInfo(w);
        writeXLinks(w);
        // Each domain is capped at 40 categories and the entity list at 40.
        writeCategories(w, 40);
        writeEntities(w, 40);
        // point clusters - source and other
        writePoints(w, 100);

        writeFooter(w);
        // Closing here means each Writer can be passed to this method only once.
        w.close();
    }

    /**
     * Write XML info to OutputStream as UTF-8
     *
     * @param os stream to write to
     * @throws IOException
     */
    public void write(OutputStream os) throws IOException {
        // UTF-8 matches the encoding declared in the XML header; closing this writer in
        // write(Writer) also closes os.
        OutputStreamWriter w = new OutputStreamWriter(os, "utf-8");
        write(w);
    }

    /**
     * Write XML statistics for clusters to file
     *
     * @param f target file
     * @return true if the file was written
     */
    public boolean write(File f) {
        boolean bOK = false;
        try {
            // Writing goes to a sibling .tmp file first, so f is replaced only after the whole
            // document has been written.
            File tmp = new File(f.getAbsolutePath() + ".tmp");
            // write(Writer) closes the writer and with it fos, so the temp file is closed before
            // the rename; on an error the try closes it.
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                write(fos);
            }
            // An existing f must be deleted before the rename; if the delete fails the method
            // returns false and the .tmp file is kept.
            bOK = !f.exists() || f.delete();
            if (bOK) {
                // If the rename fails after a successful delete, f no longer exists and the new
                // data remains only in the .tmp file.
                bOK = tmp.renameTo(f);
                if (bOK) {
                    logger.debug("stats written: " + f.getAbsolutePath());
                } else {
                    logger.warn("could not rename " + tmp.getAbsolutePath());
                }
            } else {
                logger.warn("could not delete " + f.getAbsolutePath());
            }

        } catch (IOException ioe) {
            // IO errors are logged and not rethrown, so callers learn of a failure only through
            // the false return.
            logger.error("error writing stats", ioe);
        }
        return bOK;
    }
}
