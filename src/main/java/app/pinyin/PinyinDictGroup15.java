package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[15], built on first use.
 */
final class PinyinDictGroup15 {
    static final Object[][] entries = Pinyin4jDict.group(15);
}
