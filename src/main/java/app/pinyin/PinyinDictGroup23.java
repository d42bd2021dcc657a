package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[23], built on first use.
 */
final class PinyinDictGroup23 {
    static final Object[][] entries = Pinyin4jDict.group(23);
}
