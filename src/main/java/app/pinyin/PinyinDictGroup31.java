package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[31], built on first use.
 */
final class PinyinDictGroup31 {
    static final Object[][] entries = Pinyin4jDict.group(31);
}
