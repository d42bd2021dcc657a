/*
 * Shows a single-choice dialog that turns the airplane-mode prompt on or off, stored in the system
 * setting popup_airplane_dialog. A setting value of 1 selects the first choice (prompt) and any
 * other value selects the second. Picking an item writes the matching value back and closes the
 * dialog.
 */
package permission.guide;

import android.content.Context;
import android.content.DialogInterface;

import app.log.Logger2;

import ui.dialog.AlertDialogBuilder;
import com.oplus.securitypermission.R;

// Helper for the airplane-mode dialog preference
public class AirplaneDialogItem extends SwitchItem {
  public AirplaneDialogItem(String summary, boolean enabled) {
    super(summary, enabled);
  }

  /**
   * Returns the choice index. A missing or unreadable setting counts as 1, so 1 gives 0, and 0 or
   * 2 give 1.
   */
  private int readPopupSetting(Context context) {
    int enabled;
    try {
      enabled = android.provider.Settings.System.getInt(context.getContentResolver(),
          "popup_airplane_dialog");
    } catch (Exception e) {
      Logger2.e(e.getMessage());
      enabled = 1;
    }
    return (enabled == 1) ? 0 : 1;
  }

  /**
   * Stores the given value, not a choice index; failures are logged and ignored.
   */
  private void writePopupSetting(Context context, int which) {
    try {
      android.provider.Settings.System.putInt(context.getContentResolver(),
          "popup_airplane_dialog", (which));
    } catch (Exception e) {
      Logger2.e(e.getMessage());
    }
  }

  @Override
  public void launch(Context context) {
    String[] popupItems = new String[]{
        context.getResources().getString(R.string.guide_popup_prompt),
        context.getResources().getString(R.string.guide_popup_no_prompt)};
    AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(context, R.style.Theme_PermissionDialog, R.style.PermissionDialog_List);
    com.coui.appcompat.theme.COUIThemeOverlay.getInstance().applyThemeOverlays(alertDialogBuilder.getContext());
    alertDialogBuilder.setTitle(R.string.airplane_mode_prompt_title);

    int value = readPopupSetting(context);
    alertDialogBuilder.setSingleChoiceItems(popupItems, value, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int witch) {
        // Index 0 writes 1 and index 1 writes 0, the inverse of readPopupSetting's mapping.
        switch (witch) {
          case 0:
            AirplaneDialogItem.this.writePopupSetting(context, 1);
            dialog.dismiss();
            break;
          case 1:
            AirplaneDialogItem.this.writePopupSetting(context, 0);
            dialog.dismiss();
            break;
        }
      }
    });
    alertDialogBuilder.create().show();
  }

}
