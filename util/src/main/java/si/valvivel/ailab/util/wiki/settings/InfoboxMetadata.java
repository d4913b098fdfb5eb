/*
 * A read-only holder that maps an infobox name to an entity type, class and subclass, plus a
 * low-priority flag that defaults to false. Only code in this package sets the fields.
 */
package si.valvivel.ailab.util.wiki.settings;

public class InfoboxMetadata {
    String name;
    String entityType;
    String entityClass;
    String entitySubclass;
    boolean lowPriporty = false;

    public String getName() {
        return name;
    }

    public String getEntityType() {
        return entityType;
    }

    public String getEntityClass() {
        return entityClass;
    }

    public String getEntitySubclass() {
        return entitySubclass;
    }

    public boolean isLowPriporty() {
        return lowPriporty;
    }
}
