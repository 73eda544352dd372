package com.ixnotec.dragon.toolkit.oem.api;

import java.io.File;

/**
 * The application environment the toolkit runs in: its package assets and its storage.
 */
public interface NMTContext {
    NMTAssetFileDescriptor openFd(String fileName);

    String[] listAssets(String path);

    NMTAssetFileDescriptor openRawResourceFd(int id);

    NMTContext getAppContext();

    Object getNativeContext();

    File getFilesDir();

    File getExternalStorageDirectory();
}
