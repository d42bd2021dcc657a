package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[7], built on first use.
 */
final class PinyinDictGroup7 {
    static final Object[][] entries = Pinyin4jDict.group(7);
}
