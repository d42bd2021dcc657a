/*
 * Opens the system Settings screen for choosing which apps may modify system settings, passing
 * this app's package and title as navigation extras; the item is always available.
 */
package permission.guide;

import android.content.Context;
import android.content.Intent;

import app.log.Logger2;
import com.oplus.securitypermission.R;

public class WriteSettingsItem extends BaseItem {
    public WriteSettingsItem(String summary, boolean enabled) {
        super("", summary, enabled);
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void launch(Context context) {
        // Any failure to start the activity, such as no handler in the Settings package, is only
        // logged.
        try {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("navigate_title_id", R.string.permission_manager_title);
            intent.putExtra("navigate_parent_package", context.getPackageName());
            intent.setPackage("com.android.settings");
            context.startActivity(intent);
        } catch (Exception e) {
            Logger2.e(e.getMessage());
        }
    }
}
