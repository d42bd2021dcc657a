package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[26], built on first use.
 */
final class PinyinDictGroup26 {
    static final Object[][] entries = Pinyin4jDict.group(26);
}
