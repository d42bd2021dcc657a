package com.valberen.securitypermission.permission.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

import com.coui.appcompat.preference.COUIJumpPreference;

import highlight.HighlightablePreference;

/**
 * A jump row that settings search can scroll to and flash. It keeps the holder it was last bound
 * to, and names the permission it opens by its key and the permission group by its title.
 */
public class HighLightJumpPreference extends COUIJumpPreference implements HighlightablePreference {
    private PreferenceViewHolder viewHolder;

    public HighLightJumpPreference(Context context) {
        super(context);
    }

    public HighLightJumpPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        viewHolder = holder;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder() {
        return viewHolder;
    }

    /** The view that is flashed: the whole row; null before the first bind. */
    public View getHighlightView() {
        return viewHolder == null ? null : viewHolder.itemView;
    }

    public String getPermissionName() {
        return getKey();
    }

    public CharSequence getGroupName() {
        return getTitle();
    }
}
