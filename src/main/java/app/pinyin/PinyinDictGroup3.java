package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[3], built on first use.
 */
final class PinyinDictGroup3 {
    static final Object[][] entries = Pinyin4jDict.group(3);
}
