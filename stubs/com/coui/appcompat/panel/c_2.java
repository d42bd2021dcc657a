// Stand-in for the COUI panel library's COUIBottomSheetDialog under its shrunk name c_2, on material's BottomSheetDialog (m() = behavior, c1() = draggable layout holding the content, Z0() = content view).
package com.coui.appcompat.panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class c_2 extends BottomSheetDialog {
    private COUIDraggableVerticalLinearLayout draggableLayout;
    private View contentView;

    public c_2(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setContentView(View view) {
        contentView = view;
        draggableLayout = new COUIDraggableVerticalLinearLayout(getContext());
        draggableLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        super.setContentView(draggableLayout);
    }

    public COUIBottomSheetBehavior m() {
        return (COUIBottomSheetBehavior) getBehavior();
    }

    public COUIDraggableVerticalLinearLayout c1() {
        return draggableLayout;
    }

    public View Z0() {
        return contentView;
    }
}
