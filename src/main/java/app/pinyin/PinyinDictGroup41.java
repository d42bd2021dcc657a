package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[41], built on first use.
 */
final class PinyinDictGroup41 {
    static final Object[][] entries = Pinyin4jDict.group(41);
}
