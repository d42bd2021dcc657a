// Stand-in for the COUI library's COUIJumpPreference: a COUIPreference that ends in a jump arrow.
package com.coui.appcompat.preference;

import android.content.Context;
import android.util.AttributeSet;
import androidx.core.content.ContextCompat;
import com.support.appcompat.R;

public class COUIJumpPreference extends COUIPreference {
    public COUIJumpPreference(Context context) {
        super(context);
        showArrow(context);
    }

    public COUIJumpPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        showArrow(context);
    }

    public COUIJumpPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        showArrow(context);
    }

    public COUIJumpPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        showArrow(context);
    }

    private void showArrow(Context context) {
        c1(ContextCompat.getDrawable(context, R.drawable.coui_btn_next));
    }
}
