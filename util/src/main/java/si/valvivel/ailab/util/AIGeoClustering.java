package si.valvivel.ailab.util;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Groups feed points by seeding centroids from the farthest points, then reassigning points to the
 * nearest centroid. Only the static getClusters methods are callable, and each call builds its own
 * instance.
 */
public class AIGeoClustering {
    static private Logger logger = LogManager.getLogger(AIGeoClustering.class.getName());

    private AIGeoClustering() {    }

     /**
     * Clusters points into k clusters or into clusters of at least minClusterDistance if k is not specified.
     * In addition it calculates the midpoint and returns all results as a list of points.
     * @param rss with the points to cluster
     * @param k desired number of resulting clusters.
     * @param minClusterDistance min distance between clusters if k is not specified.
     * @param type of the story to be written into the rss feed
     * @param calcMidPoint - if true, it includes it in the returned list
     * @return the list of cluster points
    */
    static public ArrayList<AIPointElement> getClusters(AIRSS rss, int k, int minClusterDistance, String type, boolean calcMidPoint) {
        // Passes a null id, so points are selected by type alone and the results carry no id
        // attribute.
        AIGeoClustering gc = new AIGeoClustering();
        return gc.calcKMeans(rss, k, minClusterDistance, type, null, calcMidPoint);
    }

    /**
     * Clusters points into k clusters or into clusters of at least minClusterDistance if k is not specified.
     * Only points with matching id are clustered.
     * In addition it calculates the midpoint and returns all results as a list of points.
     * @param rss with points to cluster.
     * @param k desired number of resulting clusters.
     * @param minClusterDistance min distance between clusters if k is not specified.
     * @param type of the story to be written into the rss feed
     * @param id of the points to cluster.
     * @param calcMidPoint - if true, it includes it in the returned list
     * @return the list of cluster points
    */
    static public ArrayList<AIPointElement> getClusters(AIRSS rss, int k, int minClusterDistance, String type, String id, boolean calcMidPoint) {
        AIGeoClustering gc = new AIGeoClustering();
        return gc.calcKMeans(rss, k, minClusterDistance, type, id, calcMidPoint);
    }

    /**
     * Clusters points into k clusters or into clusters of at least minClusterDistance if k is not specified.
     * In addition it calculates the midpoint and returns all results as a list of points.
     * @param rss with points to cluster.
     * @param k desired number of resulting clusters.
     * @param minClusterDistance min distance between clusters if k is not specified.
     * @param type of the story to be written into the rss feed
     * @param id of the points to cluster.If id==null cluster only points with the same type.If id!=null cluster only points with the same type and id.
     * @param calcMidPoint - if true, it includes it in the returned list
     * @return the list of cluster points
    */
    private ArrayList<AIPointElement> calcKMeans(AIRSS rss,
                                    int k,
                                    int minClusterDistance,
                                    String type,
                                    String id,
                                    boolean calcMidPoint) {

        ArrayList<AIUtils.GeoCoord> points = new ArrayList<>();
		ArrayList<AIPointElement> result = new ArrayList<>();
        logger.debug("Adding {} items for {}/{}", rss.getItems().size(), type, id);
        for (AIRSSItem it:rss.getItems()) {
            for (AIPointElement p: it.getPoints()) {
                String pointType = p.getAttribute("ijs:type");
                String pointID = p.getAttribute("ijs:id");
                boolean bOK;
                // An empty type selects only points whose type attribute is missing or empty; any
                // other type must match exactly.
                if (type.equals("")) {
                    bOK = (pointType == null || pointType.equals(""));
                } else {
                    bOK = (pointType != null && type.equals(pointType));
                }
                // selection by id is optional and points should not necessarily have id
                if (bOK && id != null) {
                    if (pointID == null) {
                        logger.error("{} should have id", pointID);
                    }
                    // When an id is given, points without an id are logged and then left out.
                    bOK = (pointID != null && pointID.equals(id));
                }
                if (bOK) {
                    points.add(new AIUtils.GeoCoord(p.getLat(), p.getLon(), p.getSize()));
                }
            }
        }
        int n = points.size();
        // With no matching points the result is empty, even when calcMidPoint is true.
        if (n == 0) {
            return result;
        }
        // A k of 0 sets no fixed count: there can be up to one cluster per point, limited only by
        // minClusterDistance. The seeding loop keeps kStep below kMax, so index kStep is always a
        // valid cluster slot.
        int kMax = k;
        if (k ==0) {
            kMax = n;
        }
        // contains current centroids coordinates
		ArrayList<AIUtils.GeoCoord> centroids = new ArrayList<>(kMax);
		
        logger.debug("Received clustering request k={}, n={}, minDistance={}km", k, n, minClusterDistance);
        // set 1st centroid to random point
		int pointIndex = (int)(Math.random() * n);
        // pointIndex is random, so repeated calls on the same feed can return different clusters.
        AIUtils.GeoCoord point = points.get(pointIndex);
		centroids.add(point);
        logger.debug("First random centroid {}:[{},{}]", pointIndex, point.lat, point.lon);
        int kStep = 1; // contains current number of clusters (k)
        // contains points from each cluster
        ArrayList<ArrayList<AIUtils.GeoCoord>> clusters = new ArrayList<>(kMax);
        // contains cluster index for the nth point
        ArrayList<Integer> clustersInverse = new ArrayList<>(n);
        //contains points from each cluster in the current calculation
        ArrayList<ArrayList<AIUtils.GeoCoord>> newClusters = new ArrayList<>(kMax);
        //contains cluster index for nth point in the current calculation
        ArrayList<Integer> newClustersInverse = new ArrayList<>(n);
        // init containers
        kStepInit(clusters, clustersInverse, kMax, n);
        int nRealK = -1; // number of non-empty clusters
        int farPointIndex = 0; // index of the farthest point

		// Each seeding round assigns points to their nearest centroid and promotes the farthest
		// point to a new centroid. Seeding stops when k centroids exist, every point is a
		// centroid, or no point lies at least minClusterDistance from its centroid.
		while ((k == 0 || kStep < k) && kStep < n && farPointIndex > -1) {
			logger.debug("Clustering kStep {}.", kStep);
            // initialize containers for the current calculation
            kStepInit(newClusters, newClustersInverse, kMax, n);
			// fill clusters with points according to nearest centroid. Find farthest point.
			farPointIndex = kStepFillClusters(newClusters, newClustersInverse, centroids, points, minClusterDistance);

			if (farPointIndex > -1) {  // Found new far point.
                point = points.get(farPointIndex);
                // The far point is taken out of its current cluster so that it alone seeds cluster
                // kStep.
                int clusterIndex = newClustersInverse.get(farPointIndex);
                logger.debug("Increasing k from {}. Adding new centroid from far point  {}:[{},{}] that was in cluster {}",
                        kStep, farPointIndex, point.lat, point.lon, clusterIndex);
                // Remove point from the cluster it was assigned to
                if (!newClusters.get(clusterIndex).remove(point)) {
                    logger.error("Unexpected result. Could not remove point.");
                }
                // add point to next cluster index which has no centroid yet
                newClusters.get(kStep).add(point);
                //update index of point
                newClustersInverse.set(farPointIndex,kStep);
                // centroids holds kStep entries before this add, so the new centroid gets index
                // kStep, the same slot the point was moved into.
                centroids.add(point);
			} else {
				logger.debug("No points sufficiently far from centroid found.");
            }
            // Calculate centroids for new clusters
            nRealK = kStepCalcCentroids(centroids, newClusters);
            logger.debug("Last pre-clustering step created {} clusters.", nRealK);
            // set data for next iteration
            clusters = newClusters;
            clustersInverse = newClustersInverse;
            kStep++;
		}
		logger.debug("k={}", clusters.size());
		//2. Loop
		int step = 1;
		boolean changeDetected = true;
        // Runs at most 100 rounds and stops as soon as kStepClustersEqual reports the same
        // assignment.
        while (step <= 100 && changeDetected) {

			logger.debug("Clustering step {}", step);

            // init for new iteration in new lists, so clusters keeps the previous step to compare with
            newClusters = new ArrayList<>(kMax);
            newClustersInverse = new ArrayList<>(n);
            kStepInit(newClusters, newClustersInverse, kMax, n);
            // refill cluster with points according to the new nearest centroid
            kStepFillClusters(newClusters, newClustersInverse, centroids, points, minClusterDistance);
			// calculate new centroids
            nRealK = kStepCalcCentroids(centroids, newClusters);
            logger.debug("Last clustereing step created {} clusters.", nRealK);

            changeDetected = !kStepClustersEqual(clustersInverse, newClustersInverse);
			logger.debug("change detected in step {}: {}", step, changeDetected);
            // set data for next iteration
            clusters = newClusters;
            clustersInverse = newClustersInverse;

			step++;

        }
        logger.debug("Clustering finished in {} steps with k={}", step, nRealK);
        if (calcMidPoint) {
            // The midpoint covers every selected point, not only the centroids, and its size is
            // the sum of all point sizes. It is always first in the result, typed as "midpoint:"
            // plus type.
            AIUtils.GeoCoord storyCenter = AIUtils.calcGeoMidpoint(points);
            logger.debug("Story center: [{}, {}]", storyCenter.lat, storyCenter.lon);
            AIPointElement p = new AIPointElement();
            p.setAttribute("ijs:type", "midpoint:"+type);
            if (id != null) p.setAttribute("ijs:id", id);
            p.setSize(getClusterSize(points));
            p.setLatLon(storyCenter.lat, storyCenter.lon);
            result.add(p);
        }
		//3. Save result to the list
		for (int i = 0; i < centroids.size(); i++) {
			// Clusters left empty are dropped, so the result can hold fewer than k cluster points.
			// clusters was sized to kMax, so it is never shorter than centroids.
			if (clusters.get(i).size() > 0) {
                AIUtils.GeoCoord gc = centroids.get(i);
                ArrayList<AIUtils.GeoCoord> cluster = clusters.get(i);
                AIPointElement p = new AIPointElement();
                p.setAttribute("ijs:type", type);
                if (id != null) p.setAttribute("ijs:id", id);
                // Size is the sum of the members' size values, not the member count.
                p.setSize(getClusterSize(cluster));
                p.setLatLon(gc.lat, gc.lon);
                result.add(p);
			}
		}
		return result;
    }
    /**
     * Calculate aggregated cluster size in a cluster
     * @param cluster
     * @return aggregated cluster size
     */
    private double getClusterSize(ArrayList<AIUtils.GeoCoord> cluster) {
        double dS = 0;
        for (AIUtils.GeoCoord gc: cluster) {
            dS += gc.size;
        }
        return dS;
    }
    
    /**
     * Initalizes clustering step.
     * @param clusters
     * @param clustersInverse - index of the last k-cluster to which point n belongs
     * @param k
     * @param n
     */
    private void kStepInit(ArrayList<ArrayList<AIUtils.GeoCoord>> clusters, ArrayList<Integer> clustersInverse, int k, int n) {
        // Both lists are reset in place, so every reference to them sees the change. The result is
        // k empty clusters, with every point unassigned (-1).
        clusters.clear();
        clustersInverse.clear();
        for (int i=0; i < k; i++) {
            clusters.add(new ArrayList<>());
        }
        for (int i=0; i < n; i++) {
            clustersInverse.add(-1);
        }
	}

    /**
     * Fill clusters with current centroids.
     * @param clusters
     * @param clustersInverse
     * @param centroids
     * @param points
     * @param minClusterDistance
     * @return index of the farthest point from the centroid
     * returns -1 if no seperate points are found within min distance
     */
    private int kStepFillClusters(ArrayList<ArrayList<AIUtils.GeoCoord>> clusters,
                                        ArrayList<Integer> clustersInverse,
                                        ArrayList<AIUtils.GeoCoord> centroids,
                                        ArrayList<AIUtils.GeoCoord> points,
                                        int minClusterDistance) {

		// assign each point to the nearest cluster and note the farthest point from the centroid
		double maxDistance = 0;
        int farPointIndex = -1;
        for (int i =0; i < points.size(); i++) {
            AIUtils.GeoCoord p = points.get(i);
			double minDist = 40000; // larger than any distance on earth
			int c = -1;
			for (int j = 0; j < centroids.size(); j++) {
                AIUtils.GeoCoord centroid = centroids.get(j);
                double dist = AIUtils.getGeoDistance(centroid.lat, centroid.lon, p.lat, p.lon);
				// Because of <=, a point equally close to several centroids goes to the one with
				// the highest index.
				if (dist <= minDist) {
					c = j;
					minDist = dist;
				}
			}
			clusters.get(c).add(p);
            clustersInverse.set(i, c);
			
			// maxDistance starts at 0 and the test is >=, so a point is always picked when points
			// is non-empty, and among ties the last one wins. This keeps the debug lookup below in
			// range.
			if (minDist >= maxDistance) {
                farPointIndex = i;
				maxDistance = minDist;
			}
        }
        
        logger.debug("Far point {}:[{},{}] is {} from the nearest centroid.", 
                farPointIndex, points.get(farPointIndex).lat, points.get(farPointIndex).lon, maxDistance);
		// check if farthest point is far enough from the nearest centroid set by the user
		if (maxDistance < minClusterDistance) {
            // A point at exactly minClusterDistance still counts as far enough. With a
            // minClusterDistance of 0, the result is never -1.
            logger.debug("Far point is less then {}km from the centroid.", minClusterDistance);
            farPointIndex = -1;
        }
        return farPointIndex;
    }
    
    /**
     * Calculate centroid for each cluster.
     * @param centroids
     * @param clusters
     * @return number of non-empty centroids
     */
    private int kStepCalcCentroids(ArrayList<AIUtils.GeoCoord> centroids, ArrayList<ArrayList<AIUtils.GeoCoord>> clusters) {
        int cnt = 0;
        for (int i = 0; i < clusters.size(); i++) {
            ArrayList<AIUtils.GeoCoord> cluster = clusters.get(i);
            // An empty cluster keeps its previous centroid, so centroid indices stay aligned with
            // cluster indices.
            if (cluster.size() > 0) {
                // Points are only assigned to existing centroid indices, so a non-empty cluster
                // always has a slot to set here.
                centroids.set(i,AIUtils.calcGeoMidpoint(cluster));
                cnt++; // count number of clusters
            }
        }
        return cnt;
    }
    /**
     * Compares the cluster association of two clustering steps.
     * @param clustersInverse
     * @param newClustersInverse
     * @return true if cluster association is the same
     */
    private boolean kStepClustersEqual(ArrayList<Integer> clustersInverse, ArrayList<Integer> newClustersInverse) {
        // Compares position by position. Both lists are expected to hold one entry per point.
        for (int i = 0; i < clustersInverse.size(); i++) {
            if (!clustersInverse.get(i).equals(newClustersInverse.get(i))) {
                return false;
            }
        }
        return true;
    }
}
