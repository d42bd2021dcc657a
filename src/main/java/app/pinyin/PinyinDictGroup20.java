package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[20], built on first use.
 */
final class PinyinDictGroup20 {
    static final Object[][] entries = Pinyin4jDict.group(20);
}
