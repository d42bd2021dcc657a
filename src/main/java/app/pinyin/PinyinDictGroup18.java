package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[18], built on first use.
 */
final class PinyinDictGroup18 {
    static final Object[][] entries = Pinyin4jDict.group(18);
}
