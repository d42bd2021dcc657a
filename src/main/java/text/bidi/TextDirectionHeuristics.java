/*
 * Provides ready-made text direction heuristics that pair an optional scanning algorithm with a
 * fallback direction. The base class checks the range, runs the algorithm and turns its result
 * into a boolean. A right-to-left or left-to-right result decides directly, while an undecided
 * result, or no algorithm at all, falls back to the subclass default. The two static mapping
 * methods reduce Java character directionality values to that same three-way result.
 */
package text.bidi;

import androidx.core.text.TextUtilsCompat;

import java.util.Locale;

public final class TextDirectionHeuristics {

    /**
     * With no algorithm, LTR and RTL ignore the text and return their fixed answer for any valid
     * range.
     */
    public static final TextDirectionHeuristic LTR = new ForcedDirectionHeuristic(null, false);

    public static final TextDirectionHeuristic RTL = new ForcedDirectionHeuristic(null, true);

    /**
     * The first strongly directed character decides; text with none falls back to left to right
     * here and to right to left in FIRST_STRONG_RTL.
     */
    public static final TextDirectionHeuristic FIRST_STRONG_LTR = new ForcedDirectionHeuristic(FirstStrongAlgorithm.INSTANCE, false);

    public static final TextDirectionHeuristic FIRST_STRONG_RTL = new ForcedDirectionHeuristic(FirstStrongAlgorithm.INSTANCE, true);

    /**
     * Right to left if any character is strongly right to left, otherwise left to right, including
     * text with no strong character.
     */
    public static final TextDirectionHeuristic ANY_RTL_LTR = new ForcedDirectionHeuristic(AnyStrongAlgorithm.INSTANCE_RTL, false);

    public static final TextDirectionHeuristic LOCALE = DefaultLocaleHeuristic.INSTANCE;

    private static class ForcedDirectionHeuristic extends TextDirectionHeuristicBase {

        private final boolean forcedRtl;

        ForcedDirectionHeuristic(DirectionAlgorithm directionAlgorithm, boolean forcedRtl) {
            super(directionAlgorithm);
            this.forcedRtl = forcedRtl;
        }

        @Override
        protected boolean isRtlDefault() {
            return this.forcedRtl;
        }
    }

    private static class FirstStrongAlgorithm implements DirectionAlgorithm {

        static final FirstStrongAlgorithm INSTANCE = new FirstStrongAlgorithm();

        FirstStrongAlgorithm() {
        }

        /**
         * Stops at the first character whose extended class is not 2. For "12ab" the digits map to
         * 2 and 'a' maps to 1, so the result is 1.
         */
        @Override
        public int resolveDirection(CharSequence text, int start, int count) {
            int end = count + start;
            int result = 2;
            for (; start < end && result == 2; start++) {
                result = TextDirectionHeuristics.strongDirectionClassExtended(Character.getDirectionality(text.charAt(start)));
            }
            return result;
        }
    }

    private static class AnyStrongAlgorithm implements DirectionAlgorithm {

        static final AnyStrongAlgorithm INSTANCE_RTL = new AnyStrongAlgorithm(true);

        private final boolean rtl;

        private AnyStrongAlgorithm(boolean rtl) {
            this.rtl = rtl;
        }

        /**
         * Uses the plain mapping, so only left-to-right and right-to-left characters count. In the
         * right-to-left variant the first right-to-left character returns 0 at once. A
         * left-to-right character only marks that strong text was seen, so reaching the end
         * returns 1, or 2 if nothing strong was found.
         */
        @Override
        public int resolveDirection(CharSequence text, int start, int count) {
            boolean foundStrong = false;
            int end = count + start;
            while (start < end) {
                int directionClass = TextDirectionHeuristics.strongDirectionClass(Character.getDirectionality(text.charAt(start)));
                if (directionClass != 0) {
                    if (directionClass == 1) {
                        if (!this.rtl) {
                            return 1;
                        }
                        foundStrong = true;
                    }
                    start++;
                } else {
                    if (this.rtl) {
                        return 0;
                    }
                    foundStrong = true;
                    start++;
                }
            }
            return foundStrong ? this.rtl ? 1 : 0 : 2;
        }
    }

    private static class DefaultLocaleHeuristic extends TextDirectionHeuristicBase {

        static final DefaultLocaleHeuristic INSTANCE = new DefaultLocaleHeuristic();

        DefaultLocaleHeuristic() {
            super(null);
        }

        @Override
        protected boolean isRtlDefault() {
            // Read on each call, so a change of the default locale takes effect without rebuilding
            // the heuristic.
            return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == 1;
        }
    }

    // Returns 0 for right-to-left, 1 for left-to-right and 2 when no strong direction was found.
    private interface DirectionAlgorithm {

        int resolveDirection(CharSequence text, int start, int count);
    }

    private static abstract class TextDirectionHeuristicBase implements TextDirectionHeuristic {

        private final DirectionAlgorithm algorithm;

        TextDirectionHeuristicBase(DirectionAlgorithm directionAlgorithm) {
            this.algorithm = directionAlgorithm;
        }

        /**
         * Maps 0 to true and 1 to false; 2, or any other value, defers to isRtlDefault.
         */
        private boolean resolveWithAlgorithm(CharSequence text, int start, int count) {
            int direction = this.algorithm.resolveDirection(text, start, count);
            if (direction != 0) {
                return direction != 1 ? isRtlDefault() : false;
            }
            return true;
        }

        @Override
        public boolean isRtl(CharSequence text, int start, int count) {
            // Requires start + count to lie within the text. For length 5, start 3 and count 3,
            // the test 5 - 3 < 3 holds and the call throws. In subtraction form the test cannot
            // overflow.
            if (text == null || start < 0 || count < 0 || text.length() - count < start) {
                throw new IllegalArgumentException();
            }
            DirectionAlgorithm directionAlgorithm = this.algorithm;
            return directionAlgorithm == null ? isRtlDefault() : resolveWithAlgorithm(text, start, count);
        }

        protected abstract boolean isRtlDefault();
    }

    static int strongDirectionClass(int directionality) {
        // Left to right maps to 1, while right to left and its Arabic variant map to 0.
        if (directionality != Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
            return (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) ? 0 : 2;
        }
        return 1;
    }

    /**
     * Like strongDirectionClass, but it also sorts the values 14 and 15 with left to right and 16
     * and 17 with right to left; any other value gives 2.
     */
    static int strongDirectionClassExtended(int directionality) {
        if (directionality != 0) {
            if (directionality == 1 || directionality == 2) {
                return 0;
            }
            switch (directionality) {
                case 14:
                case 15:
                    break;
                case 16:
                case 17:
                    return 0;
                default:
                    return 2;
            }
        }
        return 1;
    }
}
