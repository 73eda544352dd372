/*
 * Pairs a query string with an activation value kept within 0 to 10000, and gives value-based
 * equality, hashing and a readable string over both fields, so two queries with the same text and
 * value compare equal.
 */
package com.ixnotec.dragon.toolkit.vocon;

public class VoconTableQuery {
    final String query;
    final int activationValue;

    public VoconTableQuery(String query, int activationValue) {
        // Out-of-range values are clamped, not rejected: -5 is stored as 0 and 12000 as 10000.
        if (activationValue < 0) { activationValue = 0; }
        else if (activationValue > 10000) { activationValue = 10000; }

        this.query = query;
        this.activationValue = activationValue;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + activationValue;
        result = prime * result + ((query == null) ? 0 : query.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        VoconTableQuery other = (VoconTableQuery) obj;
        if (activationValue != other.activationValue)
            return false;
        // The constructor accepts a null query, so two null-query objects with equal activation
        // values are equal here.
        if (query == null) {
            if (other.query != null)
                return false;
        } else if (!query.equals(other.query))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "VoconTableQuery [query=" + query + ", activationValue=" + activationValue + "]";
    }
}
