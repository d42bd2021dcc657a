package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[47], built on first use.
 */
final class PinyinDictGroup47 {
    static final Object[][] entries = Pinyin4jDict.group(47);
}
