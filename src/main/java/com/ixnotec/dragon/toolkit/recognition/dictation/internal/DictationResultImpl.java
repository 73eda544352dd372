/*
 * Parses a dictation result from JSON into sentences and their tokens, and writes it back in the
 * same shape. createFromJSON builds each token, then its sentence, then the result. toJSON walks
 * the same tree, reading the nested classes' fields directly rather than through their getters.
 * equals and hashCode both work on the text of toJSON, so two results match when they serialize
 * alike. The text of a result is the text of its first sentence only.
 */
package com.ixnotec.dragon.toolkit.recognition.dictation.internal;

import com.ixnotec.dragon.toolkit.oem.api.json.JSONArray;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONObject;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.Sentence;
import com.ixnotec.dragon.toolkit.recognition.dictation.Token;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A dictation result as JSON: {"sentences": [{"confidence": c, "tokens": [{"text", "start", "end", "nsb", "nsa",
 * "confidence"}]}]} ("nsb"/"nsa": no space before/after).
 */
public final class DictationResultImpl implements DictationResult {
    private final List<SentenceImpl> _sentences;

    private DictationResultImpl(List<SentenceImpl> sentences) {
        _sentences = sentences;
    }

    /**
     * A missing "sentences" or "tokens" array, or a token without "text", throws JSONException.
     * The other token keys default to 0 or false, and a missing sentence confidence defaults to 0.
     * Empty arrays give an empty result or an empty sentence.
     */
    public static DictationResult createFromJSON(org.json.JSONObject json) throws JSONException {
        org.json.JSONArray sentences = json.getJSONArray("sentences");
        List<SentenceImpl> list = new ArrayList<SentenceImpl>();
        for (int i = 0; i < sentences.length(); i++) {
            org.json.JSONObject s = sentences.getJSONObject(i);
            org.json.JSONArray tokens = s.getJSONArray("tokens");
            List<TokenImpl> tl = new ArrayList<TokenImpl>();
            for (int j = 0; j < tokens.length(); j++) {
                org.json.JSONObject t = tokens.getJSONObject(j);
                // The confidence is read as a double and narrowed to float, the type the Token
                // interface uses.
                tl.add(new TokenImpl(t.getString("text"), t.optLong("start"), t.optLong("end"),
                        t.optBoolean("nsb"), t.optBoolean("nsa"), (float) t.optDouble("confidence", 0)));
            }
            list.add(new SentenceImpl(tl, s.optInt("confidence", 0)));
        }
        return new DictationResultImpl(list);
    }

    @Override
    public int size() {
        return _sentences.size();
    }

    @Override
    public Sentence sentenceAt(int index) {
        // An index outside 0..size()-1 makes the ArrayList throw IndexOutOfBoundsException.
        return _sentences.get(index);
    }

    /**
     * Uses the same keys and nesting that createFromJSON reads.
     */
    @Override
    public org.json.JSONObject toJSON() {
        JSONArray sentences = new JSONArray();
        for (SentenceImpl s : _sentences) {
            JSONArray tokens = new JSONArray();
            for (TokenImpl t : s._tokens) {
                JSONObject token = new JSONObject();
                token.tryPut("text", t._text);
                token.tryPut("start", t._start);
                token.tryPut("end", t._end);
                token.tryPut("nsb", t._noSpaceBefore);
                token.tryPut("nsa", t._noSpaceAfter);
                token.tryPut("confidence", t._confidence);
                tokens.tryPut(token);
            }
            JSONObject sentence = new JSONObject();
            sentence.tryPut("confidence", s._confidence);
            sentence.tryPut("tokens", tokens);
            sentences.tryPut(sentence);
        }
        JSONObject json = new JSONObject();
        json.tryPut("sentences", sentences);
        return json;
    }

    @Override
    public String toString() {
        // An empty result gives an empty string, and sentences after the first never appear here.
        return _sentences.isEmpty() ? "" : _sentences.get(0).toString();
    }

    @Override
    public boolean equals(Object o) {
        // Both sides are serialized on every call, so the cost grows with the number of tokens;
        // hashCode uses the same text, which keeps the two consistent.
        return o instanceof DictationResultImpl && toJSON().toString().equals(((DictationResultImpl) o).toJSON().toString());
    }

    @Override
    public int hashCode() {
        return toJSON().toString().hashCode();
    }

    /**
     * Fields are package-visible so that toJSON can read them directly.
     */
    private static final class SentenceImpl implements Sentence {
        final List<TokenImpl> _tokens;
        final int _confidence;

        SentenceImpl(List<TokenImpl> tokens, int confidence) {
            _tokens = tokens;
            _confidence = confidence;
        }

        @Override
        public int size() {
            return _tokens.size();
        }

        @Override
        public Token tokenAt(int index) {
            return _tokens.get(index);
        }

        @Override
        public int getConfidenceScore() {
            return _confidence;
        }

        /**
         * A space goes between two tokens unless the first has no-space-after or the second has
         * no-space-before, and noSpace starts true so the text never begins with a space. For
         * example, "Hello" (nsa false), "," (nsb true) and "world" give "Hello, world".
         */
        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            boolean noSpace = true;
            for (TokenImpl t : _tokens) {
                if (!noSpace && !t._noSpaceBefore) {
                    text.append(' ');
                }
                text.append(t._text);
                noSpace = t._noSpaceAfter;
            }
            return text.toString();
        }
    }

    private static final class TokenImpl implements Token {
        final String _text;
        final long _start;
        final long _end;
        final boolean _noSpaceBefore;
        final boolean _noSpaceAfter;
        final float _confidence;

        TokenImpl(String text, long start, long end, boolean noSpaceBefore, boolean noSpaceAfter, float confidence) {
            _text = text;
            _start = start;
            _end = end;
            _noSpaceBefore = noSpaceBefore;
            _noSpaceAfter = noSpaceAfter;
            _confidence = confidence;
        }

        @Override
        public String getWrittenForm() {
            return _text;
        }

        @Override
        public long getStartTime() {
            return _start;
        }

        @Override
        public long getEndTime() {
            return _end;
        }

        @Override
        public boolean hasNoSpaceBeforeDirective() {
            return _noSpaceBefore;
        }

        @Override
        public boolean hasNoSpaceAfterDirective() {
            return _noSpaceAfter;
        }

        @Override
        public float getConfidenceScore() {
            return _confidence;
        }
    }
}
