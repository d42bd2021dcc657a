// Stand-in for the COUI library's COUITouchSearchView: a vertical index bar of keys ("*", A-Z, "#"); touching a key reports it to the TouchSearchActionListener (onKey, and onLongKey when held).
package com.coui.appcompat.touchsearchview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class COUITouchSearchView extends View {
    public interface TouchSearchActionListener {
        void onKey(CharSequence key);

        void onLongKey(CharSequence key);

        void onNameClick(CharSequence key);
    }

    private static final CharSequence[] DEFAULT_KEYS = {"*", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int textColor;
    private final int highlightColor;
    private CharSequence[] keys = DEFAULT_KEYS;
    private TouchSearchActionListener listener;
    private int pressedIndex = -1;
    private final Runnable longPress = () -> {
        if (listener != null && pressedIndex >= 0) {
            listener.onLongKey(keys[pressedIndex]);
        }
    };

    public COUITouchSearchView(Context context) {
        this(context, null);
    }

    public COUITouchSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public COUITouchSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary, android.R.attr.colorAccent});
        textColor = a.getColor(0, 0xFF757575);
        highlightColor = a.getColor(1, 0xFF1E88E5);
        a.recycle();
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTouchSearchActionListener(TouchSearchActionListener listener) {
        this.listener = listener;
    }

    /** Shows only the visible keys (a subset of the index keys) on the bar. */
    public void setSmartShowMode(CharSequence[] indexKeys, CharSequence[] visibleKeys) {
        keys = visibleKeys != null && visibleKeys.length > 0 ? visibleKeys : indexKeys != null ? indexKeys : DEFAULT_KEYS;
        invalidate();
    }

    /** Ends a touch in progress: no key stays pressed and no long press follows. */
    public void closing() {
        removeCallbacks(longPress);
        pressedIndex = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) keys.length;
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        for (int i = 0; i < keys.length; i++) {
            paint.setColor(i == pressedIndex ? highlightColor : textColor);
            float y = getPaddingTop() + cell * i + cell / 2 - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(keys[i].toString(), x, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int index = keyAt(event.getY());
                if (index != pressedIndex) {
                    pressedIndex = index;
                    removeCallbacks(longPress);
                    postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                    if (listener != null) {
                        listener.onKey(keys[index]);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                closing();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int keyAt(float y) {
        float cell = (getHeight() - getPaddingTop() - getPaddingBottom()) / (float) keys.length;
        int index = (int) ((y - getPaddingTop()) / cell);
        return Math.max(0, Math.min(keys.length - 1, index));
    }
}
