package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[9], built on first use.
 */
final class PinyinDictGroup9 {
    static final Object[][] entries = Pinyin4jDict.group(9);
}
