package interpolator;

import android.view.animation.Interpolator;

/**
 * Interpolates between keyframes provided as an array, spacing them out uniformly
 * across the interpolation period
 */
public abstract class LookupInterpolator implements Interpolator {

    public final float[] values;
    public final float step;

    public LookupInterpolator(final float[] values) {
        this.values = values;
        // Needs at least two values. With 5 values, step is 0.25 and keyframe i sits at input i *
        // 0.25.
        this.step = 1f / (values.length - 1);
    }

    @Override
    public float getInterpolation(final float input) {
        if (input >= 1f) {
            return 1f;
        }
        if (input <= 0f) {
            return 0f;
        }
        // The clamp keeps i + 1 in range. With 5 values and input 0.6, i is 2 and slope is 0.4.
        final int i = Math.min((int) (input * (values.length - 1)), values.length - 2);
        // map to the segment
        final float slope = (input - i * step) / step;
        return values[i] + slope * (values[i + 1] - values[i]);
    }
}
