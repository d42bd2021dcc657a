// Stand-in for the COUI library's COUICardListSelectedItemLayout: a card list row whose card colour can be changed (n()).
package com.coui.appcompat.cardlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class COUICardListSelectedItemLayout extends LinearLayout {
    public COUICardListSelectedItemLayout(Context context) {
        super(context);
    }

    public COUICardListSelectedItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUICardListSelectedItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the card's background colour, keeping the card's shape. */
    public void n(int color) {
        Drawable background = getBackground();
        if (background instanceof GradientDrawable) {
            ((GradientDrawable) background.mutate()).setColor(color);
            invalidate();
        } else {
            setBackgroundColor(color);
        }
    }
}
