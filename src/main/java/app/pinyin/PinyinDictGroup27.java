package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[27], built on first use.
 */
final class PinyinDictGroup27 {
    static final Object[][] entries = Pinyin4jDict.group(27);
}
