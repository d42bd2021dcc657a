package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[46], built on first use.
 */
final class PinyinDictGroup46 {
    static final Object[][] entries = Pinyin4jDict.group(46);
}
