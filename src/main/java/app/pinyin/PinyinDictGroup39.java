package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[39], built on first use.
 */
final class PinyinDictGroup39 {
    static final Object[][] entries = Pinyin4jDict.group(39);
}
