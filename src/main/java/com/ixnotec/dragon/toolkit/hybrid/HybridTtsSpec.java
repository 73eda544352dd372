package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;

/**
 * A request of {@link HybridVocalizer}: the cloud spec, tried first, and the local vocalizer's spec, used when the
 * cloud fails or none is given. Either may be null, not both.
 */
public class HybridTtsSpec {
    private final TtsSpec _cloudSpec;
    private final Data.Dictionary _localSpec;

    public HybridTtsSpec(TtsSpec cloudSpec, Data.Dictionary localSpec) {
        _cloudSpec = cloudSpec;
        _localSpec = localSpec;
    }

    public TtsSpec getCloudSpec() {
        return _cloudSpec;
    }

    public Data.Dictionary getLocalSpec() {
        return _localSpec;
    }
}
