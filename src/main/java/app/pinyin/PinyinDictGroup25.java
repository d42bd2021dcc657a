package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[25], built on first use.
 */
final class PinyinDictGroup25 {
    static final Object[][] entries = Pinyin4jDict.group(25);
}
