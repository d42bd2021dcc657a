/*
 * Non-selectable placeholder row whose height and background come from two styled attributes, read
 * once in the constructor and applied to the row's root view on each bind.
 */
package com.valberen.securitypermission.appcontrolcenter.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceViewHolder;

import com.coui.appcompat.preference.COUIPreference;
import com.oplus.securitypermission.R;

import app.util.ScreenUtils;

public class LoadingPreference extends COUIPreference {

    /**
     * In dp; -2.0 when the attribute is absent, and any value of zero or less falls back to the
     * root view's minimum height.
     */
    private final float minHeight;
    /**
     * -1 when absent; as a color int, -1 is also opaque white, so an opaque white bgColor leaves
     * the background unchanged too.
     */
    private final int backgroundColor;

    public LoadingPreference(Context context, AttributeSet attrs) {
        // default preference style attribute
        this(context, attrs, R.attr.preferenceStyle);
    }

    public LoadingPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LoadingPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.LoadingPreference, defStyleAttr, 0);
        minHeight = typedArray.getFloat(R.styleable.LoadingPreference_coui_minHeight, -2.0f);
        backgroundColor = typedArray.getColor(R.styleable.LoadingPreference_bgColor, -1);
        // Recycled right after reading, since both values are already copied into final fields.
        typedArray.recycle();
        setLayoutResource(R.layout.layout_loading_preference);
        // Not selectable, so taps on the loading row do nothing.
        setSelectable(false);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View customPreferenceRoot = holder.itemView;
        ViewGroup.LayoutParams lp = customPreferenceRoot.getLayoutParams();
        if (minHeight > 0) {
            // The height is overwritten on every bind, so a recycled row keeps no height from an
            // earlier bind; for example, minHeight 48 sets it to ScreenUtils.dpToPx(48).
            lp.height = ScreenUtils.dpToPx(minHeight);
        } else {
            lp.height = customPreferenceRoot.getMinimumHeight();
        }
        if (backgroundColor != -1) {
            customPreferenceRoot.setBackground(new ColorDrawable(backgroundColor));
        }
    }
}
