package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[10], built on first use.
 */
final class PinyinDictGroup10 {
    static final Object[][] entries = Pinyin4jDict.group(10);
}
