package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[43], built on first use.
 */
final class PinyinDictGroup43 {
    static final Object[][] entries = Pinyin4jDict.group(43);
}
