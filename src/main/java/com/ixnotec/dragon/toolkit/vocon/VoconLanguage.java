package com.ixnotec.dragon.toolkit.vocon;

/**
 * A language of the local Vocon engine, known by its name.
 */
public class VoconLanguage {
    public final String name;

    public VoconLanguage(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VoconLanguage && name.equals(((VoconLanguage) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
