// Stand-in for the COUI library's COUIToolbar: an androidx Toolbar whose title can be centred.
package com.coui.appcompat.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;

public class COUIToolbar extends Toolbar {
    private TextView centerTitle;
    private CharSequence title;

    public COUIToolbar(Context context) {
        super(context);
    }

    public COUIToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** true: the title is shown centred in the bar; false: at the start, as a plain Toolbar shows it. */
    public void setIsTitleCenterStyle(boolean center) {
        if (center == (centerTitle != null)) {
            return;
        }
        CharSequence current = title;
        if (center) {
            centerTitle = new TextView(getContext());
            centerTitle.setTextAppearance(androidx.appcompat.R.style.TextAppearance_Widget_AppCompat_Toolbar_Title);
            addView(centerTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else {
            removeView(centerTitle);
            centerTitle = null;
        }
        setTitle(current);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        if (centerTitle != null) {
            centerTitle.setText(title);
            super.setTitle(null);
        } else {
            super.setTitle(title);
        }
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }
}
