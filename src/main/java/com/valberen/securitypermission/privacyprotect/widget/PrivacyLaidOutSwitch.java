/*
 * Is a COUISwitch that changes no behavior: each constructor and onAttachedToWindow simply defer
 * to the superclass, so it can be used wherever a COUISwitch is.
 */
package com.valberen.securitypermission.privacyprotect.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.coui.appcompat.couiswitch.COUISwitch;

public class PrivacyLaidOutSwitch extends COUISwitch {

    public PrivacyLaidOutSwitch(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public PrivacyLaidOutSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrivacyLaidOutSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
