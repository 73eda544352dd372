package com.ixnotec.dragon.toolkit.language;

import com.ixnotec.dragon.toolkit.vocon.VoconLanguage;

/**
 * A spoken language with the names the grammars, the cloud services and the local Vocon engine know it by.
 */
public class Language {
    private final String _grammarLanguage;
    private final String _cloudLanguage;
    private final VoconLanguage _voconLanguage;

    public Language(String grammarLanguage, String cloudLanguage, VoconLanguage voconLanguage) {
        _grammarLanguage = grammarLanguage;
        _cloudLanguage = cloudLanguage;
        _voconLanguage = voconLanguage;
    }

    public String getGrammarLanguage() {
        return _grammarLanguage;
    }

    public String getCloudLanguage() {
        return _cloudLanguage;
    }

    public VoconLanguage getVoconLanguage() {
        return _voconLanguage;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Language)) {
            return false;
        }
        Language other = (Language) o;
        return _grammarLanguage.equals(other._grammarLanguage) && _cloudLanguage.equals(other._cloudLanguage)
                && _voconLanguage.equals(other._voconLanguage);
    }

    @Override
    public int hashCode() {
        return (_grammarLanguage.hashCode() * 31 + _cloudLanguage.hashCode()) * 31 + _voconLanguage.hashCode();
    }

    /** The grammar language name, which also serves as the language's key. */
    @Override
    public String toString() {
        return _grammarLanguage;
    }
}
