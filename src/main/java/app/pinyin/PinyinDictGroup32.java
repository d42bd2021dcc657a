package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[32], built on first use.
 */
final class PinyinDictGroup32 {
    static final Object[][] entries = Pinyin4jDict.group(32);
}
