/*
 * Abstract PrefItem created without a packageName; subclasses supply launch and isAvailable.
 */
package permission.guide;

public abstract class BaseItem extends PrefItem {
  public BaseItem(String permission, String summary, boolean enabled) {
    super(permission, summary, enabled);
  }
}
