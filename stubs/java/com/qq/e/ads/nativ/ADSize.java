package com.qq.e.ads.nativ;

/**
 * Stand-in for Tencent GDT's ADSize (the SDK can't be had here): the requested size of a native express ad.
 */
public class ADSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    final int width;
    final int height;

    public ADSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
