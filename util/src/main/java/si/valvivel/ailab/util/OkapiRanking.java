package si.valvivel.ailab.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements RankScore using Okapi algorithm and AIRSS class.
 *
 */
public class OkapiRanking {

    private static Logger logger = LogManager.getLogger(OkapiRanking.class.getName());

    /** Paramater impacting term frequency in OKAPI index formula. */
    private static double OKAPI_K1 = 2.0;
    /** Paramater impacting document size in OKAPI index formula. */
    private static double OKAPI_B = 0.75;
    /** Maximum number of top keywords used to rank */
    private static int MAX_KEYWORDS = 5;

    /** Holds cluster.xml document. Class input data */
    private AIRSSItem clusterItem;
    /** Holds articles as found in candidate.xml file. Class input data */
    private AIRSS articles;
    /** Debug flag */
    private boolean debug = false;

    private ArrayList<OkapiCluster> clusters;
    private ArrayList<String> clusterKeywordsFlat;

    /**
     * One search point from the cluster descriptor: its coordinates, size and keywords in text
     * order.
     */
    private class OkapiCluster {

        double x;
        double y;
        int size;
        ArrayList<String> keywords;

        OkapiCluster() {
            keywords = new ArrayList<>();
        }
    }

    /**
     * Pairs an article's position in the input list with its final score for sorting.
     */
    private class OkapiItem implements Comparable {

        Integer index;
        Double weight;

        OkapiItem(int k, Double w) {
            index = k;
            weight = w;
        }

        @Override
        public int compareTo(Object o) {
            OkapiItem other = (OkapiItem) o;
            int ret = this.weight.compareTo(other.weight);
            if (ret == 0) {
                ret = this.index.compareTo(other.index);
            }
            // Negating the comparison makes Collections.sort put the highest weight first; equal
            // weights are ordered by higher index first, so the ordering is fully deterministic.
            ret = -ret;
            return ret;
        }
    }

    private class OkapiKeyword implements Comparable {

        String keyword;
        Double weight;

        OkapiKeyword(String k, Double w) {
            keyword = k;
            weight = w;
        }

        @Override
        public int compareTo(Object o) {
            OkapiKeyword other = (OkapiKeyword) o;
            int ret = this.weight.compareTo(other.weight);
            if (ret == 0) {
                ret = this.keyword.compareTo(other.keyword);
            }
            // Negated, so sorting gives the heaviest keyword first; equal weights fall back to
            // reverse alphabetical order.
            ret = -ret;
            return ret;
        }
    }

    /**
     * Constructors with only basic parameters
     *
     * @param _clusterItem AIRSSItem holding cluster descriptor as found in
     * cluster.xml file
     * @param _articles AIRSS holding RSS as found in candidates.xml file
     */
    public OkapiRanking(AIRSSItem _clusterItem, AIRSS _articles) {
        init(false, _clusterItem, _articles);
    }

    /**
     * Constructors with full parameters.
     *
     * @param _clusterItem AIRSSItem holding cluster descriptor as found in
     * cluster.xml file
     * @param _articles AIRSS holding RSS as found in candidates.xml file
     * @param _debug debug flag
     */
    public OkapiRanking(AIRSSItem _clusterItem, AIRSS _articles, boolean _debug) {
        init(_debug, _clusterItem, _articles);
    }

    /**
     * Without a cluster item no clusters or keywords are built, so only position ranking applies.
     */
    public OkapiRanking(AIRSS _articles, boolean _debug) {
        init(_debug, null, _articles);
    }

    /**
     * Common constructor routine.
     *
     * @param _debug debug flag
     * @param _clusterItem AIRSSItem holding cluster descriptor as found in
     * cluster.xml file
     * @param _articles AIRSS object holding RSS as found in candidates.xml file
     */
    private void init(boolean _debug, AIRSSItem _clusterItem, AIRSS _articles) {
        debug = _debug;
        clusterItem = _clusterItem;
        articles = _articles;

        clusters = new ArrayList<>();
        clusterKeywordsFlat = new ArrayList<>();

        if (clusterItem != null) {
            for (AISimpleElement sp : clusterItem.getSearchPoints()) {
                OkapiCluster cluster = new OkapiCluster();
                clusters.add(cluster);

                // Missing or unparsable coordinates default to 0.0, but a missing size attribute
                // makes parseInt throw.
                cluster.x = AIUtils.parseDecimal(sp.getAttribute("x"), 0.0);
                cluster.y = AIUtils.parseDecimal(sp.getAttribute("y"), 0.0);
                cluster.size = Integer.parseInt(sp.getAttribute("size"));

                // Keywords are split on commas without trimming. Their order here fixes the field
                // order expected in each item's ranking info.
                String[] keywordsArray = sp.getText().split(",");
                for (int i = 0; i < keywordsArray.length; ++i) {
                    cluster.keywords.add(keywordsArray[i]);
                    clusterKeywordsFlat.add(keywordsArray[i]);
                }

            }

        }
    }

    /**
     * Normalize corresponding row of RankScore related weights.
     *
     * @param vec corresponding row of RankTable
     */
    private void normalizeMeanStdev(ArrayList<Double> vec) {
        if (vec.isEmpty()) {
            return;
        }
        double mean = 0.;
        for (int i = 0; i < vec.size(); ++i) {
            mean += vec.get(i);
        }
        mean /= vec.size();
        double stdev = 0.;
        // A single value has no spread, so a stdev of 1 turns it into 0.
        if (vec.size() == 1) {
            stdev = 1;
        } else {
            for (int i = 0; i < vec.size(); ++i) {
                stdev += (mean - vec.get(i)) * (mean - vec.get(i));
            }
            stdev = Math.sqrt(stdev / (vec.size() - 1));
            // The floor keeps the division finite when all values are equal; every value then
            // becomes 0. For example, [1, 2, 3] has mean 2 and sample stdev 1, giving [-1, 0, 1].
            stdev = Math.max(stdev, 0.01);
        }
        for (int i = 0; i < vec.size(); ++i) {
            vec.set(i, (vec.get(i) - mean) / stdev);
        }
    }

    /**
     * Given AIRSSItem object and a keyword, returns frequency of the keyword in
     * this item.
     *
     * @param item AIRSSItem object
     * @param keyword String specifying the wanted wor or phrase frequency
     * @return integer denoting frequency of the keyword (0 if not found)
     */
    private int getTF(AIRSSItem item, String keyword) {
        // The ranking info holds one delimited count per entry of clusterKeywordsFlat, in the same
        // order. A keyword repeated across clusters always resolves to its first position.
        int index = clusterKeywordsFlat.indexOf(keyword);
        int tf = 0;
        if (index != -1) {
            // keyword found in the cluster's keywords
            String itemFq = item.getRankingInfo();
            // Items without ranking info count as frequency 0; a non-numeric field makes parseInt
            // throw.
            if (itemFq != null && !itemFq.equals("")) {
                String sFq = AIUtils.getDelimitedSubsring(itemFq, index);
                tf = Integer.parseInt(sFq);
            }
        }

        return tf;
    }

    /**
     * Given a keyword, returns the number of documents where the given keyword
     * appears.
     *
     * @param keyword String specifying the wanted wor or phrase
     * @return integer denoting number of items with given keyword> 0
     */
    private int getDF(String keyword) {
        // Counts items whose count for this keyword is positive; items without ranking info are
        // not counted.
        int index = clusterKeywordsFlat.indexOf(keyword);
        int df = 0;
        if (index != -1) {
            // keyword found in the cluster's keywords
            for (AIRSSItem item : articles.getItems()) {
                String itemFq = item.getRankingInfo();
                if (itemFq != null && !itemFq.equals("")) {
                    String sFq = AIUtils.getDelimitedSubsring(itemFq, index);
                    int iFq = Integer.parseInt(sFq);
                    if (iFq > 0) {
                        ++df;
                    }
                }
            }
        }
        return df;
    }

    /**
     * Updates the keywordWeights paramter with Okapi computed values.
     *
     * @param keywordWeights ArrayList of Doubles, each one corresponding to a
     * candidate of articles to rank. On entry, holds values for prior ranking
     * factors, on leaving it holds the sum of old factors and new keyword based
     * ranking
     * @param topQueryKeywords ArrayList of keywords to be used to rank current
     * set of candidates.
     */
    private void addKeywords(ArrayList<Double> keywordWeights, ArrayList<String> topQueryKeywords) {
        logger.debug("Weighting keywords...");
        ArrayList<AIRSSItem> items = articles.getItems();
        // Requires the cluster item to carry an ijs:story element with a numeric ijs:avgSize
        // attribute.
        double avgDocumentSize = Integer.parseInt(clusterItem.getSimpleElement("ijs:story").getAttribute("ijs:avgSize"));
        for (int i = 0; i < topQueryKeywords.size(); ++i) { // for every used keyword
            // Rank decay over the selected keywords: exp(-6i/10) gives 1, 0.55, 0.30, 0.17, 0.09
            // for i = 0..4.
            double defaultWordWeight = Math.exp(-6 * i / (double) (2 * MAX_KEYWORDS));
            double wordDF = getDF(topQueryKeywords.get(i)); // number of items with given keyword > 0
            double allDocs = items.size(); // count of all items used for this ranking
            // This is the BM25 form of IDF. It turns negative once a keyword appears in more than
            // half the items; for example, 10 items with df 8 give log(2.5/8.5) ≈ -1.22.
            double wordIDF = Math.log((allDocs - wordDF + 0.5) / (wordDF + 0.5));
            logger.debug("{}: {} {}", topQueryKeywords.get(i), wordDF, wordIDF);
            for (int j = 0; j < items.size(); ++j) { // for evey story

                AIRSSItem item = items.get(j);
                double tf = getTF(item, topQueryKeywords.get(i));
                double docLen = Integer.parseInt(item.getAttribute("ijs:size"));

                // Okapi term weight, scaled by the keyword's rank weight
                double weight = wordIDF * (tf * (OKAPI_K1 + 1) / (tf + OKAPI_K1 * (1 - OKAPI_B + OKAPI_B * (docLen / avgDocumentSize)))) * defaultWordWeight;
                keywordWeights.set(j, keywordWeights.get(j) + weight);
            }
        }

    }

    /**
     * Updates the positionWeight parameter with values relative article reported
     * position and the valies of world latitude and longitude of cluster. The
     * bigger the distance between actual article and cluster location, the
     * lesser the computed value, normally resulting in the article ranked lower
     * than ones geographically closer.
     *
     * @param positionWeights ArrayList of Doubles, each one corresponding to a
     * candidate of articles to rank. On entry, holds values for prior ranking
     * factors, on leaving it holds the sum of old values and new
     * location-related ranking values.
     * @param latWorld computed latitude of cluster
     * @param lonWorld computed longitude of cluster
     */
    private void addWorldPosition(ArrayList<Double> positionWeights, double latWorld, double lonWorld) {
        logger.debug("Weighting world position...");
        for (int i = 0; i < articles.getItems().size(); ++i) {
            AIRSSItem item = articles.getItems().get(i);
            double lat = Double.NaN;
            double lon = Double.NaN;
            boolean bLatLonOK = false;

            ArrayList<AIPointElement> points = item.getPoints();
            for (AIPointElement point : points) {
                String type = point.getAttribute("ijs:type");
                if (type != null && type.equals("source")) {
                    if (point.IsLatLonValid()) {
                        lat = point.getLat();
                        lon = point.getLon();
                        bLatLonOK = true;
                    }

                    // Only the first point typed "source" is considered. If its coordinates are
                    // invalid, the item gets no position weight and no later point is tried.
                    break;
                }

            }
            if (bLatLonOK) {
                double weight = 0;
                double distance = AIUtils.getGeoDistance(lat, lon, latWorld, lonWorld);
                // Distance 200 gives log(100) ≈ 4.6, and distance 20000 gives 0. Anything farther
                // than 20000 becomes negative. Distances under 1 count as 1, so a source at the
                // cluster's position gets the finite top weight log(20000).
                weight = Math.log(20000) - Math.log(Math.max(distance, 1));
                positionWeights.set(i, positionWeights.get(i) + weight);
            }
        }

    }

    /**
     * Updates the sentimentWeights parameter with values providing the
     * similarity of sintiv polarity between cluster and the alue of aggregated
     * sentiment polarity.
     *
     * @param sentimentWeights ArrayList of Doubles, each one corresponding to a
     * candidate of articles to rank. On leaving it holds the
     * sentiment-related ranking values.
     * @param sentiment aggregated value of sentiment polarity of the cluster
     */
    private void addSentimentValue(ArrayList<Double> sentimentWeights, double sentiment) {
        logger.debug("Weighting sentiment ...");
        for (int i = 0; i < articles.getItems().size(); ++i) {
            AIRSSItem item = articles.getItems().get(i);
            if (!item.hasSentiment() || Double.isNaN(sentiment)) {
                sentimentWeights.set(i, 0.);
            } else {
                double articleSentiment = item.getSentimentAsDouble();
                // A sentiment difference of 0 scores 1, 0.5 scores 0.5, and 1 scores -1. These
                // values overwrite the slot rather than add to it.
                sentimentWeights.set(i, 1 - 2 * Math.pow(articleSentiment - sentiment, 2));
            }
        }
    }

    /**
     * Computes final ranking value from the sum of passed values and
     * consequently sorts the items according to this final weight.
     *
     * @param keywordWeights ArrayList of Doubles, corresponding to values of
     * the keyword_based ranking
     * @param positionWeights ArrayList of Doubles, coresponding to values
     * derived from relation between article recorded position and cluster's
     * location
     * @param sentimentWeights ArrayList of Doubles, relative to contribution of
     * sentiment based ranking component
     * @return AIRSS class containing ranked items
     */
    private AIRSS getSorted(
            ArrayList<Double> keywordWeights,
            ArrayList<Double> positionWeights,
            ArrayList<Double> sentimentWeights
    ) {
        logger.debug("Sorting...");
        // Each component is standardized separately, so keyword, position and sentiment scores add
        // on a comparable scale. A null list leaves that component out.
        if (keywordWeights != null) {
            normalizeMeanStdev(keywordWeights);
        }
        if (positionWeights != null) {
            normalizeMeanStdev(positionWeights);
        }
        if (sentimentWeights != null) {
            normalizeMeanStdev(sentimentWeights);
        }

        ArrayList<OkapiItem> rankedItems = new ArrayList<>();
        int n = articles.getItems().size();
        for (int i = 0; i < n; ++i) {
            double weight = 0.;
            if (keywordWeights != null) {
                double kwWeight = keywordWeights.get(i);
                // NaN components are skipped rather than poisoning the total.
                if (!Double.isNaN(kwWeight)) {
                    weight += kwWeight;
                }
            }
            if (positionWeights != null) {
                double posWeight = positionWeights.get(i);
                if (!Double.isNaN(posWeight)) {
                    weight += posWeight;
                }
            }
            if (sentimentWeights != null) {
                double sentW = sentimentWeights.get(i);
                if (!Double.isNaN(sentW)) {
                    weight += sentW;
                }
            }
            rankedItems.add(new OkapiItem(i, weight));
        }

        Collections.sort(rankedItems);

        AIRSS rss = new AIRSS();
        rss.setChannelAttribute("ijs:story_id", articles.getChannelAttribute("ijs:story_id"));
        rss.setTitle(articles.getTitle());
        rss.setLink(articles.getLink());
        rss.setDescription(articles.getDescription());
        rss.setPubDate(articles.getPubDate());
        rss.setLanguage(articles.getLanguage());

        for (OkapiItem oi : rankedItems) {
            AIRSSItem item = new AIRSSItem(articles.getItems().get(oi.index));
            item.setAttribute("ijs:rankScore", AIUtils.formatDecimal(oi.weight));
            rss.addItem(item);
        }
        logger.debug("Sorting done");
        return rss;
    }

    // ============================================
    /**
     * Static method that instantiates OkapiRanking object and performs ranking
     * using the same.
     *
     * @param _clusterItem AIRSSItem holding the cluster descriptor as found in
     * RSS named cluster.xml
     * @param _articles AIRSS holding RSS with listed candidate news from which
     * a set of stories is recognized as belonging to the same story of the
     * cluster
     * @param clusterX local X coordinate of the cluster
     * @param clusterY local Y coordinate of the cluster
     * @param worldLat computed latitude of the cluster
     * @param worldLon computed longitude of the cluster
     * @param sentiment computed sentiment value
     * @param debug debug flag
     * @return reordered AIRSS, with rankScore attributes to each article.
     */
    public static AIRSS rank(
            AIRSSItem _clusterItem,
            AIRSS _articles,
            double clusterX,
            double clusterY,
            double worldLat,
            double worldLon,
            double sentiment,
            boolean debug
    ) {
        OkapiRanking okapi = new OkapiRanking(_clusterItem, _articles, debug);
        return okapi.rank(clusterX, clusterY, worldLat, worldLon, sentiment);
    }

    /**
     * For Okapi ranking parameters description @see
     * OkapiRanking#rank(AIRSSItem,AIRSS,double,double,double,double,double,boolean)
     *
     * Calls above routine with debug disabled
     */
    public static AIRSS rank(
            AIRSSItem _clusterItem,
            AIRSS _articles,
            double clusterX,
            double clusterY,
            double worldLat,
            double worldLon,
            double sentiment
    ) {
        return rank(_clusterItem, _articles, clusterX, clusterY, worldLat, worldLon, sentiment, false);
    }

    /**
     * Position-only ranking; no cluster descriptor is needed.
     */
    public static AIRSS rank(AIRSS _articles, double worldLat, double worldLon) {
        OkapiRanking okapi = new OkapiRanking(_articles, false);
        return okapi.rank(worldLat, worldLon);
    }

    // ============================================
    /**
     * Performs ranking on the class specific data
     *
     * @param clusterX local X coordinate of the cluster
     * @param clusterY local Y coordinate of the cluster
     * @param worldLat computed latitude of the cluster
     * @param worldLon computed longitude of the cluster
     * @param sentiment computed sentiment value
     * @return AIRSS class result of reordering the input articles, with added
     * computed attribute named rankScore
     */
    public AIRSS rank(double clusterX, double clusterY, double worldLat, double worldLon, double sentiment) {

        // given the input parameters, computes the Gaussian-approximated bidimensional distribution
        // of the cluster, which therefore at the and can be represented as vector of weigths of model
        // cluster, and evaluates the keywords
        double sigma = 0.025;
        logger.debug("Computing cluster weight.");
        ArrayList<Double> bodyWeight = new ArrayList<>();
        for (int i = 0; i < clusters.size(); ++i) {
            OkapiCluster cluster = clusters.get(i);
            // The squared distance is divided by 2*sigma, not 2*sigma^2, so sigma acts as a
            // variance. For example, a search point 0.1 away in x gives exponent -0.01/0.05 =
            // -0.2, and weight exp(-0.2)/(2*PI*0.025) ≈ 5.2.
            double exponent = -(Math.pow(cluster.x - clusterX, 2) + Math.pow(cluster.y - clusterY, 2)) / (2 * sigma);
            double weight = Math.exp(exponent) / (2 * Math.PI * sigma);
            bodyWeight.add(weight);
        }
        // The body centre (0.5, 0.5) gets the same Gaussian weight and is appended so it is
        // normalized together with the cluster weights. It is read back before it is removed, and
        // the order of those two steps must stay.
        double exponent = -(Math.pow(0.5 - clusterX, 2) + Math.pow(0.5 - clusterY, 2)) / (2 * sigma);
        Double bodyCenterWeight = Math.exp(exponent) / (2 * Math.PI * sigma);
        // the last weight (the center of the body) is normalized together with the cluster weights

        bodyWeight.add(bodyCenterWeight);
        LinearAlgebra.normalize(bodyWeight);
        bodyCenterWeight = bodyWeight.get(bodyWeight.size() - 1);
        bodyWeight.remove(bodyWeight.size() - 1);

        TreeMap<String, OkapiKeyword> clustersKeywordWeights = new TreeMap<>();
        for (int i = 0; i < bodyWeight.size(); ++i) {
            OkapiCluster cluster = clusters.get(i);
            double clusterWeight = bodyWeight.get(i);
            for (int keywordIdx = 0; keywordIdx < cluster.keywords.size(); ++keywordIdx) {
                String keyword = cluster.keywords.get(keywordIdx);
                // Weight decays with a keyword's position in its search point: 1, 0.61, 0.37 for
                // the first three. A keyword shared by several clusters keeps its largest weight.
                Double weight = clusterWeight * Math.exp(-(keywordIdx / 2.0));
                if (!clustersKeywordWeights.containsKey(keyword)) {
                    clustersKeywordWeights.put(keyword, new OkapiKeyword(keyword, weight));
                } else {
                    OkapiKeyword prevWeight = clustersKeywordWeights.get(keyword);
                    if (prevWeight.weight < weight) {
                        prevWeight.weight = weight;
                    }
                }
            }
        }

        ArrayList<OkapiKeyword> aClustersKeywordWeights = new ArrayList<OkapiKeyword>(clustersKeywordWeights.values());
        Collections.sort(aClustersKeywordWeights);
        double bodyMaxWeight = 0.;
        if (!aClustersKeywordWeights.isEmpty()) {
            bodyMaxWeight = aClustersKeywordWeights.get(0).weight;
        }

        ArrayList<String> topQueryKeywords = new ArrayList<String>();

        logger.debug("Top keywords:");
        for (int i = 0; i < aClustersKeywordWeights.size() && i < MAX_KEYWORDS; ++i) {
            String keyword = aClustersKeywordWeights.get(i).keyword;
            double weight = aClustersKeywordWeights.get(i).weight;
            // The list is sorted by descending weight, so the first keyword below 20% of the top
            // keyword weight or of the body centre weight ends the selection. When the point lies
            // nearer the body centre than any search point, this can leave no keywords at all.
            if (weight < 0.2 * bodyMaxWeight || weight < 0.2 * bodyCenterWeight) {
                break;
            }
            topQueryKeywords.add(keyword);
            logger.debug(keyword);
        }

        int recs = articles.getItems().size();
        ArrayList<Double> keywordWeights = new ArrayList<Double>(recs);
        ArrayList<Double> positionWeights = new ArrayList<Double>(recs);
        ArrayList<Double> sentimentWeights = new ArrayList<Double>(recs);
        // The lists are pre-filled with zeros because the add methods use set(i), which needs an
        // existing slot for every article.
        for (int i = 0; i < recs; ++i) {
            keywordWeights.add(0.);
            positionWeights.add(0.);
            sentimentWeights.add(0.);
        }

        // Skipping keyword weighting when nothing was selected also keeps addKeywords from reading
        // clusterItem, which is null after the two-argument constructor because no clusters were
        // built.
        if (!topQueryKeywords.isEmpty()) {
            addKeywords(keywordWeights, topQueryKeywords);
        }
        // Position weighting needs both coordinates; a NaN in either leaves all position weights
        // at 0.
        if (!(Double.isNaN(worldLat) || Double.isNaN(worldLon))) {
            addWorldPosition(positionWeights, worldLat, worldLon);
        }
        if (!Double.isNaN(sentiment)) {
            addSentimentValue(sentimentWeights, sentiment);
        }

        logger.debug("ranking finished");
        return getSorted(keywordWeights, positionWeights, sentimentWeights);
    }

    /**
     * Ranks by position alone; keyword and sentiment components are passed as null and ignored.
     */
    public AIRSS rank(double worldLat, double worldLon) {
        
        int recs = articles.getItems().size();
        ArrayList<Double> positionWeights = new ArrayList<Double>(recs);
        for (int i = 0; i < recs; ++i) {
            positionWeights.add(0.);
        }

        if (!(Double.isNaN(worldLat) || Double.isNaN(worldLon))) {
            addWorldPosition(positionWeights, worldLat, worldLon);
        }

        logger.debug("ranking finished");
        return getSorted(null, positionWeights, null);
    }

    //===========================================
    //FOR TESTING PURPOSES
    //===========================================
    /**
     * Simple test
     *
     * @param args not used
     */
    public static void main(String[] args) {
        logger.debug("OKAPI test");
        String sInFile = "D:\\ijs\\test\\inranking2.xml";
        String sOutFile = "D:\\ijs\\test\\outranking.xml";

        File fin = new File(sInFile);
        File fout = new File(sOutFile);

        AIRSS rss = new AIRSS();
        if (rss.load(fin)) {
            System.out.println("loaded");
            // The first item is taken as the cluster descriptor and removed before the remaining
            // items are ranked.
            AIRSSItem clusterItem = rss.getItems().get(0);
            rss.getItems().remove(clusterItem);
            // NaN latitude and longitude skip position weighting.
            rss = OkapiRanking.rank(clusterItem, rss, 0.5, 0.5, Double.NaN, Double.NaN, 0., true);
            rss.write(fout);
        }

        logger.debug("done");
    }

}
