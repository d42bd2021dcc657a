package indexbar;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.coui.appcompat.touchsearchview.COUITouchSearchView;

import java.util.ArrayList;
import java.util.List;

import model.AppEntry;

/**
 * Index bar of an app list: the initials of the listed apps (the pinyin initial for a Chinese
 * label, the letter for a Latin one, "#" for anything else) run down the end edge of the window,
 * from a top offset given in window coordinates. Touching an initial scrolls the list to the first
 * app with it. The bar lives in the window's content frame, next to the list.
 */
public class AppListController implements COUITouchSearchView.TouchSearchActionListener {
    private static final int KEY_HEIGHT_DP = 20;
    private static final int BAR_WIDTH_DP = 24;

    private final Context context;
    private final View anchorView;
    private RecyclerView recyclerView;
    private COUITouchSearchView barView;
    /** Entries in list order, and the initial of each. */
    private final List<AppEntry> entries = new ArrayList<>();
    private final List<String> entryKeys = new ArrayList<>();
    /** Rows of the list above the first entry, used when the adapter cannot place an entry by key. */
    private int headerCount = 0;
    private int topOffset = 0;
    /** False while the list is covered (search); the bar then stays hidden. */
    private boolean listEnabled = true;

    public AppListController(Context context, RecyclerView recyclerView, View anchorView) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.anchorView = anchorView;
    }

    /** Takes the entries (in list order) and the list they are shown in; the bar is not shown. */
    public void setData(List<AppEntry> items, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        setEntries(items);
    }

    /**
     * Takes the entries again, headerCount being the rows above the first entry, and shows the
     * bar at the current top offset, unless the list is disabled or empty.
     */
    public void update(int headerCount, List<AppEntry> items) {
        this.headerCount = headerCount;
        setEntries(items);
        setShown(true);
    }

    /** The top of the bar, in window coordinates. */
    public void setTopOffset(int offset) {
        this.topOffset = offset;
        if (barView != null && barView.getParent() != null) {
            placeBar((ViewGroup) barView.getParent());
        }
    }

    public void setShown(boolean shown) {
        if (!shown || !listEnabled || entries.isEmpty()) {
            if (barView != null) {
                barView.closing();
                barView.setVisibility(View.GONE);
            }
            return;
        }
        ViewGroup content = findContentFrame();
        if (content == null) {
            return;
        }
        if (barView == null) {
            barView = new COUITouchSearchView(context);
            barView.setTouchSearchActionListener(this);
        }
        if (barView.getParent() != content) {
            if (barView.getParent() != null) {
                ((ViewGroup) barView.getParent()).removeView(barView);
            }
            content.addView(barView);
        }
        barView.setSmartShowMode(null, distinctKeys());
        placeBar(content);
        barView.setVisibility(View.VISIBLE);
    }

    public boolean isShowing() {
        return barView != null && barView.getParent() != null && barView.getVisibility() == View.VISIBLE;
    }

    /** Disabling hides the bar; it shows again on the next update. */
    public void setListEnabled(boolean enabled) {
        this.listEnabled = enabled;
        if (!enabled) {
            setShown(false);
        }
    }

    /** Takes the bar out of the window. */
    public void release() {
        if (barView != null && barView.getParent() != null) {
            ((ViewGroup) barView.getParent()).removeView(barView);
        }
        barView = null;
    }

    @Override
    public void onKey(CharSequence key) {
        String wanted = key.toString();
        for (int i = 0; i < entries.size(); i++) {
            if (wanted.equals(entryKeys.get(i))) {
                scrollTo(i);
                return;
            }
        }
    }

    @Override
    public void onLongKey(CharSequence key) {
    }

    @Override
    public void onNameClick(CharSequence key) {
    }

    private void setEntries(List<AppEntry> items) {
        entries.clear();
        entryKeys.clear();
        if (items == null) {
            return;
        }
        for (AppEntry entry : items) {
            entries.add(entry);
            entryKeys.add(initialOf(entry));
        }
    }

    private static String initialOf(AppEntry entry) {
        String label = entry.getLabel();
        if (label == null || label.isEmpty()) {
            return "#";
        }
        char initial = entry.getSectionChar();
        if (initial == '0') {
            initial = label.charAt(0);
        }
        initial = Character.toUpperCase(initial);
        return initial >= 'A' && initial <= 'Z' ? String.valueOf(initial) : "#";
    }

    /** The initials present, A to Z, then "#". */
    private CharSequence[] distinctKeys() {
        List<String> keys = new ArrayList<>();
        for (char c = 'A'; c <= 'Z'; c++) {
            if (entryKeys.contains(String.valueOf(c))) {
                keys.add(String.valueOf(c));
            }
        }
        if (entryKeys.contains("#")) {
            keys.add("#");
        }
        return keys.toArray(new CharSequence[0]);
    }

    private void scrollTo(int entryIndex) {
        if (recyclerView == null) {
            return;
        }
        int position = -1;
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        String packageName = entries.get(entryIndex).getPackageName();
        if (adapter instanceof PreferenceGroup.PreferencePositionCallback && packageName != null) {
            position = ((PreferenceGroup.PreferencePositionCallback) adapter).getPreferenceAdapterPosition(packageName);
        }
        if (position < 0) {
            position = headerCount + entryIndex;
        }
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }

    private ViewGroup findContentFrame() {
        View from = anchorView != null ? anchorView : recyclerView;
        if (from == null) {
            return null;
        }
        View content = from.getRootView().findViewById(android.R.id.content);
        return content instanceof FrameLayout ? (ViewGroup) content : null;
    }

    /**
     * Places the bar at the end edge from the top offset; it is as tall as its keys need, and no
     * taller than the list's bottom allows.
     */
    private void placeBar(ViewGroup content) {
        float density = context.getResources().getDisplayMetrics().density;
        int[] contentLocation = new int[2];
        content.getLocationInWindow(contentLocation);
        int top = Math.max(0, topOffset - contentLocation[1]);
        int bottom = content.getHeight();
        if (recyclerView != null && recyclerView.isAttachedToWindow()) {
            int[] listLocation = new int[2];
            recyclerView.getLocationInWindow(listLocation);
            bottom = Math.min(bottom, listLocation[1] - contentLocation[1] + recyclerView.getHeight());
        }
        int wanted = (int) (distinctKeys().length * KEY_HEIGHT_DP * density);
        int height = bottom > top ? Math.min(wanted, bottom - top) : wanted;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (BAR_WIDTH_DP * density), height,
                Gravity.TOP | Gravity.END);
        params.topMargin = top;
        barView.setLayoutParams(params);
    }
}
