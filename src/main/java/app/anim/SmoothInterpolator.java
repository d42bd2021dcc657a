package app.anim;

import android.view.animation.BaseInterpolator;
import android.view.animation.PathInterpolator;

/**
 * Ease-in-out curve used by the search mask fades: a slow start and a slow end, so the mask
 * neither pops in nor cuts off.
 */
public class SmoothInterpolator extends BaseInterpolator {
    private final PathInterpolator curve = new PathInterpolator(0.33f, 0.0f, 0.67f, 1.0f);

    @Override
    public float getInterpolation(float input) {
        return curve.getInterpolation(input);
    }
}
