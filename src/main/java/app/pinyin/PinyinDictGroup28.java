package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[28], built on first use.
 */
final class PinyinDictGroup28 {
    static final Object[][] entries = Pinyin4jDict.group(28);
}
