// Stand-in for the COUI library's COUIMarkPreference: androidx CheckBoxPreference (a row with a check mark).
package com.coui.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;
import androidx.preference.CheckBoxPreference;

public class COUIMarkPreference extends CheckBoxPreference {
    public COUIMarkPreference(Context context) {
        super(context);
    }

    public COUIMarkPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIMarkPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public COUIMarkPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
