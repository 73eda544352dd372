package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * A parameter whose whole value is known when it is sent.
 */
public abstract class DataParam extends Param {
    DataParam(String key) {
        super(TYPE_DATA, key);
    }

    /** The value sent to the server. */
    abstract Data.Dictionary getValue();
}
