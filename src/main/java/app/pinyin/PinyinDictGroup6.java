package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[6], built on first use.
 */
final class PinyinDictGroup6 {
    static final Object[][] entries = Pinyin4jDict.group(6);
}
