package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[2], built on first use.
 */
final class PinyinDictGroup2 {
    static final Object[][] entries = Pinyin4jDict.group(2);
}
