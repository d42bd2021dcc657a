package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[33], built on first use.
 */
final class PinyinDictGroup33 {
    static final Object[][] entries = Pinyin4jDict.group(33);
}
