package com.ixnotec.nmsp.client2.sdk.components.resource.nmas;

import com.ixnotec.nmsp.client2.sdk.components.core.pdx.Dictionary;
import com.ixnotec.nmsp.client2.sdk.components.core.pdx.Sequence;

/**
 * The NMAS resource of a gateway connection: it makes the PDX values that commands are written in.
 */
public interface NMASResource {
    Sequence createPDXSequence();

    Dictionary createPDXDictionary();
}
