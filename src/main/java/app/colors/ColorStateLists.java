/*
 * Builds a two-entry ColorStateList whose entries match in order: a view without state_enabled
 * gets disabledColor, and the empty state set, which matches any state, gives enableColor to all
 * others.
 */
package app.colors;

import android.content.res.ColorStateList;

public class ColorStateLists {
  private static final int[] mEmptyState = new int[0];

  public static ColorStateList createColorStateList(int enableColor, int disabledColor) {
      final int[][] states = new int[][]{
              new int[]{-android.R.attr.state_enabled},
              mEmptyState
      };

      final int[] colors = new int[]{disabledColor, enableColor};

      return new ColorStateList(states, colors);
  }
}
