package com.ixnotec.dragon.toolkit.oem.api.internal;

/**
 * Argument and state checks. A failed argument check throws IllegalArgumentException, a failed state check
 * IllegalStateException.
 */
public final class Checker {
    private Checker() {
    }

    public static void checkArgForNull(String name, Object arg) {
        if (arg == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    /**
     * Throws only when every argument is null: each one alone may be null.
     */
    public static void checkArgsForNull(String names, Object... args) {
        if (args != null) {
            for (Object arg : args) {
                if (arg != null) {
                    return;
                }
            }
        }
        throw new IllegalArgumentException(names + " must not all be null");
    }

    public static void checkArgForCondition(String name, String condition, boolean satisfied) {
        if (!satisfied) {
            throw new IllegalArgumentException(name + " must be " + condition);
        }
    }

    public static void checkStringArgForNullOrEmpty(String name, String arg) {
        if (arg == null || arg.length() == 0) {
            throw new IllegalArgumentException(name + " must not be null or empty");
        }
    }

    /** A null string passes; only an empty one fails. */
    public static void checkStringArgForEmpty(String name, String arg) {
        if (arg != null && arg.length() == 0) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
    }

    /** Throws only when every string is null or empty. */
    public static void checkStringArgsForAllNullOrEmpty(String names, String... args) {
        if (args != null) {
            for (String arg : args) {
                if (arg != null && arg.length() > 0) {
                    return;
                }
            }
        }
        throw new IllegalArgumentException(names + " must not all be null or empty");
    }

    public static void checkState(Object origin, boolean valid) {
        checkState(origin, valid, "invalid state");
    }

    public static void checkState(Object origin, boolean valid, String message) {
        if (!valid) {
            String who = origin == null ? "null" : (origin instanceof Class ? ((Class<?>) origin).getSimpleName()
                    : origin.getClass().getSimpleName());
            throw new IllegalStateException(who + ": " + message);
        }
    }
}
