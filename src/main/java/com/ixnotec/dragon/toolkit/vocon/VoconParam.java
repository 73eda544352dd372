package com.ixnotec.dragon.toolkit.vocon;

/**
 * A parameter of the Vocon engine (see {@link ParamSpecs}), known by its id. Recognition and context parameters are
 * passed as maps from parameter to value.
 */
public final class VoconParam {
    public final long id;
    private final String _name;

    VoconParam(long id, String name) {
        this.id = id;
        _name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VoconParam && ((VoconParam) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public String toString() {
        return _name;
    }
}
