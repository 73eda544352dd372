/*
 * Linearly interpolates each edge of a RectF between the start and end values for a property
 * animator. At fraction 0.5, an edge going from 0 to 100 sits at 50.
 */
package zykj.com.translate.utils.imgcut.core.elastic;

import android.animation.TypeEvaluator;
import android.graphics.RectF;

/**
 * <p>ClassName:IMGRectFEvaluator</p>
 * <p>Description:反弹矩形过渡</p>
 */
public class IMGRectFEvaluator implements TypeEvaluator<RectF> {
    private RectF mRect;

    public IMGRectFEvaluator() {
    }

    public IMGRectFEvaluator(RectF rect) {
        mRect = rect;
    }

    @Override
    public RectF evaluate(float fraction, RectF startValue, RectF endValue) {
        float left = startValue.left + (fraction * (endValue.left - startValue.left));
        float top = startValue.top + (fraction * (endValue.top - startValue.top));
        float right = startValue.right + (fraction * (endValue.right - startValue.right));
        float bottom = startValue.bottom + (fraction * (endValue.bottom - startValue.bottom));
        // Without a constructor rectangle, each call returns a fresh RectF. With one, that shared
        // object is overwritten and returned on every frame.
        if (mRect == null) {
            return new RectF(left, top, right, bottom);
        } else {
            mRect.set(left, top, right, bottom);
            return mRect;
        }
    }
}
