/*
 * A jump preference that keeps the context it was built with. Each time its row is bound, it looks
 * up the view with id permission_jump_icon in the holder. iconView therefore refers to the most
 * recently bound row and is null until the first bind.
 */
package com.valberen.securitypermission.permission;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.preference.COUIJumpPreference;
import com.oplus.securitypermission.R;

public class PermissionJumpPreferenceWithIcon extends COUIJumpPreference {
    private ImageView iconView;
    private Context mContext;

    public PermissionJumpPreferenceWithIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    public PermissionJumpPreferenceWithIcon(Context context) {
        super(context);
        this.mContext = context;
    }

    public PermissionJumpPreferenceWithIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public void onBindViewHolder(PreferenceViewHolder viewHolder) {
        super.onBindViewHolder(viewHolder);
        this.iconView = (ImageView) viewHolder.findViewById(R.id.permission_jump_icon);
    }
}
