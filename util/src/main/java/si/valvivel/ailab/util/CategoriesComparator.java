/*
 * Orders category elements largest first. It compares the domain attribute in descending string
 * order, counting a missing domain as "000", then weight, items and clusters, each read with 0 as
 * the default.
 */
package si.valvivel.ailab.util;

import java.util.Comparator;

public class CategoriesComparator implements Comparator<AISimpleElement> {
 @Override
 public int compare(AISimpleElement e1, AISimpleElement e2) {
  String domain1, domain2;
  Integer weight1,weight2;
  Integer countItems1,countItems2;
  Integer countClusters1,countClusters2;

  domain1=e1.getAttribute("domain");
  if (domain1==null) domain1="000";
  weight1=e1.getAttribute("weight",0);
  countItems1=e1.getAttribute("items",0);
  countClusters1=e1.getAttribute("clusters",0);

  domain2=e2.getAttribute("domain");
  if (domain2==null) domain2="000";
  weight2=e2.getAttribute("weight",0);
  countItems2=e2.getAttribute("items",0);
  countClusters2=e2.getAttribute("clusters",0);
  
  // String order, not numeric: "9" sorts ahead of "10" in this descending comparison.
  int ret=domain2.compareTo(domain1);
  
  if (ret==0) ret=weight2.compareTo(weight1);
  if (ret==0) ret=countItems2.compareTo(countItems1);
  if (ret==0) ret=countClusters2.compareTo(countClusters1);
  
  return ret;
 }
}
