// Stand-in for the COUI library's popup list window under its shrunk name f_2, on android.widget.ListPopupWindow (V() = set items, e() = dismiss on touch outside, Z() = item click listener, e0() = show at anchor).
package com.coui.appcompat.poplist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import java.util.ArrayList;
import java.util.List;

public class f_2 extends ListPopupWindow {
    private final Context context;
    private final List<q_2> items = new ArrayList<>();
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return items.get(position).enabled;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                    : View.inflate(context, android.R.layout.simple_list_item_single_choice, null));
            q_2 item = items.get(position);
            view.setText(item.title);
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, null, null, null);
            view.setChecked(item.checkable && item.checked);
            view.setEnabled(item.enabled);
            return view;
        }
    };

    public f_2(Context context) {
        super(context);
        this.context = context;
        setAdapter(adapter);
    }

    public void V(List<q_2> list) {
        items.clear();
        items.addAll(list);
        adapter.notifyDataSetChanged();
    }

    public void e(boolean dismissTouchOutside) {
        setModal(dismissTouchOutside);
    }

    public void Z(AdapterView.OnItemClickListener listener) {
        setOnItemClickListener(listener);
    }

    public void e0(View anchor) {
        setAnchorView(anchor);
        int width = 0;
        FrameLayout parent = new FrameLayout(context);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, parent);
            v.measure(unspecified, unspecified);
            width = Math.max(width, v.getMeasuredWidth());
        }
        setContentWidth(width);
        show();
    }
}
