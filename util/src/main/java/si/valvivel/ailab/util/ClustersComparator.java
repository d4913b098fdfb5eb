/*
 * Sorts RSS items by one of six criteria chosen at construction, and compare switches on that mode
 * on every call. The story modes read attributes of the item's "ijs:story" element and put larger
 * counts or greater update strings first, breaking ties on further attributes. The geo and
 * publisher-date modes put smaller values first.
 */
package si.valvivel.ailab.util;

import java.util.Calendar;
import java.util.Comparator;

public class ClustersComparator implements Comparator<AIRSSItem> {
 public static final int COMPARE_STORY_SIZE=0;
 public static final int COMPARE_GEO_DISTANCE=1;
 public static final int COMPARE_STORY_SOURCES=2;
 public static final int COMPARE_STORY_UPDATE=3;
 public static final int COMPARE_PUBLISHER_DATE=4;
 public static final int COMPARE_STORY_WINDOW=5;
 
 /**
  * Fixed for the comparator's lifetime; an unknown value makes every pair compare equal, so a
  * stable sort such as Collections.sort keeps the input order.
  */
 int compareMode;
 
 public ClustersComparator(int _compareMode) {
  compareMode=_compareMode;
 }
 
 @Override
 public int compare(AIRSSItem i1, AIRSSItem i2) {
  switch (compareMode) {
   case COMPARE_STORY_SIZE: {
    Integer count1=i1.getSimpleElement("ijs:story").getAttribute("count", 0);
    Integer count2=i2.getSimpleElement("ijs:story").getAttribute("count", 0);
    return count2.compareTo(count1);
   }

   case COMPARE_STORY_WINDOW: {
    int ret;
    Integer count1=i1.getSimpleElement("ijs:story").getAttribute("windowCount",0);
    Integer count2=i2.getSimpleElement("ijs:story").getAttribute("windowCount",0);
    ret=count2.compareTo(count1);
    if (ret!=0) return ret;

    count1=i1.getSimpleElement("ijs:story").getAttribute("sources",0);
    count2=i2.getSimpleElement("ijs:story").getAttribute("sources",0);
    ret=count2.compareTo(count1);
    if (ret!=0) return ret;
    
    String s1=i1.getSimpleElement("ijs:story").getAttribute("update");
    String s2=i2.getSimpleElement("ijs:story").getAttribute("update");
    // update is compared as text, so descending order means newest first only when all values
    // share one fixed-width format.
    ret=s2.compareTo(s1);

    return ret;
   }

   case COMPARE_GEO_DISTANCE: {
    // Items without geo:distance count as 50000, so they sort after any smaller recorded distance,
    // nearest first.
    Long count1=i1.getAttribute("geo:distance",50000L);
    Long count2=i2.getAttribute("geo:distance",50000L);
    return count1.compareTo(count2);
   }

   case COMPARE_PUBLISHER_DATE:
    Calendar c1=i1.getPubDatePublisher();
    Calendar c2=i2.getPubDatePublisher();
    
    // Nulls go last: a missing publisher date compares greater than any date, and non-null dates
    // ascend, oldest first.
    if ((c1==null)&&(c2==null)) {
     return 0;
    } else if ((c1==null)&&(c2!=null)) {
     return 1;
    } else if ((c1!=null)&&(c2==null)) {
     return -1;
    } else {
    return c1.compareTo(c2);
    }

   case COMPARE_STORY_SOURCES: {
    int ret;
    Integer count1=i1.getSimpleElement("ijs:story").getAttribute("sources",0);
    Integer count2=i2.getSimpleElement("ijs:story").getAttribute("sources",0);
    ret=count2.compareTo(count1);
    if (ret!=0) return ret;
    
    count1=i1.getSimpleElement("ijs:story").getAttribute("count",0);
    count2=i2.getSimpleElement("ijs:story").getAttribute("count",0);
    ret=count2.compareTo(count1);

    return ret;
   }
   case COMPARE_STORY_UPDATE: {
    int ret;
    String s1=i1.getSimpleElement("ijs:story").getAttribute("update");
    String s2=i2.getSimpleElement("ijs:story").getAttribute("update");
    ret=s2.compareTo(s1);
    if (ret!=0) return ret;
    
    Integer count1=i1.getSimpleElement("ijs:story").getAttribute("count",0);
    Integer count2=i2.getSimpleElement("ijs:story").getAttribute("count",0);
    ret=count2.compareTo(count1);

    return ret;
   }
    
   default: return 0;
  }
 }
}
