// Stand-in for the COUI library's COUIHintAnimationLayout: the frame of a COUISearchBar's edit text, whose hint can fade.
package com.coui.appcompat.searchview;

import android.content.Context;
import android.widget.EditText;
import android.widget.FrameLayout;

public class COUIHintAnimationLayout extends FrameLayout {
    private final EditText editText;

    COUIHintAnimationLayout(Context context, EditText editText) {
        super(context);
        this.editText = editText;
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Stops any hint animation and shows the hint fully again. */
    public void v() {
        editText.animate().cancel();
        editText.setAlpha(1f);
    }
}
