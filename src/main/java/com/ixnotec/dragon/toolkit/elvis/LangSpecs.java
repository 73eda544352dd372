package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.language.Languages;

import java.util.Locale;
import java.util.regex.Matcher;

/**
 * How Elvis model files are named: {@code <language>_<country>_<quality>_<rate>k.bin} in lower case, e.g.
 * "eng_usa_c1_16k.bin" for the grammar language "eng-USA", quality "c1" and 16 kHz.
 */
final class LangSpecs {
    private LangSpecs() {
    }

    /** @return the grammar language the matched file name names, or null if it is not a known language */
    static String getMatchedBinfileLanguage(Matcher matcher) {
        String name = matcher.group(1) + "-" + matcher.group(2);
        for (Language language : Languages.ALL_LANGUAGES) {
            if (language.getGrammarLanguage().equalsIgnoreCase(name)) {
                return language.getGrammarLanguage();
            }
        }
        return null;
    }

    static String getMatchedBinfileQuality(Matcher matcher) {
        return matcher.group(3);
    }

    static String getMatchedBinfileRateKhz(Matcher matcher) {
        return matcher.group(4);
    }

    static String getBinfileName(String language, String quality, int rateKhz) {
        return language.toLowerCase(Locale.US).replace('-', '_') + "_" + quality + "_" + rateKhz + "k.bin";
    }
}
