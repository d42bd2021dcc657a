// Stand-in for the COUI library's COUIHorizontalScrollView: the platform HorizontalScrollView.
package com.coui.appcompat.scrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class COUIHorizontalScrollView extends HorizontalScrollView {
    public COUIHorizontalScrollView(Context context) {
        super(context);
    }

    public COUIHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
