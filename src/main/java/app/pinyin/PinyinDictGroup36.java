package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[36], built on first use.
 */
final class PinyinDictGroup36 {
    static final Object[][] entries = Pinyin4jDict.group(36);
}
