/*
 * Holds one album entry (an icon, two strings, a checked flag and an optional timestamp) and
 * orders entries so that timed ones come newest first, otherwise using AppComparators on an
 * AppLabelKey built from name and path. Equality and hashing both use only name, so compareTo
 * returns 0 for two entries with the same name before it looks at any time.
 */
package app.album;

import android.graphics.drawable.Drawable;

import app.pinyin.AppComparators;
import appkey.AppLabelKey;

public
class AlbumItem implements Comparable<AlbumItem>{
    private Drawable icon;
    private String path;
    private String name;
    private boolean checked = false;
    private long time;
    /**
     * True only when the time-taking constructor or setHasTime(true) was used; it decides whether
     * compareTo looks at time at all.
     */
    private boolean hasTime = false;
    public AlbumItem(String path, String name, Drawable icon) {
        super();
        this.name = path;
        this.path = name;
        this.icon = icon;
    }
    public AlbumItem(String path, String name, Drawable icon, long time) {
        super();
        this.name = path;
        this.path = name;
        this.icon = icon;
        this.time = time;
        this.hasTime = true;
    }
    public Drawable getIcon() {
        return icon;
    }
    public String getPath() {
        return path;
    }
    public String getName() {
        return name;
    }
    public boolean isChecked() {
        return checked;
    }
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (this == o) {
            return true;
        }

        if (this.getClass() != o.getClass()) {
            return false;
        }

        // Only name takes part in equality, matching hashCode below, so a HashSet or HashMap
        // treats items with equal names as one.
        return this.name.equals(((AlbumItem)o).name);

    }

    @Override
    public int hashCode() {
       return this.name.hashCode();
    }

    public void setIcon(Drawable drawable) {
        this.icon = drawable;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setHasTime(boolean hasTime) {
        this.hasTime = hasTime;
    }

    @Override
    public int compareTo(AlbumItem other) {
        if(this.equals(other)) {
            return 0;
        }
        // Newer items come first when times are known
        if(hasTime) {
            // Example: with times 200 and 100, the 200 item gets -1 and sorts first; equal times
            // fall through to the label comparison.
            if(this.time < other.time) {
                return 1;
            } else if(this.time > other.time) {
                return -1;
            }
        } 
        int c = AppComparators.comparator.compare(new AppLabelKey(this.name, this.path), new AppLabelKey(other.name, other.path));
        return c;
    }
}
