package sort;

import java.text.Collator;
import java.util.Comparator;

import app.list.AppInfoItem;

/**
 * Orders apps by their record count, most records first; apps with equal counts by label.
 */
public class PermissionComparator implements Comparator<AppInfoItem> {
    private final Collator collator = Collator.getInstance();

    @Override
    public int compare(AppInfoItem a, AppInfoItem b) {
        int byCount = Integer.compare(b.getCount(), a.getCount());
        if (byCount != 0) {
            return byCount;
        }
        return collator.compare(String.valueOf(a.getLabel()), String.valueOf(b.getLabel()));
    }
}
