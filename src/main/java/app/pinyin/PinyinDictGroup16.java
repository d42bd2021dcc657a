package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[16], built on first use.
 */
final class PinyinDictGroup16 {
    static final Object[][] entries = Pinyin4jDict.group(16);
}
