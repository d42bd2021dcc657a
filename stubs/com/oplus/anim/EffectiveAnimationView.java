// Stand-in for the vendor animation library's com.oplus.anim.EffectiveAnimationView (JSON animations); here an ImageView that holds the animation but renders none.
package com.oplus.anim;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class EffectiveAnimationView extends ImageView {
    private int animationResId;
    private boolean playing;

    public EffectiveAnimationView(Context context) {
        super(context);
    }

    public EffectiveAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EffectiveAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAnimation(int rawResId) {
        animationResId = rawResId;
    }

    /** Plays the animation from its start. */
    public void u() {
        playing = true;
    }

    /** Plays the animation. */
    public void v() {
        playing = true;
    }
}
