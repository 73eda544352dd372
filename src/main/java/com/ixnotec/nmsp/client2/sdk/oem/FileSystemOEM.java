/*
 * Gives access to one file at a time under the Android data directory: open only resolves the
 * path, and in READ mode checks that the file exists, while the first read or write creates its
 * stream. A failed stream is closed and the file forgotten, so later calls return -1 or false
 * until open is called again.
 */
package com.ixnotec.nmsp.client2.sdk.oem;

import android.os.Environment;

import com.ixnotec.nmsp.client2.sdk.common.oem.api.FileSystem;
import com.ixnotec.nmsp.client2.sdk.common.oem.api.LogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSystemOEM implements FileSystem {

	private static final LogFactory.Log log = LogFactory.getLog(NetworkSystemOEM.class);
	private FileMode _fileMode;
	private File _file = null;
	private FileInputStream _is = null;
	private FileOutputStream _os = null;

	public boolean open(String name, FileMode mode) {
		// streams of a file opened before are closed first
		close();
		this._fileMode = mode;
		_file = new File(Environment.getDataDirectory(), name);
		boolean openFailed = false;
		// Only READ requires the file to exist; any other mode succeeds with a missing file, which
		// a later write may create.
		if (mode == FileMode.READ) {
			openFailed = !_file.exists();
		}
		if (openFailed) {
			_file = null;
		}
		return !openFailed;
	}

	public void close() {
		if (_is != null) {
			try {
				_is.close();
			} catch (IOException e) {
			}
		}
		if (_os != null) {
			try {
				_os.close();
			} catch (IOException e) {
			}
		}
		_is = null;
		_os = null;
		_file = null;
	}

	public int read(byte[] buffer, int offset, int size) {
		if (_file == null) {
			return -1;
		}
		if (_is == null) {
			try {
				_is = new FileInputStream(_file);
			} catch (FileNotFoundException e) {
				_file = null;
				return -1;
			}
		}
		try {
			// Gives the byte count, or -1 at end of file as InputStream.read does.
			return _is.read(buffer, offset, size);
		} catch (Exception e) {
			try {
				_is.close();
			} catch (IOException ignore) {
			}
			_is = null;
			_file = null;
			return -1;
		}
	}

	public int write(byte[] buffer, int offset, int length) {
		if (_file == null) {
			return -1;
		}
		if (_os == null) {
			try {
				// Only APPEND keeps existing contents; any other mode truncates the file when this
				// stream is first opened.
				_os = new FileOutputStream(_file, (_fileMode == FileMode.APPEND));
			} catch (FileNotFoundException e) {
				_file = null;
				return -1;
			}
		}
		try {
			_os.write(buffer, offset, length);
			return length;
		} catch (IOException e) {
			try {
				_os.close();
			} catch (IOException ignore) {
			}
			_os = null;
			_file = null;
			return -1;
		}
	}

	public long skip(long count) {
		// Returns 0 until a read has opened the input stream.
		if (_file != null && _is != null) {
			try {
				return _is.skip(count);
			} catch (IOException e) {
				return 0;
			}
		} else {
			return 0;
		}
	}

	public long size() {
		return _file == null ? -1 : _file.length();
	}

	public boolean exist() {
		return _file != null && _file.exists();
	}

	public boolean rename(String newName) {
		// The new path is used as given, not under the data directory, and _file keeps the old
		// path.
		return _file == null ? false : _file.renameTo(new File(newName));
	}

	public boolean remove() {
		boolean r = false;

		if (_file != null) {
			// Both streams are closed before deleting, so no handle stays open on the file.
			if (_is != null)
				try {
					_is.close();
				} catch (IOException e) {
				}
			if (_os != null)
				try {
					_os.close();
				} catch (IOException e) {
				}
			_is = null;
			_os = null;
			File f = _file;
			_file = null;
			r = f.delete();
		}
		return r;

	}

}
