/*
 * Switch items have no permission key and are available only when FeatureFlags.init set
 * gprsWifiSettingEnabled.
 */
package permission.guide;

import pritenix.FeatureFlags;

public abstract class SwitchItem extends BaseItem {
  public SwitchItem(String summary, boolean enabled) {
    super("", summary, enabled);
  }
  @Override
  public boolean isAvailable() {
    return FeatureFlags.gprsWifiSettingEnabled;
  }
}
