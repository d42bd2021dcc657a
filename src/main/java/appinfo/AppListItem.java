/*
 * Sortable app entry: items order by descending sortOrder, and ties are broken by the shared label
 * comparator applied to package and label pairs.
 */
package appinfo;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import appkey.AppLabelKey;
import app.pinyin.AppComparators;

public class AppListItem implements Comparable<AppListItem> {
    public Drawable icon;
    public String label;
    public String packageName;
    public int sortOrder;

    public AppListItem(String packageName, String label, int sortOrder, Drawable icon) {
        this.packageName = packageName;
        if (TextUtils.isEmpty(label)) {
            label = packageName;
        }
        this.label = label;
        this.sortOrder = sortOrder;
        this.icon = icon;
    }

    @Override
    public int compareTo(AppListItem appListItem) {
        // A higher sortOrder sorts first: with this at 2 and the other at 5 the result is 5 - 2 =
        // 3, so this item goes after the other. Only equal orders fall through to the label
        // comparison.
        int ownOrder = this.sortOrder;
        int otherOrder = appListItem.sortOrder;
        return ownOrder != otherOrder ? otherOrder - ownOrder : AppComparators.LABEL_COMPARATOR.compare(new AppLabelKey(this.packageName, this.label), new AppLabelKey(appListItem.packageName, appListItem.label));
    }

    /**
     * Equality needs the same package, the same sortOrder and the very same icon instance, so the
     * label plays no part; hashCode uses only the package and the order, which keeps it consistent
     * with this.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof AppListItem)) {
            return false;
        }
        AppListItem appListItem = (AppListItem) obj;
        return this.packageName.equals(appListItem.packageName) && this.sortOrder == appListItem.sortOrder && this.icon == appListItem.icon;
    }

    public int hashCode() {
        return this.packageName.hashCode() + this.sortOrder;
    }
}
