/*
 * Wraps a piece of text so it keeps its own direction when placed inside surrounding left-to-right
 * or right-to-left text. wrapInternal asks a direction heuristic whether the text is
 * right-to-left. It encloses the text between an opening and a closing control character when that
 * direction differs from the context, and adds leading and trailing marks chosen from the text's
 * first and last strong characters. DirectionalityScanner finds those strong directions by walking
 * the text forward or backward while tracking embedding levels. Builder hands out one of two
 * shared immutable instances, picked by whether the default locale lays out right to left.
 */
package text.bidi;

import android.text.SpannableStringBuilder;

import androidx.core.text.TextUtilsCompat;

import java.util.Locale;

public final class BidiFormatter {
    /**
     * Both shared instances use this heuristic, and Builder.build compares against it by
     * reference.
     */
    static final TextDirectionHeuristic DEFAULT_HEURISTIC = TextDirectionHeuristics.FIRST_STRONG_LTR;
    /**
     * These single-character strings are returned by the mark helpers: LRM_STRING only in a
     * left-to-right context and RLM_STRING only in a right-to-left one.
     */
    private static final String LRM_STRING = Character.toString((char) 8206);
    private static final String RLM_STRING = Character.toString((char) 8207);
    /**
     * All fields are final, so these shared instances can be handed to any caller unchanged.
     */
    static final BidiFormatter LTR_INSTANCE = new BidiFormatter(false, 2, DEFAULT_HEURISTIC);
    static final BidiFormatter RTL_INSTANCE = new BidiFormatter(true, 2, DEFAULT_HEURISTIC);
    private final int flags;
    private final boolean isRtlContext;
    private final TextDirectionHeuristic heuristic;

    public static final class Builder {
        private int flags;
        private TextDirectionHeuristic heuristic;
        private boolean isRtlContext;

        /**
         * The context direction comes from the default locale when the Builder is constructed, not
         * when build is called.
         */
        public Builder() {
            init(BidiFormatter.isRtlLocale(Locale.getDefault()));
        }

        private static BidiFormatter getDefaultInstance(boolean rtlContext) {
            return rtlContext ? BidiFormatter.RTL_INSTANCE : BidiFormatter.LTR_INSTANCE;
        }

        private void init(boolean isRtlContext) {
            this.isRtlContext = isRtlContext;
            this.heuristic = BidiFormatter.DEFAULT_HEURISTIC;
            this.flags = 2;
        }

        /**
         * init is the only code that sets flags and heuristic, and it sets exactly these values,
         * so build returns one of the two shared instances.
         */
        public BidiFormatter build() {
            return (this.flags == 2 && this.heuristic == BidiFormatter.DEFAULT_HEURISTIC) ? getDefaultInstance(this.isRtlContext) : new BidiFormatter(this.isRtlContext, this.flags, this.heuristic);
        }
    }

    private static class DirectionalityScanner {
        /**
         * Caches Character.getDirectionality for the first 1792 char values so most characters
         * skip the library call; higher values are looked up directly.
         */
        private static final byte[] DIRECTIONALITY_TABLE = new byte[1792];
        private final boolean isHtml;
        /**
         * Holds the last char read by the stepping methods; the skip methods also set it to the
         * delimiter they restore on failure.
         */
        private char lastChar;
        private final int length;
        /**
         * Cursor shared by the forward and backward walks; each resolve method resets it before
         * starting.
         */
        private int pos;
        private final CharSequence text;

        static {
            for (int i = 0; i < 1792; i++) {
                DIRECTIONALITY_TABLE[i] = Character.getDirectionality(i);
            }
        }

        DirectionalityScanner(CharSequence text, boolean isHtml) {
            this.text = text;
            this.isHtml = isHtml;
            this.length = text.length();
        }

        private static byte getDirectionality(char c) {
            return c < 1792 ? DIRECTIONALITY_TABLE[c] : Character.getDirectionality(c);
        }

        /**
         * Runs after a ';' was consumed walking backward. It scans back for '&', and on finding
         * one treats the whole entity as a single unit and returns 12. If another ';' or the start
         * of the text comes first, pos goes back to the original ';' and 13 is returned, so only
         * that ';' counts as consumed.
         */
        private byte skipEntityBackward() {
            char c;
            int start = this.pos;
            do {
                int current = this.pos;
                if (current <= 0) {
                    break;
                }
                CharSequence charSequence = this.text;
                int previous = current - 1;
                this.pos = previous;
                char charAt = charSequence.charAt(previous);
                this.lastChar = charAt;
                if (charAt == '&') {
                    return (byte) 12;
                }
                c = this.lastChar;
            } while (c != ';');
            this.pos = start;
            this.lastChar = ';';
            return (byte) 13;
        }

        /**
         * Runs after '&' was consumed walking forward. It consumes up to and including the next
         * ';', or to the end of the text, and returns 12 either way, so an entity with no ';'
         * takes the rest of the text.
         */
        private byte skipEntityForward() {
            while (true) {
                int current = this.pos;
                if (current >= this.length) {
                    return (byte) 12;
                }
                CharSequence charSequence = this.text;
                this.pos = current + 1;
                char charAt = charSequence.charAt(current);
                this.lastChar = charAt;
                if (charAt == ';') {
                    return (byte) 12;
                }
            }
        }

        /**
         * Runs after '>' was consumed walking backward. It scans back to '<', stepping over quoted
         * attribute values so quote contents cannot end the tag, and returns 12 on success. If
         * another '>' or the start of the text comes first, pos is restored and 13 is returned, so
         * only the '>' counts as consumed.
         */
        private byte skipTagBackward() {
            int start = this.pos;
            while (true) {
                int current = this.pos;
                if (current <= 0) {
                    break;
                }
                CharSequence charSequence = this.text;
                int previous = current - 1;
                this.pos = previous;
                char charAt = charSequence.charAt(previous);
                this.lastChar = charAt;
                if (charAt == '<') {
                    return (byte) 12;
                }
                if (charAt == '>') {
                    break;
                }
                if (charAt == '\"' || charAt == '\'') {
                    // skip back over a quoted attribute value
                    char quote = charAt;
                    // Reaching the start inside a quote ends this loop; the outer check then sees
                    // pos at 0 and restores the saved position.
                    do {
                        int index = this.pos;
                        if (index <= 0) {
                            break;
                        }
                        CharSequence quoted = this.text;
                        int before = index - 1;
                        this.pos = before;
                        this.lastChar = quoted.charAt(before);
                    } while (this.lastChar != quote);
                }
            }
            this.pos = start;
            this.lastChar = '>';
            return (byte) 13;
        }

        /**
         * This is the forward counterpart of skipTagBackward, run after '<' is consumed: it skips
         * to the matching '>' while stepping over quoted values. With no closing '>' before the
         * end, pos returns to just after the '<' and 13 is returned.
         */
        private byte skipTagForward() {
            int start = this.pos;
            while (true) {
                int current = this.pos;
                if (current >= this.length) {
                    break;
                }
                CharSequence charSequence = this.text;
                this.pos = current + 1;
                char charAt = charSequence.charAt(current);
                this.lastChar = charAt;
                if (charAt == '>') {
                    return (byte) 12;
                }
                if (charAt == '\"' || charAt == '\'') {
                    // skip over a quoted attribute value
                    char quote = charAt;
                    do {
                        int index = this.pos;
                        if (index >= this.length) {
                            break;
                        }
                        CharSequence quoted = this.text;
                        this.pos = index + 1;
                        this.lastChar = quoted.charAt(index);
                    } while (this.lastChar != quote);
                }
            }
            this.pos = start;
            this.lastChar = '<';
            return (byte) 13;
        }

        byte previousDirectionality() {
            // Steps back one code point. A low surrogate means the pair is read as one code point,
            // and pos moves back by two chars.
            this.lastChar = this.text.charAt(this.pos - 1);
            if (Character.isLowSurrogate(this.lastChar)) {
                int codePointBefore = Character.codePointBefore(this.text, this.pos);
                this.pos -= Character.charCount(codePointBefore);
                return Character.getDirectionality(codePointBefore);
            }
            this.pos--;
            byte directionality = getDirectionality(this.lastChar);
            // Only in HTML mode do the two compared characters hand off to the tag and entity
            // skippers; every scanner created in this class passes isHtml false, so the cached
            // directionality is returned.
            return this.isHtml ? this.lastChar == ((char) 62) ? skipTagBackward() : this.lastChar == ((char) 59) ? skipEntityBackward() : directionality : directionality;
        }

        byte nextDirectionality() {
            // Steps forward one code point, treating a high surrogate and its partner as one code
            // point; HTML handling mirrors previousDirectionality.
            this.lastChar = this.text.charAt(this.pos);
            if (Character.isHighSurrogate(this.lastChar)) {
                int codePointAt = Character.codePointAt(this.text, this.pos);
                this.pos += Character.charCount(codePointAt);
                return Character.getDirectionality(codePointAt);
            }
            this.pos++;
            byte directionality = getDirectionality(this.lastChar);
            return this.isHtml ? this.lastChar == ((char) 60) ? skipTagForward() : this.lastChar == ((char) 38) ? skipEntityForward() : directionality : directionality;
        }

        // Directionality codes: 0 L, 1 R, 2 AL, 9 BN, 14/15 LRE/LRO, 16/17 RLE/RLO, 18 PDF.
        int resolveBackwardRun() {
            // Scans from the end. It returns -1 for an L at level 0 and 1 for an R or AL at level
            // 0; otherwise it returns the direction of the embedding that encloses the last
            // non-neutral text, or 0 if none is found. Going backward, a PDF raises the level and
            // an embedding start lowers it. Trace: 'a' RLE 'x' PDF gives PDF to level 1, 'x' sets
            // lastNonEmptyLevel to 1, and RLE at level 1 returns 1.
            this.pos = this.length;
            int embeddingLevel = 0;
            int lastNonEmptyLevel = 0;
            while (this.pos > 0) {
                byte previousDirectionality = previousDirectionality();
                if (previousDirectionality != 0) {
                    if (previousDirectionality != 1 && previousDirectionality != 2) {
                        if (previousDirectionality != 9) {
                            switch (previousDirectionality) {
                                case 14:
                                case 15:
                                    if (lastNonEmptyLevel == embeddingLevel) {
                                        return -1;
                                    }
                                    embeddingLevel--;
                                    break;
                                case 16:
                                case 17:
                                    if (lastNonEmptyLevel == embeddingLevel) {
                                        return 1;
                                    }
                                    embeddingLevel--;
                                    break;
                                case 18:
                                    embeddingLevel++;
                                    break;
                                default:
                                    if (lastNonEmptyLevel == 0) {
                                        lastNonEmptyLevel = embeddingLevel;
                                    }
                                    break;
                            }
                        }
                        continue;
                    }
                    if (embeddingLevel == 0) {
                        return 1;
                    }
                    if (lastNonEmptyLevel == 0) {
                        lastNonEmptyLevel = embeddingLevel;
                    }
                    continue;
                }
                if (embeddingLevel == 0) {
                    return -1;
                }
                if (lastNonEmptyLevel == 0) {
                    lastNonEmptyLevel = embeddingLevel;
                }
            }
            return 0;
        }

        int resolveForwardRun() {
            // The first loop stops at the first strong char at level 0, returning -1 for L and 1
            // for R or AL. It also stops at the first non-neutral char inside an embedding,
            // recording that level. Trace: RLE then 'a' gives level 1 and levelDirection 1, 'a'
            // sets firstNonEmptyLevel to 1, and the method returns 1.
            this.pos = 0;
            int firstNonEmptyLevel = 0;
            int levelDirection = 0;
            int embeddingLevel = 0;
            while (this.pos < this.length && firstNonEmptyLevel == 0) {
                byte nextDirectionality = nextDirectionality();
                if (nextDirectionality != 0) {
                    if (nextDirectionality != 1 && nextDirectionality != 2) {
                        if (nextDirectionality == 9) {
                            continue;
                        }
                        switch (nextDirectionality) {
                            case 14:
                            case 15:
                                embeddingLevel++;
                                levelDirection = -1;
                                continue;
                            case 16:
                            case 17:
                                embeddingLevel++;
                                levelDirection = 1;
                                continue;
                            case 18:
                                embeddingLevel--;
                                levelDirection = 0;
                                continue;
                            default:
                                break;
                        }
                    } else if (embeddingLevel == 0) {
                        return 1;
                    }
                } else if (embeddingLevel == 0) {
                    return -1;
                }
                firstNonEmptyLevel = embeddingLevel;
            }
            if (firstNonEmptyLevel == 0) {
                return 0;
            }
            // levelDirection is 0 here only when a PDF was the last control before that character,
            // so the embedding that opened the level must be found by walking back.
            if (levelDirection != 0) {
                return levelDirection;
            }
            // walk back to the embedding that opened the first non-empty level
            while (this.pos > 0) {
                // Going backward, a PDF raises the level. An embedding start at firstNonEmptyLevel
                // gives the answer, and any other embedding start lowers the level through the
                // break.
                switch (previousDirectionality()) {
                    case 14:
                    case 15:
                        if (firstNonEmptyLevel == embeddingLevel) {
                            return -1;
                        }
                        break;
                    case 16:
                    case 17:
                        if (firstNonEmptyLevel == embeddingLevel) {
                            return 1;
                        }
                        break;
                    case 18:
                        embeddingLevel++;
                        continue;
                    default:
                        continue;
                }
                embeddingLevel--;
            }
            return 0;
        }
    }

    BidiFormatter(boolean isRtlContext, int flags, TextDirectionHeuristic heuristic) {
        this.isRtlContext = isRtlContext;
        this.flags = flags;
        this.heuristic = heuristic;
    }

    private static int firstStrongDirection(CharSequence charSequence) {
        // Runs a non-HTML forward scan; the result is -1, 1 or 0 as resolveForwardRun defines
        // them.
        return new DirectionalityScanner(charSequence, false).resolveForwardRun();
    }

    private static int lastStrongDirection(CharSequence charSequence) {
        return new DirectionalityScanner(charSequence, false).resolveBackwardRun();
    }

    public static BidiFormatter getInstance() {
        // Each call reads the current default locale and yields one of the two shared instances.
        return new Builder().build();
    }

    static boolean isRtlLocale(Locale locale) {
        // Builder takes its context direction from this check on the default locale.
        return TextUtilsCompat.getLayoutDirectionFromLocale(locale) == 1;
    }

    /**
     * Chooses the mark appended after the text. In a left-to-right context it returns LRM_STRING
     * when the text is judged RTL or its last strong direction is 1, and empty otherwise. In a
     * right-to-left context it returns RLM_STRING unless the text is RTL and its last strong
     * direction is not -1. For example, "abc" in a left-to-right context has last direction -1, so
     * the result is empty.
     */
    private String trailingMark(CharSequence text, TextDirectionHeuristic heuristic) {
        boolean isRtl = heuristic.isRtl(text, 0, text.length());
        if (!this.isRtlContext && (isRtl || lastStrongDirection(text) == 1)) {
            return LRM_STRING;
        }
        return (!this.isRtlContext || (isRtl && lastStrongDirection(text) != -1)) ? "" : RLM_STRING;
    }

    /**
     * Applies the same rule as trailingMark, but to the first strong direction of the text.
     */
    private String leadingMark(CharSequence text, TextDirectionHeuristic heuristic) {
        boolean isRtl = heuristic.isRtl(text, 0, text.length());
        if (!this.isRtlContext && (isRtl || firstStrongDirection(text) == 1)) {
            return LRM_STRING;
        }
        return (!this.isRtlContext || (isRtl && firstStrongDirection(text) != -1)) ? "" : RLM_STRING;
    }

    public boolean isRtlOutput() {
        // Both shared instances use flags 2, so this returns true for them and wrapInternal adds
        // leading marks.
        return (this.flags & 2) != 0;
    }

    public CharSequence unicodeWrap(CharSequence text) {
        return wrapInternal(text, this.heuristic, true);
    }

    /**
     * Output order is an optional leading mark, then the text, then an optional trailing mark. The
     * text is enclosed between opening and closing control characters only when its detected
     * direction differs from the context. Null input gives null. The mark helpers receive the
     * fixed RTL or LTR heuristic matching isRtl, not the caller's heuristic.
     */
    public CharSequence wrapInternal(CharSequence text, TextDirectionHeuristic heuristic, boolean insertMarks) {
        if (text == null) {
            return null;
        }
        boolean isRtl = heuristic.isRtl(text, 0, text.length());
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // The leading mark needs both the flag bit and insertMarks, while the trailing mark
        // depends only on insertMarks.
        if (isRtlOutput() && insertMarks) {
            spannableStringBuilder.append(leadingMark(text, isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR));
        }
        if (isRtl != this.isRtlContext) {
            // The opening character depends on the detected direction; the same closing character
            // ends either case.
            spannableStringBuilder.append(isRtl ? (char) 8235 : (char) 8234);
            spannableStringBuilder.append(text);
            spannableStringBuilder.append((char) 8236);
        } else {
            spannableStringBuilder.append(text);
        }
        if (insertMarks) {
            spannableStringBuilder.append(trailingMark(text, isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR));
        }
        return spannableStringBuilder;
    }

    public String unicodeWrapString(String text) {
        return wrapStringInternal(text, this.heuristic, true);
    }

    public String wrapStringInternal(String text, TextDirectionHeuristic directionHeuristic, boolean isolate) {
        if (text == null) {
            return null;
        }
        // isolate is passed through as insertMarks, and the spannable result is flattened to a
        // plain String.
        return wrapInternal(text, directionHeuristic, isolate).toString();
    }
}
