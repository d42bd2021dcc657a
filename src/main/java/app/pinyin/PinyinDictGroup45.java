package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[45], built on first use.
 */
final class PinyinDictGroup45 {
    static final Object[][] entries = Pinyin4jDict.group(45);
}
