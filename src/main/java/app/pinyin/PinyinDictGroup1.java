package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[1], built on first use.
 */
final class PinyinDictGroup1 {
    static final Object[][] entries = Pinyin4jDict.group(1);
}
