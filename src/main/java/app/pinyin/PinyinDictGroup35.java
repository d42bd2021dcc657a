package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[35], built on first use.
 */
final class PinyinDictGroup35 {
    static final Object[][] entries = Pinyin4jDict.group(35);
}
