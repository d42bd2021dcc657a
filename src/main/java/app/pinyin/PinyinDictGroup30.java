package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[30], built on first use.
 */
final class PinyinDictGroup30 {
    static final Object[][] entries = Pinyin4jDict.group(30);
}
