// Stand-in for the COUI library's COUITab: a tab of a COUITabLayout, wrapping the material TabLayout.Tab it stands for.
package com.coui.appcompat.tablayout;

import com.google.android.material.tabs.TabLayout;

public class COUITab {
    private final TabLayout.Tab tab;

    COUITab(TabLayout.Tab tab) {
        this.tab = tab;
    }

    public int getPosition() {
        return tab.getPosition();
    }
}
