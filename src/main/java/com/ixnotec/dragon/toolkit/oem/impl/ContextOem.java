/*
 * Adapts an Android Context to NMTContext so callers can reach assets, raw resources, the
 * application context and storage directories without Android types. The wrapped object is
 * type-checked once in the constructor and kept for the wrapper's lifetime. Every method delegates
 * to it, and asset open or list failures are logged and returned as null instead of thrown.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTAssetFileDescriptor;
import com.ixnotec.dragon.toolkit.oem.api.NMTContext;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.File;
import java.io.IOException;

/**
 * OEM implementation for NMTContext.
 */
public class ContextOem implements NMTContext {

    private final Context _context;

    public ContextOem(Object context) {
        // The object arrives untyped so callers stay free of Android types, and Checker is given
        // the instance test before the cast below.
        Checker.checkState(context, (context instanceof Context),  "ContextOem is expecting android.content.Context in constructor");
        _context = (Context) context;
    }

    @Override
    public NMTAssetFileDescriptor openFd(String fileName) {
        // Null comes back both when no context is held and when the asset cannot be opened, so
        // callers must check for null.
        if (_context != null) {
            try {
                AssetManager manager = _context.getAssets();
                return new AssetFileDescriptorOem(manager.openFd(fileName));
            } catch (IOException e) {
                Logger.error(this, "error when opening asset file descriptor: " + e.getMessage());
            }
        }
        return null;
    }

    @Override
    public String[] listAssets(String path) {
        try {
            AssetManager manager = _context.getAssets();
            return manager.list (path);
        } catch (IOException e){
            Logger.error(this, "error on returning all the assets: " + e.getMessage());
        }
        return null;
    }

    @Override
    public NMTAssetFileDescriptor openRawResourceFd(int id) {
        if (_context != null) {
            Resources resources = _context.getResources();
            return new AssetFileDescriptorOem(resources.openRawResourceFd(id));
        }
        return null;
    }

    @Override
    public NMTContext getAppContext() {
        if (_context != null) {
            // Each call builds a new wrapper around the application context instead of returning
            // this one.
            return new ContextOem(_context.getApplicationContext());
        }
        return null;
    }

    @Override
    public Object getNativeContext() {
        return _context;
    }

    @Override
    public File getFilesDir() {
        return _context.getFilesDir();
    }

    @Override
    public File getExternalStorageDirectory()
    {
        // Reads the shared external storage root directly, and the wrapped context plays no part
        // here.
        return Environment.getExternalStorageDirectory();
    }

}
