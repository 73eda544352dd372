package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * A configuration of one NMT context, sent to the gateway when connecting. Subclass it to add config fields.
 */
public abstract class NMTConfig {
    private final String _name;

    protected NMTConfig(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    /** The fields of this config. */
    public abstract Data.Dictionary getFields();
}
