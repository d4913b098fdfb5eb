package si.valvivel.ailab.util;

import java.util.Comparator;

/**
 * CLASS EntitiesComparator
 *
 * The class contains methods for comparing entities in a way suitable for selecting best k entities for naming purposes.
 */
public class EntitiesComparator implements Comparator<AISimpleElement> {

	@Override
	public int compare(AISimpleElement e1, AISimpleElement e2) {
		
		String type1 = e1.getAttribute("type");
		String type2 = e2.getAttribute("type");
		
		// Both elements need a type attribute. Types prefixed "ontotext:" sort first.
		if (type1.startsWith("ontotext:") && !type2.startsWith("ontotext:")) return -1;
		else if (!type1.startsWith("ontotext:") && type2.startsWith("ontotext:")) return 1;
		
		// both are ontotext or both are not-ontotext - compare however we compare
		Integer clusters1 = e1.getAttribute("clusters", 0);
		Integer count1 = e1.getAttribute("count", 0);
		Integer top1 = e1.getAttribute("topSentence", -1);
		
		Integer clusters2 = e2.getAttribute("clusters", 0);
		Integer count2 = e2.getAttribute("count", 0);
		Integer top2 = e2.getAttribute("topSentence", -1);
		
		// clusters and count sorted in descending order, top sentence in ascending order
		int ret = clusters2.compareTo(clusters1);
		if (ret == 0) {
			ret = count2.compareTo(count1);
		}
		if (ret == 0) {
			ret = top1.compareTo(top2);
		}
		return ret;
	}

}
