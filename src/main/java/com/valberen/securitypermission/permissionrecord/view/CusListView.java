/*
 * Builds a vertical stack of inflated rows, one per PermissionRecordItem, inside a plain
 * LinearLayout. setList rebuilds every row on each call and wires each row's click to
 * handleItemClick. That method filters some clicks and forwards the rest to the ItemClickListener,
 * together with this view's index and the row position.
 */
package com.valberen.securitypermission.permissionrecord.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import com.coui.appcompat.cardlist.a_2;
import com.oplus.securitypermission.R;

import theme.ThemeUtils;

import app.util.ScreenUtils;

import recordlist.ItemClickListener;

import permissionrecord2.PermissionRecordItem;

public class CusListView extends LinearLayout {

    private ItemClickListener callBack;
    /**
     * Reported back unchanged as the second argument of onViewAction; it stays 0 until setIndex is
     * called.
     */
    private int index;

    public CusListView(Context context) {
        this(context, null);
    }

    public CusListView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CusListView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        setOrientation(VERTICAL);
    }

    public void setCallBack(ItemClickListener callBack) {
        this.callBack = callBack;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setList(List<PermissionRecordItem> itemList) {
        // A null list keeps the current rows, while an empty list clears them all.
        if (itemList == null) {
            return;
        }
        int length = itemList.size();
        removeAllViews();
        for (int i = 0; i < length; i++) {
            final PermissionRecordItem item = itemList.get(i);
            View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item, null);
            // Only the last row hides its divider, so with three items the dividers show under
            // rows 0 and 1.
            if (i == length - 1) {
                view.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            TextView title = view.findViewById(R.id.title);
            TextView summary = view.findViewById(R.id.summary);
            title.setText(item.getAppLabel());
            summary.setText(item.getSummary());
            // Items of type 2 get the secondary neutral colour, and every other type gets the
            // primary one.
            summary.setTextColor(
                    item.getType() == 2
                            ? ThemeUtils.getAttrColor(mContext, R.attr.couiColorSecondNeutral)
                            : ThemeUtils.getAttrColor(mContext, R.attr.couiColorPrimaryNeutral));

            a_2.d(view,
                    a_2.a(length, i));

            // Copied to a final local so the lambda captures this row's position rather than the
            // loop variable.
            final int position = i;
            view.setOnClickListener(v -> handleItemClick(item, position, v));

            addView(view);
        }
    }

    private void handleItemClick(final PermissionRecordItem item, int position, View v) {
        // Clicks on the screen capture entry are ignored
        if ("capture_or_mirror_screen".equals(item.getPackageName())) {
            return;
        }

        if (ScreenUtils.isRapidClick()) {
            return;
        }

        // callBack must be set before any row is clicked, because it is used here without a null
        // check.
        callBack.onViewAction(v, index, position);
    }
}
