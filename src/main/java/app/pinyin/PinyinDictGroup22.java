package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[22], built on first use.
 */
final class PinyinDictGroup22 {
    static final Object[][] entries = Pinyin4jDict.group(22);
}
