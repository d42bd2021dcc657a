package filter;

/**
 * Tabs of the apps list of one permission group. The index orders the tabs and keys the chips.
 */
public enum PermissionFilterType {
    TYPE_ALL(0),
    TYPE_ALLOW(1),
    TYPE_WRITE_CALENDAR_ONLY(2),
    TYPE_FOREGROUND_ONLY(3),
    TYPE_ASK(4),
    TYPE_DENY_ONLY_FOREGROUND(5),
    TYPE_DENIED(6);

    private final int index;

    PermissionFilterType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
