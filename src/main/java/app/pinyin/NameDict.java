package app.pinyin;

/**
 * Surname readings for name mode. pinyin4j serves no surname table, so this one is empty and name
 * mode falls back to the grouped tables, as PinyinUtil.findEntry does for any name it misses.
 */
final class NameDict {
    static final Object[][] entries = {};
}
