package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[14], built on first use.
 */
final class PinyinDictGroup14 {
    static final Object[][] entries = Pinyin4jDict.group(14);
}
