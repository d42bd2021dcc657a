/*
 * Shows one app row with icon, name and block count, and opens a per-app block info screen on tap.
 * setBlockInfo copies icon, label, package name and count out of an AppListItem and calls
 * notifyChanged. The next bind finds the views, attaches the click listener and runs updateViews
 * to fill them. The click sends the package name and label captured by setBlockInfo.
 */
package com.valberen.securitypermission.appcontrolcenter.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.BidiFormatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.preference.COUIPreference;
import com.oplus.securitypermission.R;

import appinfo.AppListItem;

public class BlockItemPreference extends COUIPreference {
    /**
     * Set from the bound item view in onBindViewHolder, not from the constructor, so it is null
     * until the first bind.
     */
    private Context context;

    private AppListItem blockInfo;
    private Drawable appIcon;
    private String appName;
    private String packageName;
    /**
     * Taken from AppListItem.sortOrder.
     */
    private int blockCount;

    private ImageView iconView;
    private TextView nameView;
    private TextView countView;

    private void bindViews(PreferenceViewHolder holder) {
        iconView = (ImageView) holder.findViewById(R.id.icon);
        nameView = (TextView) holder.findViewById(R.id.name);
        countView = (TextView) holder.findViewById(R.id.count);

        holder.itemView.setOnClickListener(view -> onItemClick(view));
    }

    private void onItemClick(View view) {
        // The intent is limited to this app's own package, so one of its activities must declare
        // this action.
        Intent intent = new Intent("com.oplus.safe.permission.AppBlockInfoActivity");
        intent.setPackage(getContext().getPackageName());
        intent.putExtra("package_name", packageName);
        intent.putExtra("app_name", appName);
        context.startActivity(intent);
    }

    private void updateViews() {
        // Nothing is drawn until setBlockInfo has run and the row has been bound. Either order
        // works, because notifyChanged leads to another bind.
        if (blockInfo == null || context == null || countView == null || iconView == null || nameView == null) {
            return;
        }

        String cuntString;
        // Counts above 999 show one fixed string instead of a number. For example, 1000 takes this
        // branch, while 999 uses the plural form with 999 filled in.
        if (blockCount > 999) {
            cuntString = context.getResources().getString(R.string.default_item_count);

            BidiFormatter bidi = BidiFormatter.getInstance();
            // unicodeWrap keeps the count text in its own direction when it sits in text of the
            // opposite direction, such as a right-to-left layout.
            cuntString = bidi.unicodeWrap(cuntString) ;
        } else {
            BidiFormatter bidi = BidiFormatter.getInstance();

            cuntString = context.getResources().getQuantityString(R.plurals.item_count,
                    blockCount, blockCount);
            cuntString = bidi.unicodeWrap(cuntString);
        }
        countView.setText(cuntString);
        iconView.setImageDrawable(appIcon);
        nameView.setText(appName);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        context = holder.itemView.getContext();
        bindViews(holder);
        updateViews();
    }

    /**
     * Returns the name view; null before the first bind.
     */
    @Override
    public View f() {
        return nameView;
    }

    public void setBlockInfo(AppListItem info) {
        blockInfo = info;

        appIcon = blockInfo.icon;
        appName = blockInfo.label;
        packageName = blockInfo.packageName;
        blockCount = blockInfo.sortOrder;

        notifyChanged();
    }

    /**
     * Shorter constructors forward to the four-argument one with the preference style attribute
     * and no style resource.
     */
    public BlockItemPreference(Context context) {
        this(context, null);
    }

    public BlockItemPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public BlockItemPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BlockItemPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setLayoutResource(R.layout.asc_preference_block_item);
    }
}
