package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[12], built on first use.
 */
final class PinyinDictGroup12 {
    static final Object[][] entries = Pinyin4jDict.group(12);
}
