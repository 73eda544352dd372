/*
 * Wraps a fixed dictionary as a data parameter; the constructor rejects a null or empty name and a
 * null value, and getValue returns that same dictionary object.
 */
package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * A parameter holding a dictionary.
 */
public class DictionaryParam extends DataParam {
    private final Data.Dictionary _value;

    public DictionaryParam(String name, Data.Dictionary value) {
        super(name);
        Checker.checkStringArgForNullOrEmpty("name", name);
        Checker.checkArgForNull("value", value);
        _value = value;
    }

    @Override
    Data.Dictionary getValue() {
        return _value;
    }
}
