// Stand-in for the COUI library's COUIRecyclerView (placed in androidx.recyclerview.widget): a RecyclerView with a fling ratio, a switch for second-finger touches, taps that reach rows while it settles, and dividers under rows (c_2 holders and COUIPreference rows).
package androidx.recyclerview.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import com.coui.appcompat.preference.COUIPreference;

public class COUIRecyclerView extends RecyclerView {
    /** A view holder that asks for a divider under its row (b = start inset, e = draw, f = start-align view, h = end inset). */
    public interface c_2 {
        int b();

        boolean e();

        View f();

        int h();
    }

    private float flingRatio = 1f;
    private boolean pointerDownEnabled = true;
    private boolean dispatchEventWhileScrolling;

    public COUIRecyclerView(Context context) {
        this(context, null);
    }

    public COUIRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.recyclerview.R.attr.recyclerViewStyle);
    }

    public COUIRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addItemDecoration(new DividerDecoration(context));
    }

    public void setFlingRatio(float ratio) {
        flingRatio = ratio;
    }

    public void setEnablePointerDownAction(boolean enabled) {
        pointerDownEnabled = enabled;
    }

    public void setDispatchEventWhileScrolling(boolean dispatch) {
        dispatchEventWhileScrolling = dispatch;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        return super.fling(Math.round(velocityX * flingRatio), Math.round(velocityY * flingRatio));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!pointerDownEnabled && ev.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (dispatchEventWhileScrolling && e.getActionMasked() == MotionEvent.ACTION_DOWN && getScrollState() == SCROLL_STATE_SETTLING) {
            stopScroll();
        }
        return super.onInterceptTouchEvent(e);
    }

    private static class DividerDecoration extends ItemDecoration {
        private final Drawable divider;
        private final Rect rect = new Rect();

        DividerDecoration(Context context) {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
            divider = a.getDrawable(0);
            a.recycle();
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, State state) {
            if (divider == null) {
                return;
            }
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                ViewHolder holder = parent.getChildViewHolder(child);
                int start = child.getLeft() + child.getPaddingStart();
                int end = child.getRight() - child.getPaddingEnd();
                View alignStart;
                View alignEnd = null;
                if (holder instanceof c_2) {
                    c_2 row = (c_2) holder;
                    if (!row.e()) {
                        continue;
                    }
                    start = child.getLeft() + row.b();
                    end = child.getRight() - row.h();
                    alignStart = row.f();
                } else {
                    COUIPreference pref = dividedPreference(parent, holder.getBindingAdapterPosition());
                    if (pref == null) {
                        continue;
                    }
                    alignStart = pref.f();
                    alignEnd = pref.h();
                }
                if (alignStart != null && alignStart.isShown()) {
                    start = boundsIn(parent, alignStart).left;
                }
                if (alignEnd != null && alignEnd.isShown()) {
                    end = boundsIn(parent, alignEnd).right;
                }
                int bottom = child.getBottom() + Math.round(child.getTranslationY());
                divider.setBounds(start, bottom - divider.getIntrinsicHeight(), end, bottom);
                divider.draw(c);
            }
        }

        private Rect boundsIn(RecyclerView parent, View view) {
            view.getDrawingRect(rect);
            parent.offsetDescendantRectToMyCoords(view, rect);
            return rect;
        }

        /** The COUIPreference at this position when the next row belongs to the same group, else null. */
        private static COUIPreference dividedPreference(RecyclerView parent, int position) {
            if (!(parent.getAdapter() instanceof PreferenceGroupAdapter) || position == NO_POSITION) {
                return null;
            }
            PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) parent.getAdapter();
            if (position + 1 >= adapter.getItemCount()) {
                return null;
            }
            Preference pref = adapter.getItem(position);
            Preference next = adapter.getItem(position + 1);
            return pref instanceof COUIPreference && next.getParent() == pref.getParent() ? (COUIPreference) pref : null;
        }
    }
}
