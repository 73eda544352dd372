/*
 * Interpolates the position, scale and rotation of an IMGHoming linearly by the animator's
 * fraction, reusing one result object across frames.
 */
package zykj.com.translate.utils.imgcut.core.homing;

import android.animation.TypeEvaluator;

public class IMGHomingEvaluator implements TypeEvaluator<IMGHoming> {
    private IMGHoming homing;

    public IMGHomingEvaluator() {
    }

    public IMGHomingEvaluator(IMGHoming homing) {
        this.homing = homing;
    }

    @Override
    public IMGHoming evaluate(float fraction, IMGHoming startValue, IMGHoming endValue) {
        float x = startValue.x + fraction * (endValue.x - startValue.x);
        float y = startValue.y + fraction * (endValue.y - startValue.y);
        float scale = startValue.scale + fraction * (endValue.scale - startValue.scale);
        float rotate = startValue.rotate + fraction * (endValue.rotate - startValue.rotate);
        // When no homing was given, the first call stores the new object it creates, so later
        // frames mutate and return that same instance.
        if (homing == null) {
            homing = new IMGHoming(x, y, scale, rotate);
        } else {
            homing.set(x, y, scale, rotate);
        }
        return homing;
    }
}
