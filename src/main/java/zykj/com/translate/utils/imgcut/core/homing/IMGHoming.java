/*
 * Mutable holder for an image's position, scale and rotation. set lets one object be refilled
 * instead of allocating a new one.
 */
package zykj.com.translate.utils.imgcut.core.homing;

/**
 * <p>ClassName:IMGHoming</p>
 * <p>Description:归位状态：图片的位置、缩放和旋转角度</p>
 */
public class IMGHoming {
    public float x, y;

    public float scale;

    public float rotate;

    public IMGHoming(float x, float y, float scale, float rotate) {
        set(x, y, scale, rotate);
    }

    public void set(float x, float y, float scale, float rotate) {
        this.x = x;
        this.y = y;
        this.scale = scale;
        this.rotate = rotate;
    }
}
