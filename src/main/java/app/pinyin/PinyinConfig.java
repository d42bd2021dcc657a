package app.pinyin;

/**
 * Settings of PinyinUtil: nameMode looks surnames up in NameDict first; off by default.
 */
final class PinyinConfig {
    static final String TAG = "PinyinUtil";
    static boolean nameMode = false;
}
