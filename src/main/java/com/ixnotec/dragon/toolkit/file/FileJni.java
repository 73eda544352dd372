package com.ixnotec.dragon.toolkit.file;

import android.content.res.AssetFileDescriptor;

import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

/** Helper class to allow easy access of file descriptor between java and c. */
public final class FileJni 
{
    /**
     * Each constructor sets exactly one of _file and _fd; the other stays null.
     */
    private final File _file;
    private AssetFileDescriptor _fd;
    
    public FileJni(File file)
    {
        _fd = null;
        _file = file;
    }

    public FileJni(AssetFileDescriptor fd)
    {
        _fd = fd;
        _file = null;
    }
    
    /** 
     * get the associated FileDescriptor 
     * @return associated FileDescriptor, null if there is no descriptor or it is closed
     */
    public FileDescriptor getFD()
    {
        if(_fd != null)
            return _fd.getFileDescriptor();
        else
            return null;
    }
    
    /** 
     * get the associated absolute filename
     * @return absolute filename, or null if file was constructed from existing descriptor
     */
    public String getFileName()
    {
        if(_file != null)
            return _file.getAbsolutePath();
        else
            return null;
    }

    /** 
     * get the size of the offset of this file descriptor 
     * (normally 0, or data start in a pack file)
     * @return offset of the file descriptor
     */
    public int getStartOffset()
    {
        // The long offset is cast to int, so offsets above Integer.MAX_VALUE are truncated. It
        // returns 0 when there is no descriptor, including after close.
        if (_fd != null)
            return (int)_fd.getStartOffset();
        else
            return 0;
    }

    /** 
     * get the size of this file descriptor 
     * @return size of the file descriptor
     */
    public int getLength()
    {
        // -1 means there is no descriptor, either from the File constructor or after close. The
        // declared length is also truncated to int.
        if (_fd != null)
            return (int)_fd.getDeclaredLength();
        else
            return -1;
    }
    
    /**
     * Close the file descriptor.  NOTE:  If you close the file descriptor, it will become invalid.
     */
    public void close()
    {
         if(_fd != null) {
             try {
                 _fd.close();
             } catch (IOException e) {
                 Logger.error(this, "Error closing file", e);
             }
             // Cleared even when close throws, so a second close does nothing and getFD returns
             // null afterwards.
             _fd = null;
         }
    }
 
}
