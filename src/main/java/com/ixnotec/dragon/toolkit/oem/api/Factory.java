package com.ixnotec.dragon.toolkit.oem.api;

import com.ixnotec.dragon.toolkit.oem.impl.FileManagerOem;
import com.ixnotec.dragon.toolkit.oem.impl.HandlerOem;

/**
 * Creates the platform implementations of the OEM interfaces.
 */
public final class Factory {
    private Factory() {
    }

    /** A handler running its tasks on the main thread. */
    public static NMTHandler createNMTHandler() {
        return new HandlerOem(true);
    }

    /** A file manager over the application's assets, internal and external storage; see {@link FileManager}. */
    public static FileManager createFileManager(NMTContext context, String assetExt, String assetPath,
                                                String internalFilePath, String externalFilePath) {
        return new FileManagerOem(context, assetExt, assetPath, internalFilePath, externalFilePath);
    }
}
