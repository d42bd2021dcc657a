package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[11], built on first use.
 */
final class PinyinDictGroup11 {
    static final Object[][] entries = Pinyin4jDict.group(11);
}
