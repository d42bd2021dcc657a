/*
 * Holds one permission rule as three bitmasks; isEmpty reports whether none has a bit set.
 */
package permission.preset;

/**
 * 按位表示的权限掩码，accept/reject/prompt 的每一位对应一个权限
 */
public class PermissionMask {
    public long accept;
    public long reject;
    public long prompt;

    public boolean isEmpty() {
        return accept == 0 && reject == 0 && prompt == 0;
    }
}
