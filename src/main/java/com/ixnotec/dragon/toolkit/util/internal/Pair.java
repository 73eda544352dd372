/*
 * Holds two values and compares them by value: pairs are equal when each side is equal or both
 * sides are null, whatever their declared type arguments.
 */
package com.ixnotec.dragon.toolkit.util.internal;

public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return ObjectUtils.compareObjects(first, other.first) && ObjectUtils.compareObjects(second, other.second);
    }

    @Override
    public int hashCode() {
        // A null side hashes as 0, so (null, null) hashes to 0.
        return 31 * (first == null ? 0 : first.hashCode()) + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
