package permission.guide;

import android.content.Context;

// Abstract base for preference items in permission guide
public abstract class PrefItem {
  // Human-readable summary/title
  public String summary;
  // Permission key used for logic and navigation
  public String permission;
  // Column used to filter the permission apps query
  public String packageName;
  // Whether this item is enabled
  public boolean enabled;

  /**
   * Subclasses decide whether permission may be empty; several pass "" when no permission key
   * applies.
   */
  public PrefItem(String permission, String summary, boolean enabled) {
    this.permission = permission;
    this.summary = summary;
    this.enabled = enabled;
  }

  public PrefItem(String permission, String summary, String packageName, boolean enabled) {
    this(permission, summary, enabled);
    this.packageName = packageName;
  }
  // Open the page or dialog for this item
  public abstract void launch(Context context);
  // Whether this item is available
  public abstract boolean isAvailable();

}
