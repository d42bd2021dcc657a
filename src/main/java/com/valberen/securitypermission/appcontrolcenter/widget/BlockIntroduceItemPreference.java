/*
 * Shows one introduction row whose title, summary and icon come from XML attributes. The
 * constructor reads the three resource ids once, falls back to default resources when an attribute
 * is absent, and sets the row layout. Each bind then finds the three views in that layout and
 * applies the stored ids.
 */
package com.valberen.securitypermission.appcontrolcenter.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.preference.COUIPreference;
import com.oplus.securitypermission.R;

public class BlockIntroduceItemPreference extends COUIPreference {
    /**
     * Resource ids fixed at construction; there are no setters, so only XML attributes or the
     * defaults set them.
     */
    private int titleRes;
    private int summaryRes;
    private int iconRes;

    private TextView titleView;
    private TextView summaryView;
    private ImageView iconView;

    private void bindViews(PreferenceViewHolder holder) {
        titleView = (TextView) holder.findViewById(R.id.block_introduce_item_title);
        summaryView = (TextView) holder.findViewById(R.id.block_introduce_item_summary);
        iconView = (ImageView) holder.findViewById(R.id.icon_block_introduce_item);

        // The views come from asc_preference_block_introduce_item, so that layout must contain all
        // three ids for these calls to work.
        titleView.setText(titleRes);
        summaryView.setText(summaryRes);
        iconView.setImageResource(iconRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        bindViews(holder);
    }

    /**
     * Each shorter constructor forwards to the four-argument one, adding the preference style
     * attribute and then a zero style resource.
     */
    public BlockIntroduceItemPreference(Context context) {
        this(context, null);
    }

    public BlockIntroduceItemPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public BlockIntroduceItemPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public BlockIntroduceItemPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.BlockIntroduceItemPreference, defStyleAttr, 0);
        // Missing attributes fall back to the second argument; for example, no title attribute
        // gives R.string.no_content.
        titleRes = typedArray.getResourceId(R.styleable.BlockIntroduceItemPreference_title, R.string.no_content);
        summaryRes = typedArray.getResourceId(R.styleable.BlockIntroduceItemPreference_summary, R.string.block_introduce_default_summary);
        iconRes = typedArray.getResourceId(R.styleable.BlockIntroduceItemPreference_block_introduce_page_header_icon,
                R.drawable.app_icon);
        // The TypedArray must be recycled after reading; the ids are already copied into fields.
        typedArray.recycle();

        setLayoutResource(R.layout.asc_preference_block_introduce_item);
    }
}
