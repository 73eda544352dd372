package com.ixnotec.dragon.toolkit.oem.impl;

import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;

import java.io.File;

/**
 * OEM implementation of FileManager. Expansion files are plain files of the external or internal file area: a file
 * that is there counts as mounted, so mounting only checks that it exists and unmounting has nothing to free.
 */
public class FileManagerOem extends FileManager {

    /** See {@link FileManager#FileManager(NMTContext, String, String, String, String)}. */
    public FileManagerOem(NMTContext context, String assetExt, String assetPath, String internalFilePath,
                          String externalFilePath) {
        super(context, assetExt, assetPath, internalFilePath, externalFilePath);
    }

    @Override
    public ExpansionStatus getExpansionFileStatus(String expansionFileName) {
        if (expansionFileName == null) {
            return ExpansionStatus.FILE_NOT_FOUND;
        }
        File file = findFile(expansionFileName);
        if (file == null) {
            return ExpansionStatus.FILE_NOT_FOUND;
        }
        return file.canRead() ? ExpansionStatus.OK : ExpansionStatus.FILE_CORRUPTED;
    }

    @Override
    public ExpansionStatus mountExpansionFile(String pathInAPK) {
        return getExpansionFileStatus(pathInAPK);
    }

    @Override
    public ExpansionStatus mountExpansionFile(String pathInAPK, String mountPoint) {
        if (mountPoint != null && findFile(mountPoint) == null && findDir(mountPoint) == null) {
            return ExpansionStatus.DIR_NOT_FOUND;
        }
        return getExpansionFileStatus(pathInAPK);
    }

    @Override
    @Deprecated
    public ExpansionStatus mountExpansionFile(String pathInAPK, String apkFileName, String mountPoint) {
        return mountExpansionFile(pathInAPK, mountPoint);
    }

    @Override
    public void unmountExpansionFile(String mountPoint) {
    }

    @Override
    @Deprecated
    public void unmountExpansionFile(String apkFileName, String mountPoint) {
    }

    /** The file in external storage, else in internal storage, or null. */
    private File findFile(String name) {
        File file = new File(name);
        if (file.isAbsolute()) {
            return file.isFile() ? file : null;
        }
        String[] roots = {_externalFilePath, _internalFilePath};
        for (String root : roots) {
            if (root != null && new File(root, name).isFile()) {
                return new File(root, name);
            }
        }
        return null;
    }

    private File findDir(String name) {
        File dir = new File(name);
        if (dir.isAbsolute()) {
            return dir.isDirectory() ? dir : null;
        }
        String[] roots = {_externalFilePath, _internalFilePath};
        for (String root : roots) {
            if (root != null && new File(root, name).isDirectory()) {
                return new File(root, name);
            }
        }
        return null;
    }
}
