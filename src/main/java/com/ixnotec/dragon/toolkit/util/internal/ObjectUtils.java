package com.ixnotec.dragon.toolkit.util.internal;

public final class ObjectUtils {
    private ObjectUtils() {
    }

    /** Equality that allows nulls: two nulls are equal. */
    public static boolean compareObjects(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
