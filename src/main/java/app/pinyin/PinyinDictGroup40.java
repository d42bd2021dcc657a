package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[40], built on first use.
 */
final class PinyinDictGroup40 {
    static final Object[][] entries = Pinyin4jDict.group(40);
}
