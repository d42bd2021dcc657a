// Stand-in for the COUI library's COUISearchBar: an edit text with a functional (cancel) button, in a normal state (0) or an editing state (1), whose height can be squeezed by a percentage; it can serve as a toolbar menu item's collapsible action view (l1).
package com.coui.appcompat.searchview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.appcompat.widget.Toolbar;
import java.util.ArrayList;
import java.util.List;

public class COUISearchBar extends LinearLayout {
    /** Told of state changes: a(old state, new state). */
    public interface h_2 {
        void a(int oldState, int newState);
    }

    private static final int STATE_NORMAL = 0;
    private static final int STATE_EDIT = 1;
    private static final long ANIMATION_DURATION = 150L;

    private final EditText editText;
    private final COUIHintAnimationLayout hintLayout;
    private final Button functionalButton;
    private final List<h_2> listeners = new ArrayList<>();
    private int state = STATE_NORMAL;
    private int animateType;
    private float animateHeightPercent = 1f;
    private MenuItem menuItem;

    public COUISearchBar(Context context) {
        this(context, null);
    }

    public COUISearchBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public COUISearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                j0(STATE_EDIT);
            }
        });
        hintLayout = new COUIHintAnimationLayout(context, editText);
        addView(hintLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        functionalButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        functionalButton.setText(android.R.string.cancel);
        functionalButton.setVisibility(GONE);
        addView(functionalButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public EditText getSearchEditText() {
        return editText;
    }

    public Button getFunctionalButton() {
        return functionalButton;
    }

    public COUIHintAnimationLayout getHintAnimationLayout() {
        return hintLayout;
    }

    /** 0: the cancel button fades in and out; any other value: it shows and hides at once. */
    public void setSearchAnimateType(int type) {
        animateType = type;
    }

    public void g0(h_2 listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Moves to the state (0 normal, 1 editing) and tells the listeners. */
    public void j0(int newState) {
        if (newState == state) {
            return;
        }
        int oldState = state;
        if (newState == STATE_NORMAL) {
            // Cleared before the state changes: a refocus of the edit text (outside touch mode)
            // then finds the bar still editing instead of opening it again.
            editText.clearFocus();
        }
        state = newState;
        InputMethodManager imm = getContext().getSystemService(InputMethodManager.class);
        if (newState == STATE_EDIT) {
            showButton(true);
            editText.requestFocus();
            if (imm != null) {
                imm.showSoftInput(editText, 0);
            }
            if (menuItem != null) {
                menuItem.expandActionView();
            }
        } else {
            showButton(false);
            if (imm != null) {
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
            if (menuItem != null) {
                menuItem.collapseActionView();
            }
        }
        for (h_2 listener : new ArrayList<>(listeners)) {
            listener.a(oldState, newState);
        }
    }

    /** Opens the bar for editing. */
    public void o1() {
        j0(STATE_EDIT);
    }

    /** Closes the bar back to its normal state. */
    public void t0() {
        j0(STATE_NORMAL);
    }

    /** Lays the bar out again after its padding or the configuration changed. */
    public void j1() {
        requestLayout();
    }

    /** Makes this bar the collapsible action view of a toolbar's menu item, placed with the gravity when expanded. */
    public void l1(Toolbar toolbar, int gravity, MenuItem item) {
        menuItem = item;
        setLayoutParams(new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT, gravity));
        if (item.getActionView() != this) {
            item.setActionView(this);
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                j0(STATE_EDIT);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                j0(STATE_NORMAL);
                return true;
            }
        });
    }

    public float getSearchViewAnimateHeightPercent() {
        return animateHeightPercent;
    }

    /** Squeezes the bar to this fraction (0..1) of its height, fading its content with it. */
    public void setSearchViewAnimateHeightPercent(float percent) {
        animateHeightPercent = Math.max(0f, Math.min(1f, percent));
        hintLayout.setAlpha(animateHeightPercent);
        functionalButton.setAlpha(animateHeightPercent);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (animateHeightPercent < 1f) {
            setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * animateHeightPercent));
        }
    }

    private void showButton(boolean show) {
        functionalButton.animate().cancel();
        if (animateType != 0) {
            functionalButton.setVisibility(show ? VISIBLE : GONE);
            return;
        }
        if (show) {
            functionalButton.setAlpha(0f);
            functionalButton.setVisibility(VISIBLE);
            functionalButton.animate().alpha(animateHeightPercent).setDuration(ANIMATION_DURATION).start();
        } else {
            functionalButton.animate().alpha(0f).setDuration(ANIMATION_DURATION)
                    .withEndAction(() -> functionalButton.setVisibility(GONE)).start();
        }
    }
}
