// Stand-in for the COUI library's COUICardView: androidx CardView.
package com.coui.appcompat.cardview;

import android.content.Context;
import android.util.AttributeSet;
import androidx.cardview.widget.CardView;

public class COUICardView extends CardView {
    public COUICardView(Context context) {
        super(context);
    }

    public COUICardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUICardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
