// Stand-in for the COUI library's COUIRotateView: an arrow image that turns half a turn between collapsed and expanded.
package com.coui.appcompat.rotateview;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatImageView;

public class COUIRotateView extends AppCompatImageView {
    private static final long DURATION = 300L;

    private boolean expanded;

    public COUIRotateView(Context context) {
        super(context);
    }

    public COUIRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public COUIRotateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the state without animation. */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        animate().cancel();
        setRotation(expanded ? 180f : 0f);
    }

    /** Whether the arrow is expanded. */
    public boolean d() {
        return expanded;
    }

    /** Turns the arrow to the other state, animated. */
    public void e() {
        expanded = !expanded;
        animate().rotation(expanded ? 180f : 0f).setDuration(DURATION).start();
    }

    /** Turns the arrow to the other state, animated (same as e()). */
    public void h() {
        e();
    }
}
