/*
 * Declares an empty class with no fields or methods.
 */
package si.valvivel.ailab.util;

public class AISummarizer {
}
