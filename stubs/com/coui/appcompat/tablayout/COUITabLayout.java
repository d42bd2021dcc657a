// Stand-in for the COUI library's COUITabLayout: a material TabLayout whose tab listeners receive COUITab.
package com.coui.appcompat.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import com.google.android.material.tabs.TabLayout;

public class COUITabLayout extends TabLayout {
    public interface OnTabSelectedListener {
        void onTabSelected(COUITab tab);

        void onTabUnselected(COUITab tab);

        void onTabReselected(COUITab tab);
    }

    public COUITabLayout(Context context) {
        super(context);
    }

    public COUITabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUITabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                listener.onTabSelected(new COUITab(tab));
            }

            @Override
            public void onTabUnselected(Tab tab) {
                listener.onTabUnselected(new COUITab(tab));
            }

            @Override
            public void onTabReselected(Tab tab) {
                listener.onTabReselected(new COUITab(tab));
            }
        });
    }
}
