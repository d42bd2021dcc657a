// Stand-in for the COUI library's card-list helper under its shrunk name a_2 (a() = position in group, d() = set card background).
package com.coui.appcompat.cardlist;

import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

public class a_2 {
    private static final int NONE = 0;
    private static final int HEAD = 1;
    private static final int MIDDLE = 2;
    private static final int TAIL = 3;
    private static final int FULL = 4;

    public static int a(int count, int position) {
        if (position < 0 || position >= count) {
            return NONE;
        }
        if (count == 1) {
            return FULL;
        }
        if (position == 0) {
            return HEAD;
        }
        return position == count - 1 ? TAIL : MIDDLE;
    }

    public static void d(View view, int positionInGroup) {
        if (positionInGroup == NONE) {
            return;
        }
        float r = 12 * view.getResources().getDisplayMetrics().density;
        float top = positionInGroup == HEAD || positionInGroup == FULL ? r : 0;
        float bottom = positionInGroup == TAIL || positionInGroup == FULL ? r : 0;
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
        TypedArray a = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.colorBackgroundFloating});
        bg.setColor(a.getColor(0, 0xFFFFFFFF));
        a.recycle();
        view.setBackground(bg);
    }
}
