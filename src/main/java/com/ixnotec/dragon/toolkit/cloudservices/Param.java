package com.ixnotec.dragon.toolkit.cloudservices;

/**
 * A named parameter of a {@link Transaction}: data sent at once ({@link DataParam}) or audio streamed while it comes
 * ({@link StreamParam}).
 */
public abstract class Param {
    static final int TYPE_DATA = 0;
    static final int TYPE_AUDIO = 1;

    final int type;
    public final String key;

    Param(int type, String key) {
        this.type = type;
        this.key = key;
    }
}
