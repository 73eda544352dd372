package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

/**
 * Creates NVSL identifiers (library dmt_nvsl).
 */
public final class NVSLIdentifierFactory {
    private NVSLIdentifierFactory() {
    }

    /**
     * @param fileManager where voiceprints, audio segments and group files are kept
     * @return a new identifier, or null if the NVSL library could not be loaded
     */
    public static NVSLIdentifier createNVSLIdentifier(FileManager fileManager) {
        Checker.checkArgForNull("fileManager", fileManager);
        if (!NativeNVSLImpl.LOAD_LIBRARY_SUCCESS) {
            Logger.error(NVSLIdentifierFactory.class, "NVSL library not loaded.");
            return null;
        }
        return new NVSLIdentifierImpl(fileManager);
    }
}
