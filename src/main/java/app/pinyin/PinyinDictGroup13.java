package app.pinyin;

/**
 * Pinyin entries of the chars in PinyinUtil.codeRanges[13], built on first use.
 */
final class PinyinDictGroup13 {
    static final Object[][] entries = Pinyin4jDict.group(13);
}
