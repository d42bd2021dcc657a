/*
 * Shows a single-choice dialog for the mobile-data switch prompt, which is kept in bit 0 of the
 * system setting popup_switch_to_gprs_dialog. Reading tests only that bit. Writing sets or clears
 * it and carries over the other low bits, so choosing an item and dismissing the dialog changes
 * just the prompt flag.
 */
package permission.guide;

import android.content.Context;
import android.content.DialogInterface;

import app.log.Logger2;

import ui.dialog.AlertDialogBuilder;
import com.oplus.securitypermission.R;

// Helper for the mobile data switch dialog preference
public class GprsSwitchDialogItem extends SwitchItem {
  public GprsSwitchDialogItem(String summary, boolean enabled) {
    super(summary, enabled);
  }

  /**
   * A missing setting counts as 1. An odd value such as 3 gives index 0 (prompt), and an even one
   * such as 2 gives index 1.
   */
  private int readPopupSetting(Context context) {
    int enabled;
    try {
      enabled = android.provider.Settings.System.getInt(context.getContentResolver(),
          "popup_switch_to_gprs_dialog");
    } catch (Exception e) {
      Logger2.e(e.getMessage());
      enabled = 1;
    }
    return ((enabled & 1) == 1) ? 0 : 1;
  }

  /**
   * Starts from the stored value, or 3 if it is absent. With 3, item 1 keeps 3 and item 0 stores
   * 2. The 0xfe mask also drops the bits above bit 7, so 0x102 becomes 2.
   */
  private void writePopupSetting(Context context, int item) {
    try {
      int currentValue = android.provider.Settings.System.getInt(
          context.getContentResolver(), "popup_switch_to_gprs_dialog", 3);
      if (item == 1) {
        android.provider.Settings.System.putInt(context.getContentResolver(),
            "popup_switch_to_gprs_dialog", (currentValue | 1));
      } else if (item == 0) {
        android.provider.Settings.System.putInt(context.getContentResolver(),
            "popup_switch_to_gprs_dialog", (currentValue & 0xfe));
      }
    } catch (Exception e) {
      Logger2.e(e.getMessage());
    }
  }

  @Override
  public void launch(Context context) {
    String[] str = new String[]{
        context.getResources().getString(R.string.guide_popup_prompt),
        context.getResources().getString(R.string.guide_popup_no_prompt)};
    AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context, R.style.Theme_PermissionDialog, R.style.PermissionDialog_List);
    alertDialogBuilder.setTitle(R.string.mobile_data_prompt_title);

    int value = readPopupSetting(context);
    alertDialogBuilder.setSingleChoiceItems(str, value, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int witch) {
        switch (witch) {
          case 0:
            GprsSwitchDialogItem.this.writePopupSetting(context, 1);
            dialog.dismiss();
            break;
          case 1:
            GprsSwitchDialogItem.this.writePopupSetting(context, 0);
            dialog.dismiss();
            break;
        }
      }
    });
    alertDialogBuilder.create().show();
  }

}
