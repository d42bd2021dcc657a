package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[34], built on first use.
 */
final class PinyinDictGroup34 {
    static final Object[][] entries = Pinyin4jDict.group(34);
}
