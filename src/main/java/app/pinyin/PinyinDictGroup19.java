package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[19], built on first use.
 */
final class PinyinDictGroup19 {
    static final Object[][] entries = Pinyin4jDict.group(19);
}
