package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[50], built on first use.
 */
final class PinyinDictGroup50 {
    static final Object[][] entries = Pinyin4jDict.group(50);
}
