/*
 * A read-only holder that pairs a condition value with an entity type, class and subclass. Its
 * fields are package-private, so only code in this package sets them.
 */
package si.valvivel.ailab.util.wiki.settings;

public class InfoboxConditionMetadata {
    String value;
    String entityType;
    String entityClass;
    String entitySubclass;

    public String getValue() {
        return value;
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
}
