package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[44], built on first use.
 */
final class PinyinDictGroup44 {
    static final Object[][] entries = Pinyin4jDict.group(44);
}
