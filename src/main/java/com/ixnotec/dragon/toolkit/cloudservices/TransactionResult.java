package com.ixnotec.dragon.toolkit.cloudservices;

import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * An answer of the server to a {@link Transaction}; the final one ends it.
 */
public class TransactionResult {
    private final Data.Dictionary _contents;
    private final boolean _final;

    public TransactionResult(Data.Dictionary contents, boolean isFinal) {
        _contents = contents;
        _final = isFinal;
    }

    public Data.Dictionary getContents() {
        return _contents;
    }

    public boolean isFinal() {
        return _final;
    }
}
