package com.ixnotec.dragon.toolkit.oem.api;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * A file inside the application package.
 */
public interface NMTAssetFileDescriptor {
    FileInputStream createInputStream() throws IOException;

    long getDeclaredLength();

    void close() throws IOException;
}
