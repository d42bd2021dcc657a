// Stand-in for the COUI library's COUISwitch: an AppCompat SwitchCompat with switches for its click sound and haptic feedback.
package com.coui.appcompat.couiswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import androidx.appcompat.widget.SwitchCompat;

public class COUISwitch extends SwitchCompat {
    private boolean tactileFeedback;

    public COUISwitch(Context context) {
        super(context);
    }

    public COUISwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUISwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShouldPlaySound(boolean play) {
        setSoundEffectsEnabled(play);
    }

    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedback = enabled;
    }

    @Override
    public void toggle() {
        super.toggle();
        if (tactileFeedback) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }
}
