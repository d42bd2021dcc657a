/*
 * Backs a RecyclerView of not-allowed apps from its own list, which updateItems fills from a
 * TreeSet in the set's iteration order. Each bind sets the row's card position, spacing, check
 * box, title and icon. It also installs a click listener that flips the item's checked flag, tells
 * a NotAllowedAppActivity host through onSelectionChanged and then flips the box. Unlike a
 * switch-gated list, taps always toggle here, and the "edit" payload refreshes only the box.
 */
package appcontrol.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.COUIRecyclerView;
import androidx.recyclerview.widget.RecyclerView;

import app.album.AlbumItem;
import app.util.ScreenUtils;
import app.log.Logger2;
import permission.ui.ItemViewUtils;

import com.coui.appcompat.checkbox.COUICheckBox;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.appcontrolcenter.view.NotAllowedAppActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class NotAllowedAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private WeakReference<Context> contextRef;
    /**
     * Starts empty, so getItemCount is 0 until the first updateItems.
     */
    private List<AlbumItem> items = new ArrayList();
    /**
     * Built in the constructor; on top of 12dp padding and 20dp top and bottom it adds a 16dp top
     * margin.
     */
    private ItemViewUtils.ItemSpacing styleConfig;

    /**
     * Holds the row's three views. Its one-letter overrides return the divider-start dimension
     * from b and h, the title from f, and from e whether the row is not the last.
     */
    private class NotAllowedAppViewHolder extends RecyclerView.ViewHolder implements COUIRecyclerView.c_2 {
        private COUICheckBox checkBox;
        private ImageView icon;
        private TextView title;

        public NotAllowedAppViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.icon_view);
            this.title = (TextView) view.findViewById(R.id.title_text);
            this.checkBox = (COUICheckBox) view.findViewById(R.id.item_check_box);
        }

        @Override
        public int b() {
            return NotAllowedAppAdapter.this.contextRef.get().getResources().getDimensionPixelSize(R.dimen.coui_interaction_item_divider_start);
        }

        @Override
        public boolean e() {
            // With 3 items, only position 2 returns false.
            return NotAllowedAppAdapter.this.getItemCount() - 1 != getBindingAdapterPosition();
        }

        @Override
        public View f() {
            return this.title;
        }

        @Override
        public int h() {
            return NotAllowedAppAdapter.this.contextRef.get().getResources().getDimensionPixelSize(R.dimen.coui_interaction_item_divider_start);
        }

        /**
         * State 2 for checked, 0 otherwise; the click handler reads state 2 back as checked.
         */
        public void setCheckedState(boolean checked) {
            if (this.checkBox == null) {
                return;
            }
            if (checked) {
                this.checkBox.setState(2);
            } else {
                this.checkBox.setState(0);
            }
        }
    }

    public NotAllowedAppAdapter(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.styleConfig = new ItemViewUtils.ItemSpacing();
        this.styleConfig.defaultPadding = ScreenUtils.dpToPx(12.0f);
        this.styleConfig.paddingTop = ScreenUtils.dpToPx(20.0f);
        this.styleConfig.paddingBottom = this.styleConfig.paddingTop;
        this.styleConfig.marginTop = ScreenUtils.dpToPx(16.0f);
    }

    private void bindTextAndIcon(Context context, NotAllowedAppViewHolder notAllowedAppViewHolder, AlbumItem albumItem) {
        if (context == null) {
            return;
        }
        String path = albumItem.getPath();
        if (notAllowedAppViewHolder.title != null) {
            notAllowedAppViewHolder.title.setText(path);
        }
        Drawable icon = albumItem.getIcon();
        if (notAllowedAppViewHolder.icon != null) {
            notAllowedAppViewHolder.icon.setImageDrawable(icon);
        }
    }

    /**
     * Reads the box, stores the inverse on the item, notifies the host, then flips the box, so the
     * host already sees the new flag. For example, a box in state 0 gives checked false, so the
     * item becomes checked and the box goes to 2.
     */
    private void bindClick(final NotAllowedAppViewHolder notAllowedAppViewHolder, final AlbumItem albumItem) {
        notAllowedAppViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = notAllowedAppViewHolder.checkBox != null && notAllowedAppViewHolder.checkBox.getState() == 2;
                albumItem.setChecked(!checked);
                // Skipped when the context is not a NotAllowedAppActivity or has been collected.
                if (NotAllowedAppAdapter.this.contextRef.get() instanceof NotAllowedAppActivity) {
                    ((NotAllowedAppActivity) NotAllowedAppAdapter.this.contextRef.get()).onSelectionChanged();
                }
                notAllowedAppViewHolder.setCheckedState(!checked);
            }
        });
    }

    /**
     * Null is ignored and keeps the current list; otherwise the list becomes a copy of the set, so
     * later changes to the set do not show. No notify call is made here, so the caller has to
     * refresh the RecyclerView.
     */
    public void updateItems(TreeSet<AlbumItem> treeSet) {
        if (treeSet == null) {
            return;
        }
        this.items = new ArrayList(treeSet);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof NotAllowedAppViewHolder)) {
            return;
        }
        // Position must lie within items, since List.get throws for an out-of-range index; a null
        // entry only logs a warning and leaves the row as it was.
        AlbumItem albumItem = this.items.get(position);
        if (albumItem != null) {
            Logger2.debug("NotAllowedAppAdapter", String.format("onBindViewHolder: %d, isChecked: %b", Integer.valueOf(position), Boolean.valueOf(albumItem.isChecked())));
        }
        if (albumItem != null) {
            // Card background and spacing depend on position and count, so they are recomputed on
            // every bind.
            com.coui.appcompat.cardlist.a_2.d(holder.itemView, com.coui.appcompat.cardlist.a_2.a(getItemCount(), position));
            ItemViewUtils.applyItemSpacing(holder.itemView, position, getItemCount(), this.styleConfig);
            NotAllowedAppViewHolder notAllowedAppViewHolder = (NotAllowedAppViewHolder) holder;
            notAllowedAppViewHolder.setCheckedState(albumItem.isChecked());
            bindTextAndIcon(this.contextRef.get(), notAllowedAppViewHolder, albumItem);
            // Replaces the listener from the row's previous item.
            bindClick(notAllowedAppViewHolder, albumItem);
            return;
        }
        Logger2.warning("NotAllowedAppAdapter", String.format("invalid data position %d with size", Integer.valueOf(getItemCount())));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new NotAllowedAppViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_not_allowed_app, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> list) {
        // The base version runs the full two-argument bind first; the "edit" branch then sets the
        // box again from the list.
        super.onBindViewHolder(holder, position, list);
        if (!(holder instanceof NotAllowedAppViewHolder)) {
            return;
        }
        // Only the first payload is examined, and only the "edit" string leads to the refresh.
        if (list != null && !list.isEmpty() && list.get(0) == "edit") {
            Logger2.debug("NotAllowedAppAdapter", String.format("onBindWithPayloads edit, %d", Integer.valueOf(position)));
            ((NotAllowedAppViewHolder) holder).setCheckedState(this.items.get(position) != null && this.items.get(position).isChecked());
        }
    }
}
