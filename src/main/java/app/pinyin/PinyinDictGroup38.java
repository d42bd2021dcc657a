package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[38], built on first use.
 */
final class PinyinDictGroup38 {
    static final Object[][] entries = Pinyin4jDict.group(38);
}
