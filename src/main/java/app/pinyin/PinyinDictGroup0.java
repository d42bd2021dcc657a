package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[0], built on first use.
 */
final class PinyinDictGroup0 {
    static final Object[][] entries = Pinyin4jDict.group(0);
}
