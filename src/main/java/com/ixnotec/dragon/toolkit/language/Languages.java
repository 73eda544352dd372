package com.ixnotec.dragon.toolkit.language;

import com.ixnotec.dragon.toolkit.vocon.VoconLanguage;

/**
 * The languages the toolkit knows. Each is named by its ISO 639-3 language and ISO 3166 country code, the same for
 * grammars, cloud services and the local engine.
 */
public final class Languages {
    public static final Language ENGLISH_US = create("eng-USA");
    public static final Language ENGLISH_GB = create("eng-GBR");
    public static final Language CHINESE_MANDARIN = create("cmn-CHN");
    public static final Language CHINESE_CANTONESE = create("yue-CHN");
    public static final Language JAPANESE = create("jpn-JPN");
    public static final Language KOREAN = create("kor-KOR");
    public static final Language FRENCH = create("fra-FRA");
    public static final Language GERMAN = create("deu-DEU");
    public static final Language SPANISH = create("spa-ESP");
    public static final Language ITALIAN = create("ita-ITA");
    public static final Language PORTUGUESE = create("por-PRT");
    public static final Language RUSSIAN = create("rus-RUS");

    public static final Language[] ALL_LANGUAGES = {ENGLISH_US, ENGLISH_GB, CHINESE_MANDARIN, CHINESE_CANTONESE,
            JAPANESE, KOREAN, FRENCH, GERMAN, SPANISH, ITALIAN, PORTUGUESE, RUSSIAN};

    private Languages() {
    }

    private static Language create(String name) {
        return new Language(name, name, new VoconLanguage(name));
    }

    /**
     * The inverse of {@link Language#getGrammarLanguage()}.
     *
     * @return the language, or null if the name is unknown
     */
    public static Language lookupFromGrammarLanguage(String grammarLanguage) {
        for (Language language : ALL_LANGUAGES) {
            if (language.getGrammarLanguage().equals(grammarLanguage)) {
                return language;
            }
        }
        return null;
    }
}
