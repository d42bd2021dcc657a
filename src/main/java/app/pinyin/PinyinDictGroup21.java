package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[21], built on first use.
 */
final class PinyinDictGroup21 {
    static final Object[][] entries = Pinyin4jDict.group(21);
}
