/*
 * Backs a RecyclerView of allowed apps whose rows and edit-mode switch both live in a shared
 * WhiteListViewModel. onCreateViewHolder inflates a row with an icon, a title and a check box.
 * onBindViewHolder looks up the item by position in the model, then binds its check state, text,
 * icon and click handlers. While the switch is off, a long press turns it on with that row
 * checked; while it is on, a tap toggles the row. Both report to an AllowedAppActivity host.
 * animateCheckBox slides a row's box in or out, and the "edit" payload refreshes only the box.
 */
package appcontrol.list;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.COUIRecyclerView;
import androidx.recyclerview.widget.RecyclerView;

import app.album.AlbumItem;
import app.util.ScreenUtils;
import app.viewmodel.WhiteListViewModel;
import app.log.Logger2;
import permission.ui.ItemViewUtils;

import com.coui.appcompat.checkbox.COUICheckBox;
import com.oplus.securitypermission.R;
import com.valberen.securitypermission.appcontrolcenter.view.AllowedAppActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public class AllowedAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held weakly so the adapter does not keep the context reachable; get() returns null once the
     * context has been collected.
     */
    private WeakReference<Context> contextRef;
    /**
     * Source of both the rows and the edit-mode switch; getItemCount and every bind read it at
     * call time, so rows follow the model directly.
     */
    private WhiteListViewModel model;
    /**
     * Spacing handed to ItemViewUtils.applyItemSpacing on each bind; the constructor fills in its
     * values.
     */
    private ItemViewUtils.ItemSpacing styleConfig = new ItemViewUtils.ItemSpacing();

    /**
     * Lets the caller of animateCheckBox continue once the animation has ended and the row's final
     * check state and visibility are set.
     */
    public interface AnimationEndCallback {
        void onAnimationFinished();
    }

    /**
     * Holds the row's three views. The one-letter overrides only return values: b and h both
     * return the same divider-start dimension, e reports whether the row is not the last, and f
     * returns the title view.
     */
    public class AllowedAppViewHolder extends RecyclerView.ViewHolder implements COUIRecyclerView.c_2 {
        private COUICheckBox checkBox;
        private ImageView icon;
        private TextView title;

        public AllowedAppViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.icon_view);
            this.title = (TextView) view.findViewById(R.id.title_text);
            this.checkBox = (COUICheckBox) view.findViewById(R.id.item_check_box);
        }

        @Override
        public int b() {
            return AllowedAppAdapter.this.contextRef.get().getResources().getDimensionPixelSize(R.dimen.coui_interaction_item_divider_start);
        }

        @Override
        public boolean e() {
            // True for every row but the last: with 5 items, position 4 gives false and positions
            // 0 to 3 give true.
            return AllowedAppAdapter.this.getItemCount() - 1 != getBindingAdapterPosition();
        }

        @Override
        public View f() {
            return this.title;
        }

        @Override
        public int h() {
            return AllowedAppAdapter.this.contextRef.get().getResources().getDimensionPixelSize(R.dimen.coui_interaction_item_divider_start);
        }

        /**
         * Uses GONE rather than INVISIBLE, so a hidden box takes no space in the row.
         */
        public void setCheckedVisible(boolean visible) {
            if (this.checkBox == null) {
                return;
            }
            if (visible) {
                this.checkBox.setVisibility(View.VISIBLE);
            } else {
                this.checkBox.setVisibility(View.GONE);
            }
        }

        /**
         * Shows state 2 only when the item is checked and edit mode is on, otherwise 0, so outside
         * edit mode a checked item displays unticked; the click handler reads state 2 back as
         * checked.
         */
        public void setCheckedState(boolean checked, boolean enabled) {
            if (this.checkBox == null) {
                return;
            }
            if (checked && enabled) {
                this.checkBox.setState(2);
            } else {
                this.checkBox.setState(0);
            }
        }
    }

    /**
     * The model's switch decides both whether the box shows at all and whether a checked item
     * shows ticked.
     */
    private void bindCheckState(AllowedAppViewHolder allowedAppViewHolder, AlbumItem albumItem) {
        allowedAppViewHolder.setCheckedState(albumItem.isChecked(), this.model.isSwitchOn());
        allowedAppViewHolder.setCheckedVisible(this.model.isSwitchOn());
    }

    private void bindClick(final AllowedAppViewHolder allowedAppViewHolder, final AlbumItem albumItem) {
        // Replaces any listener from an earlier bind of this recycled row, so the closure always
        // refers to the item bound now.
        allowedAppViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps do nothing outside edit mode; edit mode is entered through the long-press
                // handler.
                if (AllowedAppAdapter.this.model.isSwitchOn()) {
                    // The current state is read from the view, not the item, and both are then set
                    // to its inverse: a box in state 2 gives checked true, so the box goes to 0
                    // and the item is unchecked.
                    boolean checked = allowedAppViewHolder.checkBox != null && allowedAppViewHolder.checkBox.getState() == 2;
                    allowedAppViewHolder.setCheckedState(!checked, true);
                    albumItem.setChecked(!checked);
                    // Only an AllowedAppActivity host is told; any other context, or one already
                    // collected, is skipped.
                    if (AllowedAppAdapter.this.contextRef.get() instanceof AllowedAppActivity) {
                        ((AllowedAppActivity) AllowedAppAdapter.this.contextRef.get()).onCheckedItemsChanged();
                    }
                }
            }
        });
    }

    private void bindLongClick(final AllowedAppViewHolder allowedAppViewHolder, final AlbumItem albumItem) {
        allowedAppViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // In edit mode the long press is left unconsumed.
                if (AllowedAppAdapter.this.model.isSwitchOn()) {
                    return false;
                }
                // A long press enters edit mode with this item selected
                albumItem.setChecked(true);
                // Ticks the view at once with enabled forced true, because the model's switch is
                // turned on only on the next line.
                allowedAppViewHolder.setCheckedState(true, true);
                AllowedAppAdapter.this.model.setSwitchValue(true);
                if (AllowedAppAdapter.this.contextRef.get() instanceof AllowedAppActivity) {
                    ((AllowedAppActivity) AllowedAppAdapter.this.contextRef.get()).onCheckedItemsChanged();
                    // The press is consumed whether or not a host was notified.
                    return true;
                }
                return true;
            }
        });
    }

    /**
     * Returns without binding when the context has been collected, so the view keeps whatever text
     * and icon it showed before.
     */
    private void bindTextAndIcon(Context context, AllowedAppViewHolder allowedAppViewHolder, AlbumItem albumItem) {
        if (context == null) {
            return;
        }
        // The item's path string is what the row shows as its title.
        String path = albumItem.getPath();
        if (allowedAppViewHolder.title != null) {
            allowedAppViewHolder.title.setText(path);
        }
        Drawable icon = albumItem.getIcon();
        if (allowedAppViewHolder.icon != null) {
            allowedAppViewHolder.icon.setImageDrawable(icon);
        }
    }

    public AllowedAppAdapter(Context context, WhiteListViewModel whiteListViewModel) {
        // 12dp default padding and 20dp top padding, with the bottom copied from the top so both
        // ends match.
        this.styleConfig.defaultPadding = ScreenUtils.dpToPx(12.0f);
        this.styleConfig.paddingTop = ScreenUtils.dpToPx(20.0f);
        this.styleConfig.paddingBottom = this.styleConfig.paddingTop;
        this.model = whiteListViewModel;
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public int getItemCount() {
        // Counts come from the model rather than a local list, so they change whenever the model
        // does.
        return this.model.getAllowedCount();
    }

    /**
     * Fades and slides one row's box over 300 ms, showing or hiding it. The item's check state is
     * re-read from the model by position at start and end, so position must still index the same
     * item when the animation ends. animationEndCallback is invoked without a null check.
     */
    public void animateCheckBox(final AllowedAppViewHolder allowedAppViewHolder, final boolean show, final int position, final AnimationEndCallback animationEndCallback) {
        // Both placeholders are replaced in each branch below.
        ObjectAnimator alphaAnimator = new ObjectAnimator();
        ObjectAnimator translationAnimator = new ObjectAnimator();
        // The slide offset flips for right-to-left layouts
        int direction = allowedAppViewHolder.itemView.getLayoutDirection() == 0 ? 1 : -1;
        float offset = ScreenUtils.dpToPx(46.0f) * direction;
        if (show) {
            alphaAnimator = ObjectAnimator.ofFloat(allowedAppViewHolder.checkBox, "alpha", 0.0f, 1.0f);
            translationAnimator = ObjectAnimator.ofFloat(allowedAppViewHolder.checkBox, "translationX", offset, 0.0f);
        } else {
            alphaAnimator = ObjectAnimator.ofFloat(allowedAppViewHolder.checkBox, "alpha", 1.0f, 0.0f);
            translationAnimator = ObjectAnimator.ofFloat(allowedAppViewHolder.checkBox, "translationX", 0.0f, offset);
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnimator, translationAnimator);
        animatorSet.setDuration(300L);
        // Cubic Bezier easing with control points (0.1, 0) and (0.3, 1).
        animatorSet.setInterpolator(new PathInterpolator(0.1f, 0.0f, 0.3f, 1.0f));
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // At the end, a show restores the item's own tick with enabled true; a hide passes
                // enabled false, which always gives state 0.
                AlbumItem item = AllowedAppAdapter.this.model.getAllowedAt(position);
                boolean checked = item != null && item.isChecked();
                allowedAppViewHolder.setCheckedState(checked, show);
                if (!show) {
                    // Only the hide path calls setAllowedChecked(false) on the model, after this
                    // row's box has already been cleared.
                    AllowedAppAdapter.this.model.setAllowedChecked(false);
                }
                // Visibility is applied last, so a hidden box becomes GONE only after its fade-out
                // has played.
                allowedAppViewHolder.setCheckedVisible(show);
                animationEndCallback.onAnimationFinished();
            }

            @Override
            public void onAnimationStart(Animator animator) {
                // Made visible before the first frame, which a hide needs too; a box that was GONE
                // would otherwise not show the fade.
                if (allowedAppViewHolder.checkBox != null) {
                    allowedAppViewHolder.checkBox.setVisibility(View.VISIBLE);
                }
                if (!show) {
                    // A hide clears the tick first, so the box fades out empty.
                    allowedAppViewHolder.setCheckedState(false, false);
                    return;
                }
                AlbumItem item = AllowedAppAdapter.this.model.getAllowedAt(position);
                boolean checked = item != null && item.isChecked();
                allowedAppViewHolder.setCheckedState(checked, true);
            }
        });
        animatorSet.start();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof AllowedAppViewHolder)) {
            return;
        }
        // Null when the model has no item at this position; then only a warning is logged and the
        // row keeps its previous contents.
        AlbumItem item = this.model.getAllowedAt(position);
        Logger2.debug("AllowedAppAdapter", String.format("invalid data position %d with size: %d", Integer.valueOf(position), Integer.valueOf(getItemCount())));
        if (item != null) {
            // Card background and spacing depend on position and item count, so they are
            // recomputed on every bind.
            com.coui.appcompat.cardlist.a_2.d(holder.itemView, com.coui.appcompat.cardlist.a_2.a(getItemCount(), position));
            ItemViewUtils.applyItemSpacing(holder.itemView, position, getItemCount(), this.styleConfig);
            AllowedAppViewHolder allowedAppViewHolder = (AllowedAppViewHolder) holder;
            bindCheckState(allowedAppViewHolder, item);
            bindTextAndIcon(this.contextRef.get(), allowedAppViewHolder, item);
            // Listeners are set on every bind, replacing those captured for the row's previous
            // item.
            bindLongClick(allowedAppViewHolder, item);
            bindClick(allowedAppViewHolder, item);
            return;
        }
        Logger2.warning("AllowedAppAdapter", String.format("invalid data position $position with size: %d", Integer.valueOf(getItemCount())));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new AllowedAppViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_allowed_app, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> list) {
        // The base version forwards to the two-argument onBindViewHolder, so a full bind always
        // runs first and the "edit" branch applies the check state again on top.
        super.onBindViewHolder(holder, position, list);
        if (!(holder instanceof AllowedAppViewHolder)) {
            return;
        }
        // Only the first payload is examined, and only the "edit" string triggers the refresh;
        // text, icon and listeners stay as the full bind left them.
        if (list != null && !list.isEmpty() && list.get(0) == "edit") {
            Logger2.debug("AllowedAppAdapter", String.format("onBindWithPayloads edit, %d", Integer.valueOf(position)));
            AlbumItem item = this.model.getAllowedAt(position);
            boolean checked = item != null && item.isChecked();
            AllowedAppViewHolder allowedAppViewHolder = (AllowedAppViewHolder) holder;
            allowedAppViewHolder.setCheckedState(checked, this.model.isSwitchOn());
            allowedAppViewHolder.setCheckedVisible(this.model.isSwitchOn());
        }
    }
}
