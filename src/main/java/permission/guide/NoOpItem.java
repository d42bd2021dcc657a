/*
 * Guide item whose launch does nothing and which is always available; it only carries permission,
 * summary and enabled state.
 */
package permission.guide;

import android.content.Context;

// Placeholder PrefItem that performs no action
public class NoOpItem extends BaseItem {
  public NoOpItem(String permission, String summary, boolean enabled) {
    super(permission, summary, enabled);
  }

  @Override
  public void launch(Context context) {
  }

  @Override
  public boolean isAvailable() {
    return true;
  }
}
