// Stand-in for the COUI library's COUIBottomPreference: a COUIPreference row at the bottom of a list.
package com.coui.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;

public class COUIBottomPreference extends COUIPreference {
    public COUIBottomPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
