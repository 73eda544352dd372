package com.ixnotec.dragon.toolkit.vocon;

/**
 * A linguistic data (clc) file the engine found: its language name and domain.
 */
public class NativeClcInfo {
    public final String language;
    public final String domain;

    public NativeClcInfo(String language, String domain) {
        this.language = language;
        this.domain = domain;
    }
}
