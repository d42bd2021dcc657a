// Stand-in for the COUI library's COUICheckBox: an AppCompat check box with three states (0 none, 1 some, 2 all).
package com.coui.appcompat.checkbox;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

public class COUICheckBox extends AppCompatCheckBox {
    private static final int SELECT_NONE = 0;
    private static final int SELECT_PART = 1;
    private static final int SELECT_ALL = 2;

    private int state;

    public COUICheckBox(Context context) {
        super(context);
    }

    public COUICheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUICheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getState() {
        return state;
    }

    /** 0 unchecked, 1 partly checked (shown checked but faded), 2 checked. */
    public void setState(int state) {
        this.state = state;
        super.setChecked(state != SELECT_NONE);
        Drawable button = CompoundButtonCompat.getButtonDrawable(this);
        if (button != null) {
            button.mutate().setAlpha(state == SELECT_PART ? 128 : 255);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        if (checked != isChecked() || state == SELECT_PART) {
            setState(checked ? SELECT_ALL : SELECT_NONE);
        }
    }
}
