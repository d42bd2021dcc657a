// Stand-in for the COUI library's theme-overlay helper under its shrunk name a_2 (i() = getInstance, b() = applyThemeOverlays).
package com.coui.appcompat.theme;

import android.content.Context;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 i() {
        return INSTANCE;
    }

    public void b(Context context) {
        COUIThemeOverlay.getInstance().applyThemeOverlays(context);
    }
}
