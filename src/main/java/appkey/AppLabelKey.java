package appkey;

import model.AppEntry;

/**
 * A package name and its label, as compared by the app-list order (app.pinyin.AppComparators).
 */
public class AppLabelKey extends AppEntry {
    public AppLabelKey(String packageName, String label) {
        super(label, packageName);
    }
}
