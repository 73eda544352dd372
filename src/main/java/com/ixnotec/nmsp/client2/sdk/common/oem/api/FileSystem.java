package com.ixnotec.nmsp.client2.sdk.common.oem.api;

/**
 * A file the NMSP layer reads or writes, by name.
 */
public interface FileSystem {
    /** How a file is opened. */
    final class FileMode {
        public static final FileMode READ = new FileMode();
        public static final FileMode WRITE = new FileMode();
        public static final FileMode APPEND = new FileMode();

        private FileMode() {
        }
    }

    boolean open(String name, FileMode mode);

    void close();

    /** @return the number of bytes read, or -1 at the end or on failure */
    int read(byte[] buffer, int offset, int size);

    /** @return the number of bytes written, or -1 on failure */
    int write(byte[] buffer, int offset, int length);

    long skip(long count);

    long size();

    boolean exist();

    boolean rename(String newName);

    boolean remove();
}
