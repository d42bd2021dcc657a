// Stand-in for the COUI panel library's COUIBottomSheetBehavior: material's BottomSheetBehavior (T() = setDraggable).
package com.coui.appcompat.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public class COUIBottomSheetBehavior extends BottomSheetBehavior<FrameLayout> {
    public COUIBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void T(boolean draggable) {
        setDraggable(draggable);
    }
}
