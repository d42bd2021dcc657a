/*
 * Mutable holder for a package name and its accept, reject and prompt long masks.
 */
package permission.preset;

public class PermissionRecord {
    public String packageName;
    public long accept;
    public long reject;
    public long prompt;

    public boolean hasAnyBits() {
        return accept != 0L || reject != 0L || prompt != 0L;
    }
}
