package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.language.Languages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The languages Vocon knows and how its data files are named: the acoustic model
 * {@code <language>_acmod_<size>k.dat} (e.g. "eng-USA_acmod_5000k.dat") and the linguistic data
 * {@code <language>_clc_<domain>.dat} (e.g. "eng-USA_clc_cfg3.dat").
 */
public final class LangSpecs {
    /** Groups: language, size in kB. */
    public static final String ACMOD_FILE_REGEX = "([a-z]{3}-[A-Z]{3})_acmod_(\\d+)k\\.dat";
    /** Groups: language, domain. */
    public static final String CLC_FILE_REGEX = "([a-z]{3}-[A-Z]{3})_clc_([a-z0-9]+)\\.dat";

    public static final List<VoconLanguage> ALL_LANGUAGES;

    static {
        List<VoconLanguage> languages = new ArrayList<VoconLanguage>();
        for (Language language : Languages.ALL_LANGUAGES) {
            languages.add(language.getVoconLanguage());
        }
        ALL_LANGUAGES = Collections.unmodifiableList(languages);
    }

    private LangSpecs() {
    }

    /** @return the pattern of the acoustic model file of the language and size */
    public static String getAcmodFileNameRegEx(String language, int sizeKb) {
        return Pattern.quote(language) + "_acmod_" + sizeKb + "k\\.dat";
    }

    /** @return the pattern of the linguistic data file of the language and domain */
    public static String getClcFileNameRegEx(String language, String domain) {
        return Pattern.quote(language) + "_clc_" + Pattern.quote(domain) + "\\.dat";
    }
}
