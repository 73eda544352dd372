package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/** Config of the MDS message context: whether the gateway sends MDS messages. */
public class MdsMessageConfig extends NMTConfig {
    private final boolean _enabled;

    public MdsMessageConfig(boolean enabled) {
        super("mds_message");
        _enabled = enabled;
    }

    @Override
    public Data.Dictionary getFields() {
        Data.Dictionary fields = new Data.Dictionary();
        fields.put("enabled", new Data.Boolean(_enabled));
        return fields;
    }
}
