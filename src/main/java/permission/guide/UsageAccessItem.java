/*
 * Opens the system Settings usage-access screen, passing this app's package and title as
 * navigation extras; the item is always available.
 */
package permission.guide;

import android.content.Context;
import android.content.Intent;
import com.oplus.securitypermission.R;

// Helper for usage access permission preference
public class UsageAccessItem extends BaseItem {
  public UsageAccessItem(String summary, boolean enabled) {
    super("", summary, enabled);
  }
  @Override
  public void launch(Context context) {
    Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("navigate_title_id", R.string.permission_manager_title);
    intent.putExtra("navigate_parent_package", context.getPackageName());
    // Because resolution is limited to the Settings package, startActivity throws
    // ActivityNotFoundException if it cannot handle the action, and nothing here catches that.
    intent.setPackage("com.android.settings");
    context.startActivity(intent);
  }

  @Override
  public boolean isAvailable() {
    return true;
  }
}
