package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[8], built on first use.
 */
final class PinyinDictGroup8 {
    static final Object[][] entries = Pinyin4jDict.group(8);
}
