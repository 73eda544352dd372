/*
 * Linearly interpolates between two PointF values for a property animator, moving x and y by the
 * same fraction of their distance.
 */
package zykj.com.translate.utils.imgcut.core.elastic;

import android.animation.TypeEvaluator;
import android.graphics.PointF;

/**
 * <p>ClassName:IMGPointFEvaluator</p>
 * <p>Description:反弹点过渡</p>
 *
 */
public class IMGPointFEvaluator implements TypeEvaluator<PointF> {
    private PointF mPoint;

    public IMGPointFEvaluator() {
    }

    public IMGPointFEvaluator(PointF point) {
        mPoint = point;
    }

    @Override
    public PointF evaluate(float fraction, PointF startValue, PointF endValue) {
        float x = startValue.x + (fraction * (endValue.x - startValue.x));
        float y = startValue.y + (fraction * (endValue.y - startValue.y));
        // When a point was given to the constructor, every frame overwrites and returns that same
        // object. Otherwise each frame allocates a new PointF.
        if (mPoint != null) {
            mPoint.set(x, y);
            return mPoint;
        } else {
            return new PointF(x, y);
        }
    }
}
