// Stand-in for the COUI library's COUIViewPager2: pages in a horizontal RecyclerView (field n, child 0) that snaps page by page.
package com.coui.appcompat.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;

public class COUIViewPager2 extends FrameLayout {
    private RecyclerView n;
    private LinearLayoutManager layoutManager;
    private final PagerSnapHelper snapHelper = new PagerSnapHelper();
    private boolean userInputEnabled = true;
    private final List<OnPageChangeCallback> callbacks = new ArrayList<>();
    private int selectedItem = 0;

    /** Told when another page becomes the current one. */
    public abstract static class OnPageChangeCallback {
        public void onPageSelected(int position) {
        }
    }

    public COUIViewPager2(Context context) {
        this(context, null);
    }

    public COUIViewPager2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public COUIViewPager2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        n = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return userInputEnabled && super.canScrollHorizontally();
            }
        };
        n.setLayoutManager(layoutManager);
        snapHelper.attachToRecyclerView(n);
        addView(n, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        n.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    dispatchSelected(getCurrentItem());
                }
            }
        });
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        n.setAdapter(adapter);
    }

    /** Scrolls smoothly to the page; the callbacks hear of it once the page has settled. */
    public void setCurrentItem(int item) {
        n.smoothScrollToPosition(item);
    }

    public void registerOnPageChangeCallback(OnPageChangeCallback callback) {
        callbacks.add(callback);
    }

    private void dispatchSelected(int item) {
        if (item == selectedItem) {
            return;
        }
        selectedItem = item;
        for (OnPageChangeCallback callback : new ArrayList<>(callbacks)) {
            callback.onPageSelected(item);
        }
    }

    public int getCurrentItem() {
        View page = snapHelper.findSnapView(layoutManager);
        return page != null ? layoutManager.getPosition(page) : 0;
    }

    public void setUserInputEnabled(boolean enabled) {
        userInputEnabled = enabled;
    }
}
