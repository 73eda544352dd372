/*
 * Holds a parsed Bing dictionary answer: the looked-up word, an optional pronunciation object, and
 * one DefsBean per part of speech. DictionaryFragment reads pronunciation and defs to build the
 * text it shows and stores.
 */
package zykj.com.translate.bean.dictionary;

import java.util.List;

/**
 * 必应词典的查词结果：词、音标（中文词没有）、各词性的释义。
 */
public class BingBean {
    private String word;
    private PronunciationBean pronunciation;
    private List<DefsBean> defs;

    public String getWord() {
        return word;
    }

    public PronunciationBean getPronunciation() {
        return pronunciation;
    }

    public List<DefsBean> getDefs() {
        return defs;
    }

    /**
     * Left null in Chinese-word answers; DictionaryFragment.pronunciation turns that null into an
     * empty string.
     */
    public static class PronunciationBean {
        private String AmE;
        private String BrE;

        public String getAmE() {
            return AmE;
        }

        public String getBrE() {
            return BrE;
        }
    }

    /**
     * When pos is null or empty, DictionaryFragment.result writes only def on that line.
     */
    public static class DefsBean {
        private String pos;
        private String def;

        public String getPos() {
            return pos;
        }

        public String getDef() {
            return def;
        }
    }
}
