package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[37], built on first use.
 */
final class PinyinDictGroup37 {
    static final Object[][] entries = Pinyin4jDict.group(37);
}
