package com.ixnotec.dragon.toolkit.oem.api;

import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * 
 * This class manages the files used by an application. It allows storing and accessing of arbitrary files. Files may
 * be located in the application installation package, in application private storage, or in public storage external
 * to the application package. Files opened for writing are stored in application private storage.
 */
public abstract class FileManager {
    public enum ExpansionStatus {
        OK, FILE_NOT_FOUND, DIR_NOT_FOUND, FILE_CORRUPTED, SDCARD_ERROR, UNPACKING_ERROR, UNKNOWN_ERROR
    }

    /** Accessor flag value to open a file for reading. @see #getRealFile */
    public static final int MODE_READ = 0;

    /** Accessor flag value to open a file for writing. @see #getRealFile */
    public static final int MODE_WRITE = 1;

    private final NMTContext _context;

    protected final String     _externalFilePath;          // See constructor for semantic.
    protected final String     _internalFilePath;          // May be null. See constructor for semantic.

    protected final String     _assetExt;                  // Extension for assets files
    private final String       _assetPath;                 // relative path for asset files.

    /**
     * Holds the asset names with their extension still attached. The TreeSet keeps them sorted and
     * unique, so findFiles reports assets in alphabetical order.
     */
    private final TreeSet<String>      _assets;  // list of asset files found in _assetPath

    /**
     * @param assetExt
     *            Common extension of the files or an empty string if asset files have no common extension. If this is
     *            {@code null}, an empty string is used.
     * @param assetPath
     *            Relative path within the app package to the files that should behave like assets. If there are no such
     *            files, this should be {@code null}. If this is an empty string, then all files behave like assets.
     * @param internalFilePath
     *            Relative path under the internal file area to look for internal files. If there are no internal files,
     *            this should be {@code null}. To use the root of the internal file area, use an empty string.
     * @param externalFilePath
     *            Absolute path in which to look for external files, external to the app's package. If there are no such
     *            files, this should be {@code null}. To use the root of the external file area, use an empty string.
     * 
     */
    protected FileManager(NMTContext context, String assetExt, String assetPath, String internalFilePath,
            String externalFilePath) {
        Checker.checkArgForNull("context", context);
        Checker.checkArgsForNull("assetExt, assetPath, internalFilePath and externalFilePath",
                new Object[] { assetExt, assetPath, internalFilePath, externalFilePath});
        // Only the application context is kept, not the one passed in. Every later files-dir,
        // external-storage and asset call goes through it.
        _context = context.getAppContext();

        // A null extension becomes "", so endsWith below is true for every name and all listed
        // assets are kept. Lookups then append nothing to the requested file name.
        _assetExt = assetExt == null ? "" : assetExt;
        _assetPath = assetPath;
        _assets = new TreeSet<String>();

        if (internalFilePath == null) {
            _internalFilePath = null;
        } else if (internalFilePath.length() == 0) {
            // An empty internal path means the files-dir root itself. Any other value is joined
            // under the files dir, so it is always relative to it.
            _internalFilePath = _context.getFilesDir().toString();
        } else {
            _internalFilePath = _context.getFilesDir() + File.separator + internalFilePath;
        }

        if (externalFilePath == null) {
            _externalFilePath = null;
        } else if (externalFilePath.length() == 0) {
            _externalFilePath = _context.getExternalStorageDirectory().toString();
        } else {
            // A non-empty external path is used exactly as given and is not joined to external
            // storage, so it must already be absolute.
            _externalFilePath = externalFilePath;
        }

        // generate the list of asset files
        if (assetPath != null) {
            // The asset listing is taken once here. Assets added to the package later are never
            // seen by exists, findFiles or getAssetFile.
            String[] list = _context.listAssets(assetPath);
            for (String assetName : list) {
                if (assetName.endsWith(_assetExt)) {
                    _assets.add(assetName);
                }
            }
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_assetExt == null) ? 0 : _assetExt.hashCode());
        result = prime * result + ((_assetPath == null) ? 0 : _assetPath.hashCode());
        // The hash includes the asset listing but not the context. This matches equals, which
        // treats two managers with the same configuration but different asset listings as unequal.
        result = prime * result + ((_assets == null) ? 0 : _assets.hashCode());
        result = prime * result + ((_externalFilePath == null) ? 0 : _externalFilePath.hashCode());
        result = prime * result + ((_internalFilePath == null) ? 0 : _internalFilePath.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        FileManager other = (FileManager) obj;
        if (_assetExt == null) {
            if (other._assetExt != null) return false;
        } else if (!_assetExt.equals(other._assetExt)) return false;
        if (_assetPath == null) {
            if (other._assetPath != null) return false;
        } else if (!_assetPath.equals(other._assetPath)) return false;
        if (_assets == null) {
            if (other._assets != null) return false;
        } else if (!_assets.equals(other._assets)) return false;
        if (_externalFilePath == null) {
            if (other._externalFilePath != null) return false;
        } else if (!_externalFilePath.equals(other._externalFilePath)) return false;
        if (_internalFilePath == null) {
            if (other._internalFilePath != null) return false;
        } else if (!_internalFilePath.equals(other._internalFilePath)) return false;
        return true;
    }

    /**
     * Open a file for writing. If the file does not yet exist it will be created.
     * 
     * @param fileName
     *            Filename of the file, relative to the internal files root for the application.
     * @return A FileOutputStream for the file or {@code null} on error.
     */
    public FileOutputStream openFileForWriting(String fileName) {
        Checker.checkState(this, _internalFilePath != null, "File manager isn't configured with an internal file path");
        Checker.checkArgForNull("fileName", fileName);

        File outFile = new File(_internalFilePath, fileName);
        // The parent directory of fileName is created first, so names with subdirectories work.
        // The stream replaces the contents of any existing file rather than appending.
        if (ensureDirectory(outFile.getParentFile())) {
            try {
                return new FileOutputStream(outFile);
            } catch (Exception e) {
                Logger.error(this, "Unable to open output stream for file " + fileName);
            }
        }
        return null;
    }

    /**
     * Open a file for writing. If the file does not yet exist it will be created.
     * 
     * @param fileName
     *            Filename of the file, relative to the internal files root for the application.
     * @return A FileWriter for the file or {@code null} on error.
     */
    public FileWriter openFileForWritingChar(String fileName) {
        Checker.checkState(this, _internalFilePath != null, "File manager isn't configured with an internal file path");
        Checker.checkArgForNull("fileName", fileName);

        File outFile = new File(_internalFilePath, fileName);
        // Same as openFileForWriting: missing parent directories are created and an existing file
        // is truncated.
        if (ensureDirectory(outFile.getParentFile())) {
            try {
                return new FileWriter(outFile);
            } catch (Exception e) {
                Logger.error(this, "Unable to open output stream for file " + fileName);
            }
        }
        return null;
    }

    /**
     * Create a new file and return its absolute path.
     * 
     * @param fileName
     *            Filename of the file, relative to the internal files root for the application.
     * @return The absolute path of the newly created file, or {@code null} if it already exists or upon error.
     */
    public String getAbsFilePathForWriting(String fileName) {
        Checker.checkState(this, _internalFilePath != null, "File manager isn't configured with an internal file path");
        Checker.checkArgForNull("fileName", fileName);

        File aFile = new File(_internalFilePath, fileName);
        if (ensureDirectory(aFile.getParentFile())) {
            try {
                // createNewFile returns false when the file already exists, so an existing file
                // gives null here and never its path.
                return aFile.createNewFile() ? aFile.getAbsolutePath() : null;
            } catch (Exception e) {
                Logger.error(this, "Unable to create file: " + fileName + " for writing");
            }
        }
        return null;
    }

    /**
     * Open a file for reading, searching for the file first in external storage and then in internal storage and then
     * as an asset.
     * 
     * @param fileName
     *            Filename of the file, relative to external, internal and asset root paths. This may not be {@code
     *            null}.
     * @return Input stream to access the file or null if none were found.
     */
    public FileInputStream openFileForReading(String fileName) {
        Checker.checkArgForNull("fileName", fileName);
        // try external file path
        File extFile = null;
        if (_externalFilePath != null) {
            extFile = new File(_externalFilePath, fileName);
            if (!extFile.exists()) {
                extFile = null;
            }
        }

        // try internal file path
        File intFile = null;
        // Internal storage is only probed when external storage had no match. This keeps at most
        // one of the three candidates non-null.
        if (_internalFilePath != null && extFile == null) {
            intFile = new File(_internalFilePath, fileName);
            if (!intFile.exists()) {
                intFile = null;
            }
        }

        // try asset file
        NMTAssetFileDescriptor assetFile = null;
        if (extFile == null && intFile == null) {
            assetFile = getAssetFile(fileName, _assetExt);
        }

        // Lookup order is external, then internal, then asset. A file present in external storage
        // therefore shadows one with the same name in internal storage or the assets. Any failure
        // to open is logged and yields null, just as a missing file does.
        if (extFile != null || intFile != null || assetFile != null) {
            try {
                if (extFile != null) {
                    return new FileInputStream(extFile);
                } else if (intFile != null) {
                    return new FileInputStream(intFile);
                } else {
                    return assetFile.createInputStream();
                }
            } catch (Exception e) {
                Logger.error(this, "Unable to open input stream for file " + fileName);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Return the absolute file path, looking for the file first in the external files root and then in the
     * internal files root for the application. Asset files are not supported by this method.
     * 
     * @param fileName
     *            Filename of the file, relative to external and internal files root paths. This may not be {@code
     *            null}.
     * @return The absolute path of the file, or {@code null} if it was not found.
     */
    public String getAbsFilePathForReading(String fileName) {
        Checker.checkArgForNull("fileName", fileName);
        // try external file path
        File extFile = null;
        if (_externalFilePath != null) {
            extFile = new File(_externalFilePath, fileName);
            if (!extFile.exists()) {
                extFile = null;
            }
        }

        // try internal file path
        File intFile = null;
        if (_internalFilePath != null && extFile == null) {
            intFile = new File(_internalFilePath, fileName);
            if (!intFile.exists()) {
                intFile = null;
            }
        }

        if (extFile != null || intFile != null) {
            if (extFile != null) {
                return extFile.getAbsolutePath();
            } else {
                return intFile.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Searches for either the asset files or file system files with names that contain the pattern string.
     * 
     * @param pattern
     *            String to search for. This may not be {@code null}.
     * @return The files with names that contain the pattern string. {@code null} is returned if no matches are found.
     */
    public String[] findFiles(final String pattern) {
        return findFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return filename.contains(pattern);
            }

            @Override
            public String toString() {
                return pattern;
            }
        });
    }

    /**
     * Searches for either the asset files or file system files with names that match the pattern. Note that the pattern
     * is matched against the file names found in the assets and the files, not against the full path and filename.
     * 
     * @param pattern
     *            regular expression Pattern object to match against. This may not be {@code null}.
     * @return The names of files that match, or {@code null} if no matches are found.
     */
    public String[] findFiles(final Pattern pattern) {
        return findFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                return pattern.matcher(filename).matches();
            }

            @Override
            public String toString() {
                return pattern.pattern();
            }
        });
    }

    /**
     * Match a set of files listed in the assets directory and a file system directory.
     * 
     * @param filter
     *            FilenameFilter object to filter filenames listed in the assets directory and the file system. This
     *            may not be {@code null}.
     * @return the list of filenames filtered by the filter parameter, or {@code null} if none match.
     */
    protected String[] findFiles(FilenameFilter filter) {
        String[] baseFilenames = null;
        try {
            // search assets and internal and external file system
            ArrayList<String> filenamesList = new ArrayList<String>();
            // Results are collected in the order assets, internal, external, with no
            // de-duplication. A name found in several places appears several times. File-system
            // names keep their extensions, unlike the stripped asset names.
            if (_assetPath != null) {
                for (String fileName : _assets) {
                    // Asset names are stored with their extension, but this strips it so asset
                    // results look like the base names callers pass to openFileForReading. For
                    // example, "am.bin" with extension ".bin" becomes "am". With an empty
                    // extension the name is kept whole. There is no directory for an asset, so the
                    // filter gets null for dir.
                    String shortName = fileName.substring(0, fileName.endsWith(_assetExt) ? fileName.length()
                            - _assetExt.length() : fileName.length());
                    if (filter.accept(null, shortName)) {
                        filenamesList.add(shortName);
                    }
                }
            }

            // Search the internal files root
            if (_internalFilePath != null) {
                File intDir = new File(_internalFilePath);
                // list returns null when the directory is missing or is not a directory, so that
                // location simply adds nothing.
                String[] filenames = intDir.list(filter);
                if (filenames != null) {
                    for (String filename : filenames) {
                        filenamesList.add(filename);
                    }
                }
            }

            // Search the external files root
            if (_externalFilePath != null) {
                File extDir = new File(_externalFilePath);
                String[] filenames = extDir.list(filter);
                if (filenames != null) {
                    for (String filename : filenames) {
                        filenamesList.add(filename);
                    }
                }
            }

            // An empty result is returned as null rather than a zero-length array. Any exception
            // also leaves the result null, discarding matches already collected.
            if (filenamesList.size() > 0) {
                baseFilenames = new String[filenamesList.size()];
                filenamesList.toArray(baseFilenames);
            } else {
                Logger.debug(this, "No file matches \"" + filter.toString() + "\" pattern.");
            }
        } catch (Exception e) {
            Logger.error(this, "Error while searching for files with a pattern.", e);
        }
        return baseFilenames;
    }

    /**
     * Check to see if a file exists.
     * 
     * @param fileName
     *            filename of the file, relative to external, internal and asset root paths.
     * @return {@code true} if the file exists, {@code false} if it doesn't.
     */
    public boolean exists(String fileName) {
        // The order here is assets, internal, external. That differs from the read and size
        // lookups, but it does not change the true/false outcome.
        if (_assetPath != null) {
            // Callers pass the base name; the asset extension is appended because the set stores
            // full names.
            if (_assets.contains(fileName + _assetExt)) {
                return true;
            }
        }

        if (_internalFilePath != null) {
            if (new File(_internalFilePath, fileName).exists()) {
                return true;
            }
        }

        if (_externalFilePath != null) {
            if (new File(_externalFilePath, fileName).exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Renames a file from within the internal file area. Asset files and files in external storage can't be renamed.
     * 
     * @param fromFileName
     *            Filename of existing file relative to the internal files root path.
     * @param toFileName
     *            Filename that the file should be renamed to, relative to the internal files root path.
     * @return {@code true} if the file was renamed
     */
    public boolean rename(String fromFileName, String toFileName) {
        if (_internalFilePath != null) {
            // Both names resolve under the internal root. Missing directories for the target name
            // are not created, and the outcome is only a boolean.
            return new File(_internalFilePath, fromFileName).renameTo(new File(_internalFilePath, toFileName));
        } else {
            Logger.warn(this, "Unable to rename file " + fromFileName + " to " + toFileName);
            return false;
        }
    }

    /**
     * Deletes a file from within the internal file area. Asset files and files in external storage can't be deleted.
     * 
     * @param fileName
     *            Filename of the file relative to the internal files root.
     * @return True if the file was deleted. Note that at this time there is no way to determine the reason why the
     *         delete did not proceed.
     */
    public boolean delete(String fileName) {
        if (_internalFilePath != null) {
            return new File(_internalFilePath, fileName).delete();
        } else {
            Logger.warn(this, "Unable to delete file " + fileName);
            return false;
        }
    }

    /**
     * Creates a directory and all necessary parent directories within the internal file area.
     * 
     * @param dirName
     *            Directory name to create, relative to the internal files root.
     * @return True if the directory could be created or already existed. Note that at this time there is no way to
     *         determine the reason why the create directory did not proceed.
     */
    public boolean createDir(String dirName) {
        if (_internalFilePath != null) {
            File dir = new File(_internalFilePath, dirName);
            return ensureDirectory(dir);
        } else {
            Logger.warn(this, "Unable to create directory " + dirName);
            return false;
        }
    }

    /**
     * Deletes a directory and all files within it.
     * 
     * @param dirName
     *            Directory name to delete, relative to the internal files root.
     * @return True if the directory could be deleted. Note that at this time there is no way to determine the reason
     *         why the delete did not proceed.
     */
    public boolean deleteDir(String dirName) {
        if (_internalFilePath != null) {
            File dir = new File(_internalFilePath, dirName);
            return deleteDir(dir);
        } else {
            Logger.warn(this, "Unable to delete directory " + dirName);
            return false;
        }
    }

    /**
     * @param dir
     *            The directory to delete
     * 
     */
    private boolean deleteDir(File dir) {
        // A path that does not exist counts as a failed delete.
        if (!dir.exists()) return false;
        if (dir.isDirectory()) {
            // Deletion is depth-first and stops at the first entry that cannot be removed,
            // possibly leaving the directory partly emptied.
            for (File f : dir.listFiles()) {
                if (f.isDirectory()) {
                    // Recurs
                    if (!deleteDir(f)) return false;
                } else {
                    // Delete the files
                    if (!f.delete()) return false;
                }
            }
        }
        // A plain file passed in is removed here directly, since the loop only runs for
        // directories.
        return dir.delete();
    }

    /**
     * Get the size of a file.
     * 
     * @param fileName
     *            Filename to check, relative to the internal, external and asset file root directories.
     * @return The size of the file, truncated to an int, or -1 if the file doesn't exist.
     */
    public int getSize(String fileName) {
        // The order is external, internal, then asset, matching openFileForReading, so the size
        // reported is that of the file that would be read.
        long size = -1;
        if (_externalFilePath != null) {
            File file = new File(_externalFilePath, fileName);
            if (file.exists()) {
                size = file.length();
                // The long length is narrowed to int and wraps for files of 2^31 bytes or more.
                // For example, 3,000,000,000 bytes becomes -1,294,967,296, which could be mistaken
                // for a missing file.
                return (int) size;
            }
        }
        if (_internalFilePath != null) {
            File file = new File(_internalFilePath, fileName);
            if (file.exists()) {
                size = file.length();
                return (int) size;
            }
        }

        NMTAssetFileDescriptor descriptor = getAssetFile(fileName, _assetExt);
        if (descriptor == null) {
            return -1;
        } else {
            // For assets the length comes from the descriptor's declared length, not from reading
            // the data.
            size = descriptor.getDeclaredLength();
            try {
                descriptor.close();
            } catch (IOException e) {
                // The length is already read; a failed close changes nothing here.
            }
            return (int) size;
        }
    }

    /**
     * Return status information about an expansion file. The expansion status will be OK if the file is mounted and
     * available and not OK otherwise. If the status is not OK then the file should not be accessed via an
     * FileInputStream.
     */
    public abstract ExpansionStatus getExpansionFileStatus(String expansionFileName);

    /** @see #mountExpansionFile(String, String, String) */
    public abstract ExpansionStatus mountExpansionFile(String pathInAPK);

    /** @see #mountExpansionFile(String, String, String) */
    public abstract ExpansionStatus mountExpansionFile(String pathInAPK, String mountPoint);

    /**
     * Mount an expansion file.
     * 
     * @deprecated
     */
    @Deprecated
    public abstract ExpansionStatus mountExpansionFile(String pathInAPK, String apkFileName, String mountPoint);

    /**
     * If an expansion file is mounted, this unmounts it. This should be called at the end of an application lifecycle
     * to free up resources used to access the archive. If the file is not mounted, this has no effect.
     */
    public abstract void unmountExpansionFile(String mountPoint);

    /**
     * If an expansion file is mounted, this unmounts it. This should be called at the end of an application lifecycle
     * to free up resources used to access the archive. If the file is not mounted, this has no effect.
     * 
     * @deprecated
     */
    @Deprecated
    public abstract void unmountExpansionFile(String apkFileName, String mountPoint);

    protected NMTAssetFileDescriptor getAssetFile(String fileName, String ext) {
        NMTAssetFileDescriptor descrp = null;
        if (_assetPath != null) {
            // The extension comes from the caller rather than always being _assetExt. The lookup
            // still only succeeds for names that were listed and kept by the constructor.
            String assetName = fileName + ext;
            if (_assets.contains(assetName)) {
                // An empty asset path means assets sit at the package root, so no separator is
                // prepended. For example, asset path "models" and name "am.bin" give
                // "models/am.bin", while an empty path gives just "am.bin".
                String fullPath = (_assetPath.length() == 0) ? assetName : _assetPath + File.separator + assetName;
                descrp = _context.openFd(fullPath);
                if (descrp != null) {
                    Logger.debug(this, "Found asset file " + assetName);
                } else {
                    Logger.error(this, "Unexpected error opening asset file " + assetName);
                }
            } else {
                Logger.debug(this, "Asset file " + fileName + " not found");
            }
        }
        return descrp;
    }

    /**
     * Finds a file under a root directory, creating it when opened for writing.
     * 
     * @param rootDir
     *            the place to look for the file
     * @param fileName
     *            the name of the file
     * @param mode
     *            the access mode, either {@link #MODE_READ} or {@link #MODE_WRITE}
     * @return the file, or null if it is not found or could not be created
     */
    protected File getRealFile(String rootDir, String fileName, int mode) {
        // A null root means that storage area is not configured, so this is treated as not found.
        if (rootDir == null) {
            return null;
        }
        File file = new File(rootDir, fileName);
        if (!file.exists()) {
            // Any mode other than MODE_WRITE behaves like MODE_READ.
            if (mode != MODE_WRITE) {
                Logger.debug(this, "File " + fileName + " not found");
                return null;
            }
            try {
                File path = new File(rootDir);
                // Only rootDir is ensured. If fileName contains subdirectories that do not exist,
                // createNewFile throws and null is returned.
                if (!ensureDirectory(path)) {
                    Logger.warn(this, "Target folder: " + rootDir + " is not a directory.  Cannot create "
                            + fileName);
                    return null;
                }
                // The result is ignored. If the file appeared in the meantime, the existing file
                // is returned.
                file.createNewFile();
            } catch (IOException e) {
                Logger.error(this, "File " + rootDir + File.separator + fileName + " could not be created: "
                        + e);
                return null;
            }
        }
        Logger.debug(this, "Found file " + rootDir + File.separator + fileName);
        return file;
    }

    /**
     * Create directory if it doesn't exist. (Like a portable mkdir -p function.)
     * 
     * @param file
     *            Directory to be created.
     * @return {@code true} if directory is ready to use, {@code false} otherwise.
     */
    protected boolean ensureDirectory(File file) {
        if (file == null) {
            return false; // Can't make a directory with null
        }

        if (file.isDirectory()) {
            return true; // Already exists
        }

        // Recursively ensure the parent directory
        File parent = file.getParentFile();
        // A relative single-name path has no parent, so it fails here even though mkdir might have
        // worked.
        if (parent == null) {
            return false; // No parent? (i.e. we've gone "above the file system")
        } else if (parent.isDirectory()) {
            // Do nothing
        } else if (!ensureDirectory(parent)) {
            return false;
        }

        // This fails when the path exists as a regular file, so a file blocking the path makes
        // every caller report failure.
        return file.mkdir();
    }
}
