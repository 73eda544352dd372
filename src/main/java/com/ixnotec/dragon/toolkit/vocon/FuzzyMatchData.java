package com.ixnotec.dragon.toolkit.vocon;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One row of a fuzzy-match table: a value per column key. A speakable value is what the user says to pick the row;
 * integer and string values come back in the result.
 */
public class FuzzyMatchData {
    public enum Type {
        INTEGER, STRING, SPEAKABLE
    }

    public static class Value {
        public final Type type;
        public final Object object;
        /** Flags of the column, used when the row is the first to name it. */
        public final int flags;

        public Value(Type type, Object object, int flags) {
            this.type = type;
            this.object = object;
            this.flags = flags;
        }
    }

    public final Map<String, Value> data = new LinkedHashMap<String, Value>();
}
