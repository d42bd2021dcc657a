package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[17], built on first use.
 */
final class PinyinDictGroup17 {
    static final Object[][] entries = Pinyin4jDict.group(17);
}
