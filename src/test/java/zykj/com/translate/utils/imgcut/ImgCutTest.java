/*
 * Checks IMGStickerContainer's layout of its children and the interpolation of the point,
 * rectangle and homing evaluators. The tests run under Robolectric so real Views can be measured
 * and laid out. Each expected number follows from the start value plus the fraction times the
 * difference.
 */
package zykj.com.translate.utils.imgcut;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zykj.com.translate.utils.imgcut.core.elastic.IMGPointFEvaluator;
import zykj.com.translate.utils.imgcut.core.elastic.IMGRectFEvaluator;
import zykj.com.translate.utils.imgcut.core.homing.IMGHoming;
import zykj.com.translate.utils.imgcut.core.homing.IMGHomingEvaluator;
import zykj.com.translate.utils.imgcut.view.IMGStickerContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/** The image utilities. */
@RunWith(RobolectricTestRunner.class)
public class ImgCutTest {

    /**
     * Returns a view already measured at exactly width by height, so a container that lays it out
     * uses those measured sizes.
     */
    private static View measured(int width, int height) {
        View child = new View(RuntimeEnvironment.getApplication());
        child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return child;
    }

    @Test
    public void stickerContainerCentresItsOnlyChildAndIgnoresTwo() {
        IMGStickerContainer container = new IMGStickerContainer(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        // A 90 by 51 child in a 300 by 200 container comes out at left (300 - 90) / 2 = 105 and
        // top (200 - 51) / 2 = 74.5, laid out as 75 with bottom 75 + 51 = 126. These are relative
        // to the container, so its own offset of 40, 100 does not show.
        container.addView(child, new ViewGroup.LayoutParams(90, 51));
        container.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        container.layout(40, 100, 340, 300);
        assertEquals(105, child.getLeft());
        assertEquals(75, child.getTop());
        assertEquals(126, child.getBottom());

        // With a second child the layout pass places neither child: the first keeps its old left
        // of 105 and the second keeps a right edge of 0.
        View second = measured(10, 10);
        container.addView(second);
        container.layout(0, 0, 200, 200);
        assertEquals(105, child.getLeft());
        assertEquals(0, second.getRight());
    }

    @Test
    public void evaluatorsInterpolateAndReuseTheirInstance() {
        // At 0.25, x goes 0 + 0.25 * 100 = 25 and y goes 10 + 0.25 * (50 - 10) = 20.
        PointF point = new IMGPointFEvaluator().evaluate(0.25f, new PointF(0, 10), new PointF(100, 50));
        assertEquals(25f, point.x, 0f);
        assertEquals(20f, point.y, 0f);
        PointF kept = new PointF();
        // An evaluator built with a PointF writes into that PointF and returns it instead of a new
        // one.
        assertSame(kept, new IMGPointFEvaluator(kept).evaluate(1f, new PointF(), new PointF(3, 4)));

        // At 0.5, each edge moves halfway: left 0 to 40 gives 20, top 0 to 20 gives 10, right 10
        // to 110 gives 60, bottom 10 to 30 gives 20.
        RectF rect = new IMGRectFEvaluator().evaluate(0.5f, new RectF(0, 0, 10, 10), new RectF(40, 20, 110, 30));
        assertEquals(new RectF(20, 10, 60, 20), rect);
        RectF target = new RectF();
        // At fraction 0 the target receives the start rectangle's values.
        assertSame(target, new IMGRectFEvaluator(target).evaluate(0f, new RectF(1, 2, 3, 4), new RectF()));
        assertEquals(new RectF(1, 2, 3, 4), target);

        IMGHomingEvaluator homing = new IMGHomingEvaluator();
        // Going by the asserts, the arguments are x, y, scale and rotate; halfway gives 50, 20, 2
        // and 45.
        IMGHoming start = new IMGHoming(0, 10, 1, 0);
        IMGHoming end = new IMGHoming(100, 30, 3, 90);
        IMGHoming first = homing.evaluate(0.5f, start, end);
        assertNotSame(start, first);
        assertEquals(50f, first.x, 0f);
        assertEquals(20f, first.y, 0f);
        assertEquals(2f, first.scale, 0f);
        assertEquals(45f, first.rotate, 0f);
        // The homing evaluator reuses the object it first returned, so first now holds the
        // fraction 1 values too, not the halfway ones.
        IMGHoming second = homing.evaluate(1f, start, end);
        assertSame(first, second);
        assertEquals(3f, second.scale, 0f);
        assertEquals(90f, second.rotate, 0f);
    }
}
