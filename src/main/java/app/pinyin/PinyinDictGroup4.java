package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[4], built on first use.
 */
final class PinyinDictGroup4 {
    static final Object[][] entries = Pinyin4jDict.group(4);
}
