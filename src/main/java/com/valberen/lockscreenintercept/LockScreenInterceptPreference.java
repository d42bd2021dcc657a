package com.valberen.lockscreenintercept;

import android.content.Context;

import com.coui.appcompat.preference.COUISwitchPreference;

/**
 * One app's row in the lock-screen pop-up list: a switch that shows whether the app may show
 * windows over the lock screen.
 */
public class LockScreenInterceptPreference extends COUISwitchPreference {
    public LockScreenInterceptPreference(Context context) {
        super(context);
    }
}
