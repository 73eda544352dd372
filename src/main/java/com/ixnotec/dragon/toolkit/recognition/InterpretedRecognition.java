package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONArray;
import com.ixnotec.dragon.toolkit.recognition.dictation.DictationResult;
import com.ixnotec.dragon.toolkit.recognition.dictation.internal.DictationResultImpl;
import com.ixnotec.dragon.toolkit.util.internal.ObjectUtils;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;
import com.ixnotec.dragon.toolkit.util.internal.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents one or more possible interpretations of speech.
 */
public final class InterpretedRecognition implements JSONCompliant {

    // ===============================================
    // Instance and Static Variables

    /**
     * The value for {@link #getGateConfidence()} when a gate confidence score is not available.
     */
    public static final int GATE_CONFIDENCE_UNAVAILABLE = -1;

    /**
     * These keys are shared by toJSON() and createFromJSON(), so renaming one breaks reading JSON
     * written under the old name.
     */
    private static final String KEY_CHOICES = "choices";
    private static final String KEY_PROMPT = "prompt";
    private static final String KEY_GATE_CONFIDENCE = "gate_confidence";

    private final List<Choice> _choices;
    private final String _prompt;
    private final int _gateConfidence;

    // ===============================================
    // Methods

    public InterpretedRecognition() {
        // The cast picks the String overload, giving no prompt, no choices and a gate confidence
        // of GATE_CONFIDENCE_UNAVAILABLE.
        this((String)null);
    }

    /**
     * A result built this way has no prompt; choices are added afterwards with addChoice().
     */
    public InterpretedRecognition(int gateConfidence) {
        _choices = new ArrayList<Choice>();
        _prompt = null;
        _gateConfidence = gateConfidence;
    }

    public InterpretedRecognition(String prompt) {
        _choices = new ArrayList<Choice>();
        _prompt = prompt;
        _gateConfidence = GATE_CONFIDENCE_UNAVAILABLE;
    }

    /**
     * The choices are copied into a new list, so later changes to the caller's list do not reach
     * this result.
     */
    InterpretedRecognition(List<Choice> choices, String prompt, int gateConfidence) {
        _choices = new ArrayList<Choice>(choices.size());
        _choices.addAll(choices);
        _prompt = prompt;
        _gateConfidence = gateConfidence;
    }

    /**
     * Retrieve the prompt associated with this recognition result.
     *
     * @return The prompt.
     */
    public String getPrompt() {
        return _prompt;
    }

    /**
     * Get the confidence score of the top choice of the recognition.
     *
     * @return The confidence score of the top choice, or zero if there are no choices.
     */
    public int getScore() {
        // Choice 0 is treated as the top choice. Nothing here sorts by score, so insertion order
        // decides which choice that is.
        if (!_choices.isEmpty()) {
            return _choices.get(0).getScore();
        }
        return 0;
    }

    /**
     * Get the confidence in the recognition gating decision.
     *
     * @return The confidence of the recognition gating decision, or
     *         {@link #GATE_CONFIDENCE_UNAVAILABLE} (-1) if it is not available.
     */
    public int getGateConfidence() {
        return _gateConfidence;
    }

    /**
     * Get a list of words or phrases contained within the top choice of the recognition result.
     *
     * @return A list of {@link Phrase} objects.
     */
    public List<Phrase> getPhrases() {
        // With no choices this returns a new empty list each time; otherwise it returns the top
        // choice's own list, not a copy.
        if (!_choices.isEmpty()) {
            return _choices.get(0).getPhrases();
        }
        return new ArrayList<Phrase>(0);
    }

    /**
     * Retrieves the phrase from the top choice of the recognition result that matches
     * the specified key.
     *
     * @param key
     *            The key to match.
     * @return The matching {@link Phrase}, or <code>null</code> if none match.
     */
    public Phrase getPhrase(String key) {
        if (!_choices.isEmpty()) {
            // If the top choice holds several phrases with the same key, this returns the last of
            // them, because Choice indexes phrases in a map.
            return _choices.get(0).getPhrase(key);
        }
        return null;
    }

    /**
     * Adds an alternative recognition to this result.
     *
     * @param recognitionResult
     *            The voice command transcription of the recognised speech.
     * @param recognitionType
     *            The type of recognizer that was used.
     * @param score
     *            The recognition score.
     * @param phrases
     *            List of words or phrases.
     * @param extra
     *            Additional Key/Value pairs (may be null).
     */
    public void addChoice(String recognitionResult, String recognitionType, int score, List<Phrase> phrases, Data.Dictionary extra) {
        // Choices are appended, so the first one added stays the top choice that getScore(),
        // getPhrases() and toString() read.
        Choice choice = new Choice(recognitionResult, recognitionType, score, phrases, extra);
        _choices.add(choice);
    }

    /**
     * Get the number of choices from the recognition result.
     *
     * @return The number of choices returned.
     */
    public int getChoiceCount() {
        return _choices.size();
    }

    /**
     * Get the first choice from the recognition result.
     *
     * @return The final result assumed to be the best recognition.
     */
    public Choice getFirstChoice() {
        // Unlike getScore() and getPhrases(), this does not check for an empty result. With no
        // choices, the list throws IndexOutOfBoundsException.
        return _choices.get(0);
    }

    /**
     * Get the choice <i>index</i> from the recognition result.
     *
     * @param index the index of the choices
     * @return The choice at the given index.
     */
    public Choice getChoice(int index) {
        return _choices.get(index);
    }

    @Override
    public String toString() {
        if (!_choices.isEmpty()) {
            return _choices.get(0).toString();
        }
        return "[no choices]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;

        int result = 1;
        // Choice order is part of equality and of the hash, because List equality compares element
        // by element.
        result = prime * result + ((_choices == null) ? 0 : _choices.hashCode());
        result = prime * result + _gateConfidence;
        result = prime * result + ((_prompt == null) ? 0 : _prompt.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        InterpretedRecognition other = (InterpretedRecognition)obj;

        if (_choices == null) {
            if (other._choices != null) {
                return false;
            }
        }
        else if (!_choices.equals(other._choices)) {
            return false;
        }

        if (_gateConfidence != other._gateConfidence) {
            return false;
        }
        if (_prompt == null) {
            if (other._prompt != null) {
                return false;
            }
        }
        else if (!_prompt.equals(other._prompt)) {
            return false;
        }

        return true;
    }

    /**
     * Get the recognition result represented as JSON
     *
     * @return The result represented as a {@link JSONObject}.
     */
    @Override
    public JSONObject toJSON() {
        // The JSON type built here is the toolkit's own JSONObject, returned through the org.json
        // type that the interface declares.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject ret = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        JSONArray arr = new JSONArray();
        for (Choice choice : _choices) {
            arr.tryPut(choice.toJSON());
        }
        ret.tryPut(KEY_CHOICES, arr);
        ret.tryPut(KEY_PROMPT, _prompt);
        ret.tryPut(KEY_GATE_CONFIDENCE, _gateConfidence);
        return ret;
    }

    /**
     * "choices" is required and its entries are read in order, so the top choice stays first. A
     * missing prompt becomes null, and a missing gate confidence becomes -1, which is
     * GATE_CONFIDENCE_UNAVAILABLE.
     */
    public static InterpretedRecognition createFromJSON(org.json.JSONObject json) throws JSONException {
        final org.json.JSONArray choicesJson = json.getJSONArray(KEY_CHOICES);
        List<Choice> choices = new ArrayList<Choice>(choicesJson.length());
        for (int i = 0; i < choicesJson.length(); i++) {
            choices.add(Choice.createFromJSON(choicesJson.getJSONObject(i)));
        }

        return new InterpretedRecognition(choices, json.optString(KEY_PROMPT, null), json.optInt(KEY_GATE_CONFIDENCE, GATE_CONFIDENCE_UNAVAILABLE));
    }

    /**
     * Represents one possible interpretation of speech.
     */
    public static final class Choice implements JSONCompliant {

        // ===============================================
        // Instance and Static Variables
        private static final String KEY_TRANSCRIPTION = "trans";
        private static final String KEY_RECOGNITION_TYPE = "type";
        private static final String KEY_SCORE = "score";
        private static final String KEY_PHRASES = "phrases";
        private static final String KEY_EXTRA = "extra";

        /**
         * The first five fields are written by toJSON(); the two derived fields below are rebuilt
         * from the phrases whenever a Choice is constructed.
         */
        private final String _transcription;
        private final String _recognitionType;
        private final int _score;
        private final List<Phrase> _phrases;
        private final Data.Dictionary _extra;

        // not saved to json
        private final boolean _isAllRecognized;
        /**
         * Phrases are indexed by key, including the null key. When keys repeat, the later phrase
         * replaces the earlier one in the map, but both stay in _phrases.
         */
        private final Map<String, Phrase> _phraseMap;

        // ===============================================
        // Methods

        private Choice(String text, String recognitionType, int score, List<Phrase> phrases, Data.Dictionary extra) {
            // This constructor is private, so choices are created only through addChoice(),
            // createFromJSON() and resolveUnrecognizedPhrases().
            _recognitionType = recognitionType;
            _phraseMap = new HashMap<String, Phrase>();
            _phrases = new ArrayList<Phrase>(phrases.size());

            _transcription = text;
            _score = score;
            _extra = extra;

            // keep a copy of the phrases and index them by key
            _phrases.addAll(phrases);
            // An empty phrase list leaves this true, so a choice with no phrases counts as fully
            // recognized.
            boolean isAllRecognized = true;
            for (Phrase p : phrases) {
                _phraseMap.put(p.getKey(), p);
                if (!p.isRecognized()) {
                    isAllRecognized = false;
                }
            }

            // cached for matches() and resolveUnrecognizedPhrases()
            _isAllRecognized = isAllRecognized;
        }

        public String getRecognitionType() {
            return _recognitionType;
        }

        public boolean isAllRecognized() {
            return _isAllRecognized;
        }

        /**
         * A choice containing any unrecognized phrase matches every candidate. A fully recognized
         * choice matches only when the recognition types are equal and the phrase keys are equal
         * in count and in order. Transcription and score are not compared. For example, keys [cmd,
         * contact] match [cmd, contact] but not [contact, cmd] or [cmd].
         */
        public boolean matches(Choice choice) {
            if (!this.isAllRecognized()) {
                return true;
            }

            if (!ObjectUtils.compareObjects(choice._recognitionType, this._recognitionType)) {
                return false;
            }

            // ignore extra: it may contain additional information
            int count = this._phrases.size();
            List<Phrase> candidatePhrases = choice._phrases;
            if (candidatePhrases.size() != count) {
                return false;
            }

            for (int j = 0; j < count; j++) {
                Phrase p1 = this._phrases.get(j);
                Phrase p2 = candidatePhrases.get(j);

                if (!ObjectUtils.compareObjects(p1.getKey(), p2.getKey())) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Builds a new choice in which each unrecognized phrase is replaced by a recognized phrase
         * taken from currentResult. This choice is returned as is when it is already fully
         * recognized. If allowUnmatched is false, the result is null as soon as one phrase cannot
         * be resolved. If it is true, unresolved phrases are kept, so the returned choice may
         * still be only partly recognized.
         */
        public Choice resolveUnrecognizedPhrases(InterpretedRecognition currentResult, boolean allowUnmatched) {
            if (this.isAllRecognized()) {
                return this;
            }

            List<Phrase> newPhrases = new ArrayList<Phrase>(_phrases.size());
            Data.Dictionary newExtra = null;
            // iPhr is the position of phr in _phrases. It is used as a fallback lookup position in
            // each candidate.
            int iPhr = -1;
            boolean matchFailed = false;
            for (Phrase phr : _phrases) {
                iPhr++;
                if (!phr.isRecognized()) {
                    Phrase newPhrase = null;
                    String key = phr.getKey();
                    // A phrase with a null key is never looked up, so it always counts as
                    // unmatched.
                    if (key != null) {
                        List<Choice> candidateChoices = currentResult._choices;
                        // Candidates are tried in list order, and the first one that yields a
                        // recognized phrase wins.
                        for (Choice candidateChoice : candidateChoices) {
                            if (this.matches(candidateChoice)) {
                                newPhrase = candidateChoice.getPhrase(key);
                                // If the candidate has no phrase under this key, the phrase at the
                                // same position is used instead. The index check prevents reading
                                // past the end of a shorter candidate's list.
                                if (newPhrase == null && iPhr < candidateChoice.getPhrases().size()) {
                                    // try and match on phrase index as backup
                                    newPhrase = candidateChoice.getPhrases().get(iPhr);
                                }

                                if (newPhrase != null && newPhrase.isRecognized()) {
                                    // if possible, preserve the extra dictionary data
                                    if (newExtra == null) {
                                        newExtra = candidateChoice._extra;
                                    } else if (candidateChoice._extra != null) {
                                        // on conflicting sections, the later choice's value wins;
                                        // the merge goes into a copy, as newExtra may be a
                                        // candidate's own dictionary
                                        Data.Dictionary merged = new Data.Dictionary();
                                        merged.putAll(newExtra);
                                        merged.putAll(candidateChoice._extra);
                                        newExtra = merged;
                                    }
                                    break;
                                }
                                // The replacement was missing or still unrecognized, so the search
                                // continues with the next candidate.
                                newPhrase = null;
                            }
                        }
                    }

                    if (newPhrase == null) {
                        if (allowUnmatched) {
                            newPhrases.add(phr); // keep the old phrase info
                        }
                        else {
                            Logger.warn(this, "Unable to resolve unrecognized phrases in " + _transcription);
                            matchFailed = true;
                            // Stop at the first phrase that cannot be resolved; the partly built
                            // list is then discarded.
                            break;
                        }
                    }
                    else {
                        newPhrases.add(newPhrase);
                    }
                }
                else {
                    newPhrases.add(phr);
                }
            }

            if (matchFailed) {
                return null;
            }
            else {
                // The transcription is rebuilt from the resolved phrases rather than copied, while
                // the type and score are kept from this choice. The constructor recomputes
                // isAllRecognized for the new phrase list.
                return new Choice(StringUtils.joinStrings(newPhrases, " "), _recognitionType, _score, newPhrases, newExtra);
            }
        }

        /**
         * Get the confidence score of this choice.
         *
         * @return The confidence score of this choice.
         */
        public int getScore() {
            return _score;
        }

        public List<Phrase> getPhrases() {
            // returns the internal list, not a copy
            return _phrases;
        }

        /**
         * Retrieves the {@link Phrase} with the specified key within this choice.
         *
         * @param key
         *            the key (or a null string, which will match only phrases which have no key
         *            value) used to select the {@link Phrase} that is to be retrieved.
         * @return The {@link Phrase} associated with the key, or null if none exists.
         */
        public Phrase getPhrase(String key) {
            // NOTE: remember that phrases with null keys must be found and returned
            return _phraseMap.get(key);
        }

        public Data.Dictionary getExtra() {
            return _extra;
        }

        @Override
        public String toString() {
            return _transcription;
        }

        @Override
        public int hashCode() {
            final int prime = 31;

            int result = 1;
            result = prime * result + ((_extra == null) ? 0 : _extra.hashCode());
            result = prime * result + (_isAllRecognized ? 1231 : 1237);
            // _phraseMap is derived from _phrases, so it agrees with them for every choice built
            // by the constructor.
            result = prime * result + ((_phraseMap == null) ? 0 : _phraseMap.hashCode());
            result = prime * result + ((_phrases == null) ? 0 : _phrases.hashCode());
            result = prime * result + ((_recognitionType == null) ? 0 : _recognitionType.hashCode());
            result = prime * result + _score;
            result = prime * result + ((_transcription == null) ? 0 : _transcription.hashCode());

            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }

            Choice other = (Choice)obj;

            if (_extra == null) {
                if (other._extra != null) {
                    return false;
                }
            }
            else if (!_extra.equals(other._extra)) {
                return false;
            }

            if (_isAllRecognized != other._isAllRecognized) {
                return false;
            }
            if (_phraseMap == null) {
                if (other._phraseMap != null) {
                    return false;
                }
            }
            else if (!_phraseMap.equals(other._phraseMap)) {
                return false;
            }
            if (_phrases == null) {
                if (other._phrases != null) {
                    return false;
                }
            }
            else if (!_phrases.equals(other._phrases)) {
                return false;
            }
            if (_recognitionType == null) {
                if (other._recognitionType != null) {
                    return false;
                }
            }
            else if (!_recognitionType.equals(other._recognitionType)) {
                return false;
            }
            if (_score != other._score) {
                return false;
            }
            if (_transcription == null) {
                if (other._transcription != null) {
                    return false;
                }
            }
            else if (!_transcription.equals(other._transcription)) {
                return false;
            }

            return true;
        }

        @Override
        public JSONObject toJSON() {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject ret = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

            ret.tryPut(KEY_TRANSCRIPTION, _transcription);
            ret.tryPut(KEY_RECOGNITION_TYPE, _recognitionType);
            ret.tryPut(KEY_SCORE, _score);

            // Extra is written only when it is present; createFromJSON() then reads the missing
            // key back as null.
            if (_extra != null) {
                ret.tryPut(KEY_EXTRA, _extra);
            }

            JSONArray arr = new JSONArray();
            for (Phrase phrase : _phrases) {
                arr.tryPut(phrase.toJSON());
            }
            ret.tryPut(KEY_PHRASES, arr);

            return ret;
        }

        /**
         * Transcription, type, score and phrases are required, and a missing one throws
         * JSONException. Extra is optional.
         */
        public static Choice createFromJSON(org.json.JSONObject json) throws JSONException {
            String trans = json.getString(KEY_TRANSCRIPTION);
            String recType = json.getString(KEY_RECOGNITION_TYPE);
            int score = json.getInt(KEY_SCORE);

            final org.json.JSONArray phrasesJsonArr = json.getJSONArray(KEY_PHRASES);
            final List<Phrase> phrases = new ArrayList<Phrase>(phrasesJsonArr.length());
            for (int i = 0; i < phrasesJsonArr.length(); i++) {
                phrases.add(Phrase.createFromJSON(phrasesJsonArr.getJSONObject(i)));
            }

            final JSONObject extraJson = json.optJSONObject(KEY_EXTRA);
            final Data.Dictionary extra = extraJson != null ? Data.Dictionary.createFromJSON(extraJson) : null;

            return new Choice(trans, recType, score, phrases, extra);
        }
    }

    /**
     * Represents a word or group of words as part of a recognition result. Instances of this class
     * will be present as the result of calling {@link Choice#getPhrases()}.
     */
    public static final class Phrase implements JSONCompliant {

        private static final String KEY_KEY = "key";
        private static final String KEY_WORDS = "words";
        private static final String KEY_TRANSCRIPTION = "trans";
        private static final String KEY_EXTRA = "extra";
        private static final String KEY_ISRECOGNIZED = "isrecognized";
        private static final String KEY_DICTATIONRESULT = "dictresult";

        // ===============================================
        // Instance and Static Variables
        private final String _key; // required (may be null)
        private final String _transcription; // required
        private final ReadOnlyList<Word> _words; // required
        private final Data.Dictionary _extra; // may be null
        private final DictationResult _dictationResult; // may be null
        private final boolean _isRecognized;

        // ===============================================
        // Methods

        /**
         * Creates a new {@code Phrase} instance representing a phrase within the recognition
         * result.
         *
         * @param key
         *            a {@code String} containing the key associated with this phrase.
         * @param transcription
         *            a {@code String} containing the transcription for an <i>observable
         *            phrase</i>.
         * @param words
         *            a list of {@link Word}s that contains the individual words that make up this
         *            <i>observable phrase</i>, in order. The value of {@code words} may be
         *            {@code null}, in which case this {@code Phrase} instance will be created
         *            with an {@linkplain #getWords() empty list of words}.
         * @param extra
         *            Additional key/value pairs.
         * @param isRecognized
         *            whether this phrase was recognized.
         */
        public Phrase(String key, String transcription, List<Word> words, Data.Dictionary extra, boolean isRecognized) {
            this(key, transcription, words, null, extra, isRecognized);
        }

        /**
         * dict supplies the transcription through toString(), so it must not be null. A phrase
         * built this way is always marked recognized and has no words.
         */
        public Phrase(String key, DictationResult dict, Data.Dictionary extra) {
            this(key, dict.toString(), null, dict, extra, true);
        }

        private Phrase(String key, String transcription, List<Word> words, DictationResult dict, Data.Dictionary extra,
                boolean isRecognized) {
            // A phrase marked recognized must carry either a dictation result or at least one
            // word; otherwise the JUnit assertion fails. An unrecognized phrase may have neither.
            Assert.assertTrue(!isRecognized || dict != null || (words != null && !words.isEmpty())); // a recognized phrase needs a dictation result or words
            _key = key;
            _transcription = transcription;
            if (words != null) {
                // The given words are wrapped in a ReadOnlyList. With null words, an empty list is
                // used, so _words is never null for a Phrase built here.
                _words = new ReadOnlyList<Word>(words);
            }
            else {
                _words = new ReadOnlyList<Word>();
            }
            _extra = extra;
            _dictationResult = dict;
            _isRecognized = isRecognized;
        }

        /**
         * Returns the key which is associated with this {@code Phrase}.
         *
         * @return the key associated with this {@code Phrase} as a {@code String}.
         */
        public String getKey() {
            return _key;
        }

        /**
         * Returns whether this phrase was recognized.
         *
         * @return true if this phrase was recognized, false otherwise.
         */
        public boolean isRecognized() {
            return _isRecognized;
        }

        /**
         * Return the individual words that make up this <i>observable phrase</i>.
         * <p>
         * The positions of the elements in the returned list correspond to the sequence of the
         * words that make up the phrase.
         * </p>
         *
         * @return a {@code List} containing {@link Word}s that hold the individual words of the
         *         observable phrase.
         */
        public List<Word> getWords() {
            // returns the internal read-only list, not a copy
            return _words;
        }

        /**
         * Retrieves the start time, in milliseconds, of the first word in this phrase.
         * <p>
         * If timing is not supported (as indicated by {@link Word#isTimingSupported()}) of the
         * first {@link Word} for the phrase, then this value will be zero.
         * </p>
         *
         * @return the start time, measured in milliseconds from the start of the speech input,
         * of the first {@link Word} for this phrase.
         * @see #getEndTime()
         * @see Word#getStartTime()
         */
        public long getStartTime() {
            // A phrase with no words reports 0, which is the same value as
            // Word.TIMING_NOT_SUPPORTED.
            long startTime = 0L;
            if (!_words.isEmpty()) {
                startTime = _words.get(0).getStartTime();
            }
            return startTime;
        }

        /**
         * Retrieves the end time, in milliseconds, of the last word for this phrase.
         *
         * <p>
         * If timing is not supported (as indicated by {@link Word#isTimingSupported()}) of the
         * last {@link Word} for the phrase, then this value will be zero.
         * </p>
         *
         * @return the end time, measured in milliseconds from the start of the speech input,
         * of the last {@link Word} for this phrase.
         * @see #getStartTime()
         * @see Word#getEndTime()
         */
        public long getEndTime() {
            long endTime = 0L;
            if (!_words.isEmpty()) {
                // The end time comes from the last word only. For example, with words spanning
                // 120–400 ms and 410–800 ms, getStartTime() is 120 and getEndTime() is 800.
                endTime = _words.get(_words.size() - 1).getEndTime();
            }
            return endTime;
        }

        public Data.Dictionary getExtra() {
            return _extra;
        }

        public DictationResult getDictationResult() {
            return _dictationResult;
        }

        @Override
        public String toString() {
            return _transcription;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((_dictationResult == null) ? 0 : _dictationResult.hashCode());
            result = prime * result + ((_extra == null) ? 0 : _extra.hashCode());
            result = prime * result + (_isRecognized ? 1231 : 1237);
            result = prime * result + ((_key == null) ? 0 : _key.hashCode());
            result = prime * result + ((_transcription == null) ? 0 : _transcription.hashCode());
            result = prime * result + ((_words == null) ? 0 : _words.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Phrase other = (Phrase) obj;
            if (_dictationResult == null) {
                if (other._dictationResult != null)
                    return false;
            } else if (!_dictationResult.equals(other._dictationResult))
                return false;
            if (_extra == null) {
                if (other._extra != null)
                    return false;
            } else if (!_extra.equals(other._extra))
                return false;
            if (_isRecognized != other._isRecognized)
                return false;
            if (_key == null) {
                if (other._key != null)
                    return false;
            } else if (!_key.equals(other._key))
                return false;
            if (_transcription == null) {
                if (other._transcription != null)
                    return false;
            } else if (!_transcription.equals(other._transcription))
                return false;
            if (_words == null) {
                if (other._words != null)
                    return false;
            } else if (!_words.equals(other._words))
                return false;
            return true;
        }

        @Override
        public JSONObject toJSON() {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject ret = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

            // Extra and the dictation result are written only when present and are read back as
            // null when absent. The words and the recognized flag are always written.
            ret.tryPut(KEY_KEY, _key);
            ret.tryPut(KEY_TRANSCRIPTION, _transcription);
            if (_extra != null) {
                ret.tryPut(KEY_EXTRA, _extra.toJSON());
            }
            ret.tryPutList(KEY_WORDS, _words);
            ret.tryPut(KEY_ISRECOGNIZED, _isRecognized);
            if (_dictationResult != null) {
                ret.tryPut(KEY_DICTATIONRESULT, _dictationResult.toJSON());
            }

            return ret;
        }

        /**
         * Words and isrecognized are required. Restoring a phrase marked recognized with an empty
         * words array and no "dictresult" fails the constructor's assertion.
         */
        public static Phrase createFromJSON(org.json.JSONObject json) throws JSONException {
            String key = json.optString(KEY_KEY, null);
            String trans = json.getString(KEY_TRANSCRIPTION);
            boolean isRecognized = json.getBoolean(KEY_ISRECOGNIZED);

            final org.json.JSONArray wordsJsonArr = json.getJSONArray(KEY_WORDS);
            final List<Word> words = new ArrayList<Word>(wordsJsonArr.length());
            for (int i = 0; i < wordsJsonArr.length(); i++) {
                words.add(Word.createFromJSON(wordsJsonArr.getJSONObject(i)));
            }

            final JSONObject extraJson = json.optJSONObject(KEY_EXTRA);
            final Data.Dictionary extra = extraJson != null ? Data.Dictionary.createFromJSON(extraJson) : null;

            final JSONObject dictationResultJson = json.optJSONObject(KEY_DICTATIONRESULT);
            final DictationResult dictationResult = dictationResultJson != null ? DictationResultImpl.createFromJSON(dictationResultJson) : null;

            return new Phrase(key, trans, words, dictationResult, extra, isRecognized);
        }
    }

    /**
     * Represents an individual word from within a <i>phrase</i>.
     * <p>
     * Instances of this class will be present as the result of calling {@link Phrase#getWords()}.
     * </p>
     */
    public static final class Word implements JSONCompliant {
        // ===============================================
        // Public Static Constants

        /**
         * Indicates that timing information has not been supplied for an observable event (such as an observable word).
         */
        public static final int TIMING_NOT_SUPPORTED = 0;

        // ===============================================
        // Instance and Static Variables
        private static final String KEY_TEXT = "text";
        private static final String KEY_FULLTEXT = "fulltext";
        private static final String KEY_PRON = "pron";
        private static final String KEY_START = "start";
        private static final String KEY_END = "end";

        /**
         * A start and end of TIMING_NOT_SUPPORTED (0) mean the word has no timing.
         */
        private final String _text; // required
        private final String _fullText; // optional
        private final String _pron; // optional
        private final long _start; // optional
        private final long _end; // optional

        // ===============================================
        // Methods

        /**
         * Constructs a new {@code Word} instance representing an individual word within a <i>phrase</i>.
         * @param text
         *            The base {@code text} portion of this observable unit.
         * @param fullText
         *            A {@code String} containing the <i>marked up</i> version of the base {@code text}, or null if there is no markup.
         * @param pron
         *            A {@code String} containing the pronunciation of the word.
         * @param start
         *            the time that this word started, measured in milliseconds from the start of the
         *            input speech. This value will be zero if the recognition result does not
         *            contain timing information, which can be tested using {@link #isTimingSupported()}.
         *            For most use-cases use {@link #getStartTime()} to get the start time of the first <code>Word</code> in a <code>Phrase</code> or
         *            <code>Choice</code>.
         * @param end
         *            the time that this word ended, measured in milliseconds from the start of the
         *            input speech. For result types that do not supply a value this time value will
         *            be {@value #TIMING_NOT_SUPPORTED}.
         */
        public Word(String text, String fullText, String pron, long start, long end) {
            _text = text;
            _fullText = fullText;
            _pron = pron;
            _start = start;
            _end = end;
        }

        /**
         * Returns the text of the observable unit this {@code Word} represents.
         * <p>
         * Use the {@link #getFullText()} method to access the text which was
         * marked up as the <i>output text</i>.
         * </p>
         *
         * @return a {@code String} that contains the text that was recognized for this individual unit.
         */
        public String getText() {
            return _text;
        }

        /**
         * Returns the <i>marked up</i> version of the text.
         * <p>
         * If there is no such markup, then this will be the value returned by the
         * {@link #getText()} method.
         * </p>
         *
         * @return A {@code String} containing the <i>marked up</i> version of the
         *         <i>base text</i> or the <i>base text</i> unmodified if there is no markup.
         */
        public String getFullText() {
            // A word without markup falls back to its plain text, so this returns null only when
            // the text itself is null.
            return _fullText != null ? _fullText : _text;
        }

        /**
         * Returns the pronunciation of the word.
         *
         * @return a {@code String} containing the pronunciation, or null if none was supplied.
         */
        public String getPronunciation() {
            return _pron;
        }

        /**
         * Retrieves the time that this word started, measured in milliseconds from the start of the
         * input speech.
         *
         * @return the start time, in milliseconds, of this word.
         * @see #getEndTime()
         * @see Phrase#getStartTime()
         *
         */
        public long getStartTime() {
            return _start;
        }

        /**
         * Retrieves the time that this word ended, measured in milliseconds from the start of the
         * input speech.
         * <p>
         * For most use-cases use {@link Phrase#getEndTime()} to get the end time of the last word
         * in a phrase.
         * </p>
         *
         * @return the end time, in milliseconds, of this word.
         * @see Phrase#getStartTime()
         */
        public long getEndTime() {
            return _end;
        }

        /**
         * Tests whether or not timing information is supplied for this <i>Word</i>.
         *
         * @return <code>true</code> if timing information is supplied, or <code>false</code>
         *         if timing is not supported for this word.
         * @see #getStartTime()
         * @see #getEndTime()
         */
        public boolean isTimingSupported() {
            // Timing counts as supplied if either time is non-zero. For example, start 0 and end
            // 350 gives true, because a word may begin right at the start of the input; start 0
            // and end 0 gives false.
            return _start != TIMING_NOT_SUPPORTED || _end != TIMING_NOT_SUPPORTED;
        }

        @Override
        public JSONObject toJSON() {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject ret = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

            ret.tryPut(KEY_TEXT, _text);
            ret.tryPut(KEY_FULLTEXT, _fullText);
            ret.tryPut(KEY_PRON, _pron);
            ret.tryPut(KEY_START, _start);
            ret.tryPut(KEY_END, _end);

            return ret;
        }

        public static Word createFromJSON(org.json.JSONObject json) throws JSONException {
            String text = json.getString(KEY_TEXT);
            // The full text and pronunciation are optional and become null when missing, which
            // keeps getFullText() falling back to the plain text.
            String fullText = json.optString(KEY_FULLTEXT, null);
            String pron = json.optString(KEY_PRON, null);
            int start = json.getInt(KEY_START);
            int end = json.getInt(KEY_END);

            return new Word(text, fullText, pron, start, end);
        }

        @Override
        public String toString() {
            return _text;
        }

        @Override
        public int hashCode() {
            final int prime = 31;

            int result = 1;
            // Each long time is folded into an int by XOR-ing its high and low 32 bits, the same
            // way Long.hashCode() does.
            result = prime * result + (int)(_end ^ (_end >>> 32));
            result = prime * result + ((_fullText == null) ? 0 : _fullText.hashCode());
            result = prime * result + ((_pron == null) ? 0 : _pron.hashCode());
            result = prime * result + (int)(_start ^ (_start >>> 32));
            result = prime * result + ((_text == null) ? 0 : _text.hashCode());

            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }

            Word other = (Word)obj;

            if (_end != other._end) {
                return false;
            }
            if (_fullText == null) {
                if (other._fullText != null) {
                    return false;
                }
            }
            else if (!_fullText.equals(other._fullText)) {
                return false;
            }
            if (_pron == null) {
                if (other._pron != null) {
                    return false;
                }
            }
            else if (!_pron.equals(other._pron)) {
                return false;
            }
            if (_start != other._start) {
                return false;
            }
            if (_text == null) {
                if (other._text != null) {
                    return false;
                }
            }
            else if (!_text.equals(other._text)) {
                return false;
            }

            return true;
        }
    }
}
