/*
 * Shows a grid of icon-and-label items, or an empty-state text when the list is empty. Items are
 * pairs of a label string id and an icon drawable id. They sit in one field that the inner
 * IconAdapter reads directly, so setItems only swaps the field and notifies. Each bind finds the
 * grid and the empty text and sets their visibility. It then gives the grid a new layout manager
 * and adapter and observes the screen size, so a size change recomputes the minimum child width
 * for four columns.
 */
package com.valberen.securitypermission.appcontrolcenter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.COUIGridRecyclerView;
import androidx.recyclerview.widget.RecyclerView;

import com.coui.appcompat.preference.COUIPreference;
import com.coui.responsiveui.config.ResponsiveUIConfig;
import com.coui.responsiveui.config.UIScreenSize;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.common.base.BaseActivity;

import java.util.List;

public class ControlCenterIconAutoFillPreference extends COUIPreference {
    private final Context context;

    /**
     * Held by reference and read by the adapter; null means no data yet, which is handled
     * differently from an empty list.
     */
    private List<Pair<Integer, Integer>> items;
    private COUIGridRecyclerView recyclerView;
    private TextView emptyView;
    private IconAdapter adapter;

    /**
     * Binds one grid cell; first in the pair is the label string id, second the icon drawable id.
     */
    private class IconViewHolder extends RecyclerView.ViewHolder {
        private final ImageView iconView;
        private final TextView labelView;

        public IconViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.control_center_item_icon);
            labelView = itemView.findViewById(R.id.control_center_item_label);
        }

        public void bind(int labelRes, int iconRes) {
            iconView.setImageDrawable(context.getDrawable(iconRes));
            labelView.setText(labelRes);
        }
    }

    private class IconAdapter extends RecyclerView.Adapter<IconViewHolder> {
        @Override
        public IconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.control_center_item, parent, false);
            return new IconViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(IconViewHolder holder, int position) {
            if (items == null) {
                return;
            }
            Pair<Integer, Integer> item = items.get(position);
            holder.bind(item.first, item.second);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
    }

    private void setupRecyclerView() {
        // The context is cast to BaseActivity to serve as lifecycle owner, so this preference must
        // live in a BaseActivity. LiveData sends the current size to a new active observer, which
        // schedules an initial width update.
        ResponsiveUIConfig.getDefault(context).getUiScreenSize()
                .observe((BaseActivity) context, size -> onScreenSizeChanged(size));

        COUIGridRecyclerView.COUIGridLayoutManager layoutManager = recyclerView.new COUIGridLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new IconAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void updateColumnWidth() {
        int numColumns = 4;
        // Integer division: a grid 1080 pixels wide gives a minimum child width of 270, and a grid
        // not yet laid out has width 0, giving 0.
        int spacing = recyclerView.getWidth() / numColumns;
        recyclerView.setChildMinWidth(spacing);
    }

    private void onScreenSizeChanged(UIScreenSize size) {
        // The width is read 50 ms after the size change through the grid's own message queue, not
        // inside the callback.
        recyclerView.postDelayed(() -> updateColumnWidth(), 50);
    }

    private void updateVisibility() {
        if (recyclerView == null || emptyView == null) {
            return;
        }
        // A null list leaves both views as the layout inflated them; only a set list, empty or
        // not, chooses between the two.
        if (items == null) {
            return;
        }
        if (items.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        recyclerView = (COUIGridRecyclerView) holder.findViewById(R.id.item_list);
        emptyView = (TextView) holder.findViewById(R.id.empty_text);

        updateVisibility();
        setupRecyclerView();
    }

    /**
     * Updates visibility and, once the grid is bound, notifies the adapter so it shows the new
     * list.
     */
    public void setItems(List<Pair<Integer, Integer>> data) {
        // The list is stored as given, not copied, so later changes to it show on the next notify
        // or bind.
        items = data;
        updateVisibility();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public ControlCenterIconAutoFillPreference(Context context) {
        this(context, null);
    }

    public ControlCenterIconAutoFillPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public ControlCenterIconAutoFillPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Keeps the constructor context, which loads each cell's drawable and is cast as the lifecycle
     * owner.
     */
    public ControlCenterIconAutoFillPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;

        setLayoutResource(R.layout.asc_preference_icon_auto_fill);
    }
}
