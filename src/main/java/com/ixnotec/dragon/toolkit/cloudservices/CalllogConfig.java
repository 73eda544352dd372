package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/** Config of the Calllog context: whether the gateway keeps a call log of the session. */
public class CalllogConfig extends NMTConfig {
    private final boolean _disabled;

    public CalllogConfig(boolean disabled) {
        super("calllog");
        _disabled = disabled;
    }

    @Override
    public Data.Dictionary getFields() {
        Data.Dictionary fields = new Data.Dictionary();
        fields.put("disabled", new Data.Boolean(_disabled));
        return fields;
    }
}
