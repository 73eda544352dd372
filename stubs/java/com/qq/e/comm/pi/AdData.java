package com.qq.e.comm.pi;

/**
 * Stand-in for Tencent GDT's AdData (the SDK can't be had here): the texts bound to a native express ad.
 */
public class AdData {
    private final String title;
    private final String desc;

    public AdData(String title, String desc) {
        this.title = title;
        this.desc = desc;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }
}
