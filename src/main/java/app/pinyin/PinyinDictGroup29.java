package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[29], built on first use.
 */
final class PinyinDictGroup29 {
    static final Object[][] entries = Pinyin4jDict.group(29);
}
