package animation;

import android.view.animation.PathInterpolator;

/**
 * The standard "ease" timing curve, cubic Bezier (0.25, 0.1) (0.25, 1): a quick start that
 * slows gently to the end.
 */
public class EaseInterpolator extends PathInterpolator {

    public EaseInterpolator() {
        super(0.25f, 0.1f, 0.25f, 1.0f);
    }
}
