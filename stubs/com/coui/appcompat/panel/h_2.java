// Stand-in for the COUI panel library's window helper under its shrunk name h_2 (l() = status bar height).
package com.coui.appcompat.panel;

import android.content.Context;
import android.content.res.Resources;

public class h_2 {
    public static int l(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
