/*
 * Scrolls a preference screen to the preferences a search result names, and passes their item
 * views to a listener that highlights them. scrollToAndHighlightPreference splits the key list and
 * keeps only keys that resolve to highlightable preferences. It then scrolls toward the first one
 * and installs a scroll listener. That listener hands each bound item view to the static
 * HighlightListener once the first preference's view holder exists. Each scroll is posted 600 ms
 * later on the list view. With an adapter, scrollToPositionWithRange places the target about
 * mid-screen rather than at an edge. setHighlightListener must be called before a highlight fires,
 * because the listener is called directly.
 */
package app.util;

import android.annotation.NonNull;
import android.annotation.SuppressLint;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.COUIRecyclerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.coui.appcompat.preference.g_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.IntConsumer;

import highlight.HighlightablePreference;
import app.log.Logger2;

public class SettingsSearchUtils {
    /**
     * One listener for the whole process, replaced by each setHighlightListener call.
     */
    private static HighlightListener highlightListener;
    /**
     * Keys in this list are still scrolled to when their preference is not highlightable; other
     * keys without a highlightable preference are only logged.
     */
    public static final List<String> highlightKeys = Collections.unmodifiableList(Arrays.asList("android.permission-group.PHONE", "android.permission-group.CALL_LOG", "android.permission-group.CONTACTS", "android.permission-group.SMS", "android.permission-group.CALENDAR", "oplus.permission.PIN_SHORTCUT", "permission_others"));

    static HighlightListener getHighlightListener() {
        return highlightListener;
    }

    private static void highlightPreference(g_2 fragment, String key) {
        fragment.scrollToPreference(key);
    }

    /**
     * With an adapter, the target position goes through scrollToPositionWithRange without smooth
     * scrolling. Without one, it falls back to scrolling by key.
     */
    private static void highlightAfterScroll(COUIRecyclerView recyclerView, g_2 fragment, HighlightablePreference highLightPreference, Preference preference) {
        PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            int position = adapter.getPreferenceAdapterPosition(preference);
            scrollToPositionWithRange(recyclerView, position, false, adapter.getItemCount());
        } else {
            Logger2.debug("OplusSettingsSearchUtils", "Can not get preference group adapter.");
            highlightPreference(fragment, highLightPreference.getKey());
        }

    }

    private static void smoothScrollToKeyPosition(COUIRecyclerView recyclerView, int position) {
        recyclerView.smoothScrollToPosition(position);
    }

    private static void smoothScrollToHighlightPosition(COUIRecyclerView recyclerView, int position) {
        recyclerView.smoothScrollToPosition(position);
    }

    @SuppressLint("NewApi")
    public static void scrollToAndHighlightPreference(g_2 fragment, PreferenceGroupAdapter adapter, String targetGroupKey) {
        final ArrayList<HighlightablePreference> highlightPreferences = new ArrayList<>();
        // Empty strings at the end of a split are dropped, so ";;" gives no keys and takes the
        // failure branch, while "a;b" gives two keys.
        List<String> mHighlightKeys = new ArrayList<>(Arrays.asList(targetGroupKey.split(";")));
        if (mHighlightKeys.isEmpty()) {
            Logger2.logFailure("scrollToAndHighlightPreference failed. Highlight key is empty.");
        } else {
            Iterator<String> iterator = mHighlightKeys.iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                Preference preference = fragment.findPreference(key);
                if (preference == null) {
                    Logger2.debug("OplusSettingsSearchUtils", "PreferenceFragment has no item = " + key);
                    // Removing through the iterator keeps mHighlightKeys in step with
                    // highlightPreferences, so index 0 of each refers to the same preference.
                    iterator.remove();
                } else if (!(preference instanceof HighlightablePreference)) {
                    Logger2.debug("OplusSettingsSearchUtils", "Preference = " + preference + " is not instanceof IBaseHighLightPreference");
                    iterator.remove();
                } else {
                    highlightPreferences.add((HighlightablePreference) preference);
                }
            }

            if (!mHighlightKeys.isEmpty() && !highlightPreferences.isEmpty()) {
                if (adapter == null) {
                    Logger2.logMessage("adapter was null, so scroll to the preference");
                    // Only the first key is scrolled to. Other preferences get highlighted only if
                    // their view holders are already bound when the listener fires.
                    scrollToPreference(fragment, mHighlightKeys.get(0));
                } else {
                    scrollToPreferenceWithAdapter(fragment, adapter, mHighlightKeys.get(0));
                }

                ((COUIRecyclerView) fragment.getListView()).setOnScrollChangeListener(new View.OnScrollChangeListener() {
                    private boolean firstScroll = true;

                    @Override
                    public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                        if (!firstScroll) {
                            return;
                        }

                        // Scroll events that arrive before the first preference is bound are
                        // ignored, so the listener waits until the target scroll has laid it out.
                        if (highlightPreferences.get(0).getViewHolder() == null) {
                            Logger2.debug("OplusSettingsSearchUtils", "Scroll to first preference not finish yeah. Waiting...");
                            return;
                        }

                        for (HighlightablePreference preference : highlightPreferences) {
                            RecyclerView.ViewHolder viewHolder = preference.getViewHolder();
                            if (viewHolder != null) {
                                View itemView = viewHolder.itemView;
                                SettingsSearchUtils.getHighlightListener().onItemHighlighted(itemView);
                                // firstScroll is cleared only if at least one view holder was
                                // reported, so each call highlights at most once.
                                this.firstScroll = false;
                            }
                        }
                    }
                });
            } else {
                Logger2.debug("OplusSettingsSearchUtils", "After process. keys is empty or highlight preference is empty.");
            }
        }
    }

    /**
     * Scrolls so that the target ends up about mid-screen. Example: with items 3 to 10 visible,
     * middleIndex is 4. For position 15 with 30 items, the target lies below the visible range, so
     * the list scrolls to max = min(19, 29) = 19, which leaves 15 about four rows above the edge.
     * For position 1, it scrolls to min = max(-3, 0) = 0.
     */
    private static void scrollToPositionWithRange(RecyclerView recyclerView, int position, boolean smooth, final int itemCount) {
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            Logger2.debug("OplusSettingsSearchUtils", "RecyclerView layoutManager is not instance of LinearLayoutManager");
            // Without a LinearLayoutManager there is no visible range to read, so the method
            // scrolls straight to the position.
            recyclerView.scrollToPosition(position);
        } else {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
            int first = linearLayoutManager.findFirstVisibleItemPosition();
            int last = linearLayoutManager.findLastVisibleItemPosition();
            // Half the visible item count, but at least 2. With one or two items visible, the
            // offset is still 2.
            int middleIndex = Math.max((last - first + 1) / 2, 2);
            int min = Math.max(position - middleIndex, 0);
            int max = Math.min(position + middleIndex, itemCount - 1);
            IntConsumer method;
            if (smooth) {
                method = pos -> recyclerView.smoothScrollToPosition(pos);
            } else {
                method = pos -> recyclerView.scrollToPosition(pos);
            }

            Logger2.debug("OplusSettingsSearchUtils", "position = " + position + "; itemCount = " + itemCount + "; posMin = " + min + "; posMax = " + max + "; first = " + first + "; last = " + last + "; middleIndex = " + middleIndex);
            // Both positions are -1 when nothing is laid out yet. Scrolling to min then approaches
            // the target from above.
            if (first == -1 && last == -1) {
                Logger2.debug("OplusSettingsSearchUtils", "NO_POSITION");
                method.accept(min);
            } else if (first > position) {
                Logger2.debug("OplusSettingsSearchUtils", "first > position");
                method.accept(min);
            } else if (last < position) {
                Logger2.debug("OplusSettingsSearchUtils", "last < position");
                method.accept(max);
            } else {
                Logger2.debug("OplusSettingsSearchUtils", "scrollToPositionWithRange: visible position in range adjust to middle");
                // The target is already visible, so scrolling to middleIndex rows past it moves
                // the target toward the middle. This position is not clamped to itemCount.
                method.accept(position + middleIndex);
            }
        }
    }

    @SuppressLint("NewApi")
    public static void scrollToPreference(g_2 fragment, String key) {
        Preference preferenceItem = fragment.findPreference(key);

        if (preferenceItem == null) {
            Logger2.logFailure("scrollToPreference failed. PreferenceFragment has no item=" + key);
        } else {
            if (!(preferenceItem instanceof HighlightablePreference)) {
                Logger2.logFailure("scrollToPreference failed. preferenceItem=" + key + " not instanceof HighLightPreference");
                if (highlightKeys.contains(key)) {
                    ((COUIRecyclerView) fragment.getListView()).postDelayed(() -> highlightPreference(fragment, key), 600L);
                }

            } else {
                HighlightablePreference highlightPreference = (HighlightablePreference) preferenceItem;
                COUIRecyclerView recyclerView = (COUIRecyclerView) fragment.getListView();
                recyclerView.postDelayed(() -> highlightAfterScroll(recyclerView, fragment, highlightPreference, preferenceItem), 600L);
            }
        }
    }

    public static void setHighlightListener(HighlightListener listener) {
        highlightListener = listener;
    }

    /**
     * Both branches smooth-scroll to the key's adapter position after 600 ms. A non-highlightable
     * preference qualifies only if its key is in highlightKeys. A position of -1, meaning the key
     * is not in the adapter, skips the scroll.
     */
    private static void scrollToPreferenceWithAdapter(g_2 fragment, @NonNull PreferenceGroupAdapter adapter, String key) {
        Preference preferenceItem = fragment.findPreference(key);

        if (preferenceItem == null) {
            Logger2.logFailure("scrollToPreference failed. PreferenceFragment has no item=" + key);
        } else {
            if (!(preferenceItem instanceof HighlightablePreference)) {
                Logger2.logFailure("scrollToPreference failed. preferenceItem=" + key + " not instanceof HighLightPreference");
                if (highlightKeys.contains(key)) {
                    COUIRecyclerView recyclerView = (COUIRecyclerView) fragment.getListView();
                    int position = adapter.getPreferenceAdapterPosition(key);
                    if (position != -1) {
                        recyclerView.postDelayed(() -> smoothScrollToKeyPosition(recyclerView, position), 600L);
                    }
                }
            } else {
                COUIRecyclerView recyclerView = (COUIRecyclerView) fragment.getListView();
                int position = adapter.getPreferenceAdapterPosition(key);
                if (position != -1) {
                    recyclerView.postDelayed(() -> smoothScrollToHighlightPosition(recyclerView, position), 600L);
                }
            }
        }
    }

    public interface HighlightListener {
        void onItemHighlighted(View itemView);
    }
}
