package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[24], built on first use.
 */
final class PinyinDictGroup24 {
    static final Object[][] entries = Pinyin4jDict.group(24);
}
