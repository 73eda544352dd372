package com.ixnotec.dragon.toolkit.vocon;

/**
 * A Vocon acoustic model installed on the device: its language and its size.
 */
public class VoconModelInfo {
    public final VoconLanguage language;
    /** The model's size in kB; a bigger model is more accurate. */
    public final int sizeKb;

    public VoconModelInfo(VoconLanguage language, int sizeKb) {
        this.language = language;
        this.sizeKb = sizeKb;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VoconModelInfo && language.equals(((VoconModelInfo) o).language)
                && sizeKb == ((VoconModelInfo) o).sizeKb;
    }

    @Override
    public int hashCode() {
        return language.hashCode() * 31 + sizeKb;
    }

    @Override
    public String toString() {
        return language + "/" + sizeKb + "k";
    }
}
