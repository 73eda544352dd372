/*
 * Joins values into one string.
 */
package com.ixnotec.dragon.toolkit.util.internal;

import java.util.List;

public final class StringUtils {
    private StringUtils() {
    }

    /** The elements' toString() joined by the separator. */
    public static String joinStrings(List<?> items, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            // The separator goes in only once some text has been written, so leading empty items
            // add none: ["", "a"] joined with "," gives "a".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
