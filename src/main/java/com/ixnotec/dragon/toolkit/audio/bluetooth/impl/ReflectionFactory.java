package com.ixnotec.dragon.toolkit.audio.bluetooth.impl;

import java.lang.reflect.Field;

/**
 * Looks up platform members that are not part of the public API.
 */
final class ReflectionFactory {
    private ReflectionFactory() {
    }

    /** The public field of the class; throws if either is missing. */
    static Field getField(String className, String fieldName) throws Exception {
        return Class.forName(className).getField(fieldName);
    }
}
