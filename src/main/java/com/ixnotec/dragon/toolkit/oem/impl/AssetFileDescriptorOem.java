/*
 * Adapts an Android AssetFileDescriptor to the platform-neutral NMTAssetFileDescriptor. Each
 * method delegates unchanged to the wrapped descriptor.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.content.res.AssetFileDescriptor;

import com.ixnotec.dragon.toolkit.oem.api.NMTAssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * OEM implementation of NMTAssetFileDescriptor over Android's AssetFileDescriptor.
 */
public class AssetFileDescriptorOem implements NMTAssetFileDescriptor {

    private final AssetFileDescriptor _descriptor;

    public AssetFileDescriptorOem(AssetFileDescriptor descriptor) {
        _descriptor = descriptor;
    }

    @Override
    public FileInputStream createInputStream() throws IOException {
        // The returned stream covers only the asset's range of the underlying file.
        return _descriptor.createInputStream();
    }

    @Override
    public long getDeclaredLength() {
        // Android returns UNKNOWN_LENGTH (-1) when the asset's length was not known.
        return _descriptor.getDeclaredLength();
    }

    @Override
    public void close() throws IOException {
        _descriptor.close();
    }
}
