/*
 * A read-only holder for a start string with attribution and free flags, both false unless set
 * from this package.
 */
package si.valvivel.ailab.util.wiki.settings;

public class WikiCopyrightMetadata {
    String start;
    boolean attribution;
    boolean free;


    public String getStart() {
        return start;
    }

    public boolean isAttribution() {
        return attribution;
    }

    public boolean isFree() {
        return free;
    }
}
