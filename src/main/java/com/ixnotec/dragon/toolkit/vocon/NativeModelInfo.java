package com.ixnotec.dragon.toolkit.vocon;

/**
 * An acoustic model file the engine found: its language name and size.
 */
public class NativeModelInfo {
    public final String language;
    public final int sizeKb;

    public NativeModelInfo(String language, int sizeKb) {
        this.language = language;
        this.sizeKb = sizeKb;
    }
}
