/*
 * Is a preference row with its own layout and an icon read from the XML attributes when built. On
 * bind, overrideIcon wins over that default, and if both are null the image is left as the layout
 * has it.
 */
package com.valberen.securitypermission.privacyprotect.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.preference.COUIPreference;
import com.oplus.securitypermission.R;

public class PrivacySubItemPreference extends COUIPreference {

    private Drawable defaultIcon = null;
    private Drawable overrideIcon = null;
    private ImageView iconView;

    public PrivacySubItemPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.privacy_sub_item_preference);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.PrivacySubItemPreference);
        // Index 0 is the first attribute of the PrivacySubItemPreference styleable; it is null
        // when the attribute is absent.
        defaultIcon = ta.getDrawable(0);
        // The TypedArray is recycled once the drawable is read, which the platform requires.
        ta.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looked up on every bind, since recycled rows may hand over a different view.
        iconView = (ImageView) holder.findViewById(R.id.sub_item_icon);
        if (overrideIcon != null) {
            iconView.setImageDrawable(overrideIcon);
        } else if (defaultIcon != null) {
            iconView.setImageDrawable(defaultIcon);
        }
    }
}
