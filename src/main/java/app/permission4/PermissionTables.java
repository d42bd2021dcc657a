/*
 * Static lookup tables for four privacy areas (call log, contacts, SMS and calendar), keyed by the
 * short names "call", "contact", "sms" and "calendar". getShortNameForPermission turns a
 * permission or permission-group string into a short name. That short name then selects a title
 * string, a normal, small or gray icon resource, the deny key, or the matching READ_ permission.
 * All maps are filled once in the static initializer and only read afterwards. The four lists are
 * unmodifiable and are handed out as they are.
 */
package app.permission4;

import android.util.ArrayMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import com.oplus.securitypermission.R;

public class PermissionTables {

  /**
   * SHORT_NAMES and READ_KEYS share one order: call, contact, sms, calendar.
   */
  public static final List<String> SHORT_NAMES = Collections.unmodifiableList(Arrays.asList(new String[]{"call", "contact",
      "sms", "calendar"}));
  public static final List<String> READ_KEYS = Collections.unmodifiableList(Arrays.asList(new String[]{"read_call",
      "read_contacts", "read_sms", "read_calendar"}));
  /**
   * PERMISSIONS and PERMISSION_GROUPS are parallel and in the reverse order, so a permission and
   * its group share an index. That index does not match SHORT_NAMES: READ_CALL_LOG is 3 here,
   * while "call" is 0 there.
   */
  public static final List<String> PERMISSIONS = Collections.unmodifiableList(Arrays.asList(new String[]{"android.permission.READ_CALENDAR",
      "android.permission.READ_SMS", "android.permission.READ_CONTACTS", "android.permission.READ_CALL_LOG"}));
  public static final List<String> PERMISSION_GROUPS = Collections.unmodifiableList(Arrays.asList(new String[]{"android.permission-group.CALENDAR",
      "android.permission-group.SMS", "android.permission-group.CONTACTS", "android.permission-group.CALL_LOG"}));
  private static final ArrayMap<String, String> SHORT_NAME_BY_PERMISSION = new ArrayMap<>();
  private static final ArrayMap<String, String> PERMISSION_BY_SHORT_NAME;
  private static final ArrayMap<String, Integer> TITLE_RES;
  private static final ArrayMap<String, Integer> ICON_RES;
  private static final ArrayMap<String, Integer> SMALL_ICON_RES;
  private static final ArrayMap<String, Integer> GRAY_ICON_RES;

  static {
    // 权限组和权限均映射到简称
    SHORT_NAME_BY_PERMISSION.put("android.permission-group.CALL_LOG", "call");
    SHORT_NAME_BY_PERMISSION.put("android.permission-group.CONTACTS", "contact");
    SHORT_NAME_BY_PERMISSION.put("android.permission-group.SMS", "sms");
    SHORT_NAME_BY_PERMISSION.put("android.permission-group.CALENDAR", "calendar");
    SHORT_NAME_BY_PERMISSION.put("android.permission.READ_CALL_LOG", "call");
    SHORT_NAME_BY_PERMISSION.put("android.permission.READ_CONTACTS", "contact");
    SHORT_NAME_BY_PERMISSION.put("android.permission.READ_SMS", "sms");
    SHORT_NAME_BY_PERMISSION.put("android.permission.READ_CALENDAR", "calendar");
    // This reverse map holds only READ_ permissions, so a group does not round-trip:
    // "android.permission-group.SMS" gives "sms", which gives "android.permission.READ_SMS".
    PERMISSION_BY_SHORT_NAME = new ArrayMap<>();
    PERMISSION_BY_SHORT_NAME.put("call", "android.permission.READ_CALL_LOG");
    PERMISSION_BY_SHORT_NAME.put("contact", "android.permission.READ_CONTACTS");
    PERMISSION_BY_SHORT_NAME.put("sms", "android.permission.READ_SMS");
    PERMISSION_BY_SHORT_NAME.put("calendar", "android.permission.READ_CALENDAR");
    TITLE_RES = new ArrayMap<>();
    TITLE_RES.put("call", R.string.privacy_protect_call);
    TITLE_RES.put("contact", R.string.privacy_protect_contacts);
    TITLE_RES.put("sms", R.string.privacy_protect_sms);
    TITLE_RES.put("calendar", R.string.privacy_protect_calendar);
    ICON_RES = new ArrayMap<>();
    ICON_RES.put("call", R.drawable.phone);
    ICON_RES.put("contact", R.drawable.general);
    ICON_RES.put("sms", R.drawable.message);
    ICON_RES.put("calendar", R.drawable.agenda);
    SMALL_ICON_RES = new ArrayMap<>();
    SMALL_ICON_RES.put("call", R.drawable.privacy_protect_call_default);
    SMALL_ICON_RES.put("contact", R.drawable.privacy_protect_contacts_default);
    SMALL_ICON_RES.put("sms", R.drawable.privacy_protect_sms_default);
    SMALL_ICON_RES.put("calendar", R.drawable.privacy_protect_calendar_default);
    GRAY_ICON_RES = new ArrayMap<>();
    GRAY_ICON_RES.put("call", R.drawable.privacy_protect_call_protected);
    GRAY_ICON_RES.put("contact", R.drawable.privacy_protect_contacts_protected);
    GRAY_ICON_RES.put("sms", R.drawable.privacy_protect_sms_protected);
    GRAY_ICON_RES.put("calendar", R.drawable.privacy_protect_calendar_protected);
  }

  public static String toDenyKey(String shortName) {
    // Only the four short names pass; null or "contacts" yields null, while "sms" yields
    // "sms_deny".
    if (!SHORT_NAMES.contains(shortName)) {
      return null;
    }
    return shortName + "_deny";
  }

  public static int getSmallIconResId(String shortName) {
    // The map result is unboxed, so a short name outside the four throws NullPointerException; the
    // same holds for every resource getter here.
    return SMALL_ICON_RES.get(shortName).intValue();
  }

  public static int indexOfPermission(String permission) {
    // Example: "android.permission-group.SMS" is not in PERMISSIONS and gives -1 here, then 1 from
    // PERMISSION_GROUPS, the same index as READ_SMS; a string in neither list gives -1.
    int indexOf = PERMISSIONS.indexOf(permission);
    // 不是权限时按权限组查找
    return indexOf == -1 ? PERMISSION_GROUPS.indexOf(permission) : indexOf;
  }

  public static String getPermissionForShortName(String shortName) {
    if (shortName == null) {
      return null;
    }
    return PERMISSION_BY_SHORT_NAME.get(shortName);
  }

  public static int getGrayIconResId(String shortName) {
    return GRAY_ICON_RES.get(shortName).intValue();
  }

  public static List<String> getPermissions() {
    return PERMISSIONS;
  }

  public static List<String> getShortNames() {
    return SHORT_NAMES;
  }

  public static String getShortNameForPermission(String permission) {
    if (permission == null) {
      return null;
    }
    // Accepts a permission or its group; an unknown string gives null.
    return SHORT_NAME_BY_PERMISSION.get(permission);
  }

  public static int getIconResId(String shortName) {
    return ICON_RES.get(shortName).intValue();
  }

  public static int getTitleResId(String shortName) {
    return TITLE_RES.get(shortName).intValue();
  }
}
