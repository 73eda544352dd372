package zykj.com.translate.utils.imgcut.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * <p>ClassName:IMGStickerContainer</p>
 * <p>
 * 用于容纳贴纸或滤镜封面
 * </p>
 */
public class IMGStickerContainer extends ViewGroup {

    public IMGStickerContainer(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Centers the single child and ignores the layout entirely when there are zero or several
     * children.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() != 1) {
            return;
        }
        View child = getChildAt(0);

        if (child == null) {
            return;
        }

        // Precedence makes "r - l >> 1" mean (r - l) >> 1, the middle in the container's own
        // coordinates, which the child is laid out in. With a width of 100 and child width 41, left
        // is 50-20=30.
        int left = (r - l >> 1) - (child.getMeasuredWidth() >> 1);
        int top = (b - t >> 1) - (child.getMeasuredHeight() >> 1);
        // The +1 restores the pixel lost when halving an odd size: 50+20+1=71, giving width 41. An
        // even size ends up one pixel larger.
        int right = (r - l >> 1) + (child.getMeasuredWidth() >> 1) + 1;
        int bottom = (b - t >> 1) + (child.getMeasuredHeight() >> 1) + 1;
        child.layout(left, top, right, bottom);
    }
}
