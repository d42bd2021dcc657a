package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[49], built on first use.
 */
final class PinyinDictGroup49 {
    static final Object[][] entries = Pinyin4jDict.group(49);
}
