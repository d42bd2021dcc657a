/*
 * Decides whether a range of characters should be laid out right to left.
 */
package text.bidi;

public interface TextDirectionHeuristic {

    boolean isRtl(CharSequence text, int start, int count);
}
