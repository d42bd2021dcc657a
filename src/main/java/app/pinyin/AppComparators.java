package app.pinyin;

import java.util.Comparator;
import java.util.Locale;

import model.AppEntry;

/**
 * The order of app lists: by the pinyin of the label (PinyinUtil.toPinyin, case ignored), labels
 * starting with a letter before the others (the '#' section comes last), then by the label itself
 * and last by the package name. The fields are the names callers use for this one order.
 */
public final class AppComparators {
    public static final Comparator<AppEntry> BY_LABEL = AppComparators::compareByLabel;
    public static final Comparator<AppEntry> DEFAULT_ORDER = BY_LABEL;
    public static final Comparator<AppEntry> APP_COMPARATOR = BY_LABEL;
    public static final Comparator<AppEntry> LABEL_COMPARATOR = BY_LABEL;
    public static final Comparator<AppEntry> ENTRY_COMPARATOR = BY_LABEL;
    public static final Comparator<AppEntry> labelComparator = BY_LABEL;
    public static final Comparator<AppEntry> comparator = BY_LABEL;

    private AppComparators() {
    }

    private static int compareByLabel(AppEntry first, AppEntry second) {
        String firstKey = sortKey(first.getLabel());
        String secondKey = sortKey(second.getLabel());
        boolean firstIsLetter = startsWithLetter(firstKey);
        if (firstIsLetter != startsWithLetter(secondKey)) {
            return firstIsLetter ? -1 : 1;
        }
        int result = firstKey.compareTo(secondKey);
        if (result == 0) {
            result = nullToEmpty(first.getLabel()).compareTo(nullToEmpty(second.getLabel()));
        }
        if (result == 0) {
            result = nullToEmpty(first.getPackageName()).compareTo(nullToEmpty(second.getPackageName()));
        }
        return result;
    }

    /**
     * The label in pinyin, lower case; chars without pinyin stay as they are and spaces are
     * dropped, e.g. "微信 Pay" gives "weixinpay".
     */
    private static String sortKey(String label) {
        if (label == null) {
            return "";
        }
        return PinyinUtil.toPinyin(label.trim()).toLowerCase(Locale.ROOT);
    }

    private static boolean startsWithLetter(String key) {
        return !key.isEmpty() && key.charAt(0) >= 'a' && key.charAt(0) <= 'z';
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
