package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[48], built on first use.
 */
final class PinyinDictGroup48 {
    static final Object[][] entries = Pinyin4jDict.group(48);
}
