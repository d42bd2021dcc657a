package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[5], built on first use.
 */
final class PinyinDictGroup5 {
    static final Object[][] entries = Pinyin4jDict.group(5);
}
