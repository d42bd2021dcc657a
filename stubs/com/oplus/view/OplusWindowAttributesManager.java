// Stand-in for the vendor framework's com.oplus.view.OplusWindowAttributesManager; this host's window manager has no home/menu key blocking, so it does nothing.
package com.oplus.view;

import android.view.Window;

public class OplusWindowAttributesManager {

    public static void setIgnoreHomeMenuKeyState(Window window, int state) {
    }
}
