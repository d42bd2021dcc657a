package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[42], built on first use.
 */
final class PinyinDictGroup42 {
    static final Object[][] entries = Pinyin4jDict.group(42);
}
