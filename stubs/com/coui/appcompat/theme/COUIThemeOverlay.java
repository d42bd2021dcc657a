// Stand-in for the COUI library's COUIThemeOverlay: lays the theme overlay that the context's theme names (attr couiThemeOverlay) over that theme.
package com.coui.appcompat.theme;

import android.content.Context;
import android.util.TypedValue;

public class COUIThemeOverlay {
    private static COUIThemeOverlay instance;

    public static synchronized COUIThemeOverlay getInstance() {
        if (instance == null) {
            instance = new COUIThemeOverlay();
        }
        return instance;
    }

    public void applyThemeOverlays(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(com.support.appcompat.R.attr.couiThemeOverlay, value, true) && value.resourceId != 0) {
            context.getTheme().applyStyle(value.resourceId, true);
        }
    }
}
