/*
 * Holds the result of a speaker and language analysis: a final or preliminary flag, a list of
 * speakers, and a list of scored languages. Each speaker carries candidate identity matches, the
 * audio time intervals attributed to it, and a gender character with a confidence. Every type
 * writes itself to JSON through toJSON and is rebuilt by its static createFromJSON, which reads
 * back the same key constants; the outer class delegates each list element to the nested type's
 * own methods. Instances are filled through mostly package-private add and set methods, and public
 * getters hand out ReadOnlyList wrappers, so outside code reads but does not edit the lists.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Speaker and language results, flagged as final or preliminary.
 */
public final class NVSLResult implements JSONCompliant {

    /**
     * Result for a single speaker.
     */
    public static class Speaker implements JSONCompliant {

        /**
         * JSON key names for one speaker object; toJSON and createFromJSON must agree on these
         * strings, so renaming one breaks reading previously written results.
         */
        private static final String        KEY_ENTRIES  = "entries";
        private static final String        KEY_INTERVALS  = "intervals";
        private static final String        KEY_GENDER     = "gender";
        private static final String        KEY_GENDERCONF = "genderconf";

        /**
         * Both lists keep insertion order, and that order is what toJSON writes and what equals
         * compares.
         */
        private final List<IdentEntry>     _entries       = new ArrayList<IdentEntry>();
        private final List<Interval>       _intervals     = new ArrayList<Interval>();
        /**
         * Until setGenderResult runs, the gender is the char with code zero and the confidence is
         * 0, and those defaults are what toJSON writes.
         */
        private char                       _genderChar;
        private int                        _genderConfidence;

        /**
         * Package-private, so outside code gets speakers only from this package or from
         * createFromJSON.
         */
        Speaker() {

        }

        /**
         * Appends without checking for duplicates or null; the same entry added twice appears
         * twice in JSON and counts twice in equals.
         */
        void addIdentEntry(IdentEntry identEntry) {
            _entries.add(identEntry);
        }

        void addInterval(Interval interval) {
            _intervals.add(interval);
        }

        /**
         * Sets gender and confidence together, replacing any earlier pair.
         */
        void setGenderResult(char genderChar, int genderConfidence) {
            _genderChar = genderChar;
            _genderConfidence = genderConfidence;
        }

        /**
         * Returns an unmodifiable list of possible matches found for this speaker.
         */
        public List<IdentEntry> getIdentEntries() {
            return new ReadOnlyList<IdentEntry>(_entries);
        }

        /**
         * Returns the list of possible matches found for this speaker.
         */
        List<IdentEntry> getOrgIdentEntries() {
            // Hands out the internal list itself, unlike getIdentEntries; changes made through it
            // alter this speaker's JSON output, equals and hashCode.
            return _entries;
        }

        /**
         * Returns an unmodifiable list of time intervals for this speaker.
         */
        public List<Interval> getIntervals() {
            return new ReadOnlyList<NVSLResult.Interval>(_intervals);
        }

        /**
         * Returns the caller's predicted gender.
         */
        public char getGenderChar() {
            return _genderChar;
        }

        /**
         * Returns the caller's gender classification confidence score.
         */
        public int getGenderConfidence() {
            return _genderConfidence;
        }

        @Override
        public JSONObject toJSON() {
            // The toolkit JSONObject is returned as an org.json JSONObject, so it is a subtype of
            // it; tryPut is the toolkit method used for every field here.
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject speakerObj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            speakerObj.tryPut(KEY_GENDERCONF, _genderConfidence);
            speakerObj.tryPut(KEY_GENDER, _genderChar);

            // Entries are serialized one by one through IdentEntry.toJSON in list order, and
            // intervals follow the same pattern below.
            JSONArray entriesArr = new JSONArray();
            for (IdentEntry identEntry : _entries) {
                entriesArr.put(identEntry.toJSON());
            }
            speakerObj.tryPut(KEY_ENTRIES, entriesArr);

            JSONArray intervalsArr = new JSONArray();
            for (Interval interval : _intervals) {
                intervalsArr.put(interval.toJSON());
            }
            speakerObj.tryPut(KEY_INTERVALS, intervalsArr);
            return speakerObj;
        }

        /**
         * Rebuilds a speaker from the shape toJSON writes: gender fields first, then entries and
         * intervals in array order; a missing key or a wrong type makes the org.json getters throw
         * JSONException, so incomplete input fails instead of yielding defaults.
         */
        public static Speaker createFromJSON(final JSONObject jsonObj) throws JSONException {
            // The gender is read as an int and narrowed to char, so a stored number 77 becomes
            // 'M'; values above 65535 keep only their low 16 bits.
            final char genderChar = (char) jsonObj.getInt(KEY_GENDER);
            final int genderConf = jsonObj.getInt(KEY_GENDERCONF);
            final Speaker speaker = new Speaker();
            speaker.setGenderResult(genderChar, genderConf);
            JSONArray entriesArr = jsonObj.getJSONArray(KEY_ENTRIES);
            for (int i = 0; i < entriesArr.length(); i++) {
                JSONObject entryObj = entriesArr.getJSONObject(i);
                IdentEntry entry = IdentEntry.createFromJSON(entryObj);
                speaker.addIdentEntry(entry);
            }
            JSONArray intervalsArr = jsonObj.getJSONArray(KEY_INTERVALS);
            for (int i = 0; i < intervalsArr.length(); i++) {
                JSONObject intervalObj = intervalsArr.getJSONObject(i);
                Interval interval = Interval.createFromJSON(intervalObj);
                speaker.addInterval(interval);
            }
            return speaker;
        }

        @Override
        public int hashCode() {
            // Combines the same four fields that equals compares, so equal speakers hash alike;
            // list hash codes depend on element order.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((_entries == null) ? 0 : _entries.hashCode());
            result = prime * result + ((_intervals == null) ? 0 : _intervals.hashCode());
            result = prime * result + _genderConfidence;
            result = prime * result + _genderChar;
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
            // An instanceof check, unlike the getClass check in the other nested types, so
            // instances of a subclass of Speaker pass it.
            if (!(obj instanceof Speaker)) {
                return false;
            }
            Speaker other = (Speaker) obj;
            if (_genderConfidence != other._genderConfidence) {
                return false;
            }
            if (_genderChar != other._genderChar) {
                return false;
            }
            // List equality compares element by element in order, so two speakers with the same
            // entries in a different order are unequal.
            if (_entries == null) {
                if (other._entries != null) {
                    return false;
                }
            } else if (!_entries.equals(other._entries)) {
                return false;
            }
            if (_intervals == null) {
                if (other._intervals != null) {
                    return false;
                }
            } else if (!_intervals.equals(other._intervals)) {
                return false;
            }
            return true;
        }

    }

    /**
     * Possible match for one user.
     */
    public static class IdentEntry implements JSONCompliant {
        /**
         * JSON key names for one identity match, shared by toJSON and createFromJSON.
         */
        private final static String KEY_VOICEID     = "voiceid";
        private final static String KEY_RAWSCORE    = "rawscore";
        private final static String KEY_MAPPEDSCORE = "mappedscore";

        /**
         * The matched user's identifier.
         */
        public String               voiceId;
        /**
         * The raw output from the verification process.
         */
        public int                  rawScore;
        /**
         * Score mapped from the raw score.
         */
        public int                  mappedScore;

        /**
         * Package-private; outside code obtains entries only through a speaker's getters or
         * createFromJSON.
         */
        IdentEntry(String voiceId, int rawScore, int mappedScore) {
            super();
            this.voiceId = voiceId;
            this.rawScore = rawScore;
            this.mappedScore = mappedScore;
        }

        @Override
        public JSONObject toJSON() {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject identEntryObject = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            // A null voiceId is passed to tryPut as is; createFromJSON reads this key with
            // getString, which throws when the key is absent.
            identEntryObject.tryPut(KEY_VOICEID, voiceId);
            identEntryObject.tryPut(KEY_RAWSCORE, rawScore);
            identEntryObject.tryPut(KEY_MAPPEDSCORE, mappedScore);
            return identEntryObject;
        }

        /**
         * All three keys are required; any missing or non-convertible value throws JSONException
         * and no entry is built.
         */
        public static IdentEntry createFromJSON(final JSONObject jsonObj) throws JSONException {
            final String voiceId = jsonObj.getString(KEY_VOICEID);
            final int rawScore = jsonObj.getInt(KEY_RAWSCORE);
            final int mappedScore = jsonObj.getInt(KEY_MAPPEDSCORE);
            return new IdentEntry(voiceId, rawScore, mappedScore);
        }

        /**
         * Uses the same three fields as equals, so entries that compare equal also hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + rawScore;
            result = prime * result + mappedScore;
            result = prime * result + ((voiceId == null) ? 0 : voiceId.hashCode());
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
            // Requires the exact same class, so a subclass instance never equals an IdentEntry.
            if (getClass() != obj.getClass()) {
                return false;
            }
            IdentEntry other = (IdentEntry) obj;
            if (rawScore != other.rawScore) {
                return false;
            }
            if (mappedScore != other.mappedScore) {
                return false;
            }
            if (voiceId == null) {
                if (other.voiceId != null) {
                    return false;
                }
            } else if (!voiceId.equals(other.voiceId)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Interval, used to map a piece of the audio with a speaker.
     */
    public static class Interval implements JSONCompliant {
        /**
         * JSON key names for the interval bounds.
         */
        private static final String KEY_START = "start";
        private static final String KEY_END = "end";

        /**
         * Start time of the interval.
         */
        public float                startInterval;

        /**
         * End time of the interval.
         */
        public float                endInterval;

        /**
         * Stores both bounds as given, with no check that start is at most end.
         */
        Interval(float startInterval, float endInterval) {
            this.startInterval = startInterval;
            this.endInterval = endInterval;
        }

        @Override
        public JSONObject toJSON() {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject intervalObj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            // Bounds are handed to tryPut as floats; createFromJSON reads them back as doubles and
            // narrows them again.
            intervalObj.tryPut(KEY_START, startInterval);
            intervalObj.tryPut(KEY_END, endInterval);
            return intervalObj;
        }

        public static Interval createFromJSON(final JSONObject jsonObj) throws JSONException {
            // getDouble then a cast to float: 1.5 comes back exactly, while a decimal such as 0.1
            // is parsed as a double and rounded to the nearest float.
            final float start = (float)jsonObj.getDouble(KEY_START );
            final float end = (float)jsonObj.getDouble(KEY_END );
            return new Interval(start, end);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // floatToIntBits turns each float's bit pattern into an int so it can enter the
            // 31-based hash.
            result = prime * result + Float.floatToIntBits(startInterval);
            result = prime * result + Float.floatToIntBits(endInterval);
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
            Interval other = (Interval) obj;
            // Bounds are compared with ==, the primitive float comparison.
            if (startInterval != other.startInterval) {
                return false;
            }
            if (endInterval != other.endInterval) {
                return false;
            }
            return true;
        }

    }

    /**
     * A candidate language with its code, display name and score; all fields are final, so an
     * instance never changes after construction.
     */
    public static class Language implements JSONCompliant {

        /**
         * JSON key names for a language; note the camel case, unlike the lower-case keys of the
         * other types.
         */
        private static final String   KEY_LANGCODE  = "langCode";
        private static final String   KEY_LANGDESCR = "langDescr";
        private static final String   KEY_SCORE     = "score";

        /**
         * Language code (e.g. en_US)
         */
        public final String           langCode;
        /**
         * Name of the language corresponding to langCode.
         */
        public final String           langDescr;

        /**
         * Language score
         */
        public final int              score;

        /**
         * Package-private; languages reach callers through getLanguages or createFromJSON.
         */
        Language(String langCode, String langDescr, int score) {
            this.langCode = langCode;
            this.langDescr = langDescr;
            this.score = score;
        }

        @Override
        public JSONObject toJSON() {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject obj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            obj.tryPut(KEY_LANGCODE, langCode);
            obj.tryPut(KEY_LANGDESCR, langDescr);
            obj.tryPut(KEY_SCORE, score);
            return obj;
        }

        /**
         * All three keys are required; getString and getInt throw JSONException on a missing key.
         */
        public static Language createFromJSON(final JSONObject jsonObj) throws JSONException {
            final String langCode = jsonObj.getString(KEY_LANGCODE);
            final String langDescr = jsonObj.getString(KEY_LANGDESCR);
            final int score = jsonObj.getInt(KEY_SCORE);
            return new Language(langCode, langDescr, score);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Hashes the same three fields that equals compares.
            result = prime * result + score;
            result = prime * result + ((langCode == null) ? 0 : langCode.hashCode());
            result = prime * result + ((langDescr == null) ? 0 : langDescr.hashCode());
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
            Language other = (Language) obj;
            if (score != other.score) {
                return false;
            }
            if (langCode == null) {
                if (other.langCode != null) {
                    return false;
                }
            } else if (!langCode.equals(other.langCode)) {
                return false;
            }
            if (langDescr == null) {
                if (other.langDescr != null) {
                    return false;
                }
            } else if (!langDescr.equals(other.langDescr)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Top-level JSON keys; the flag is stored under "final", which differs from the field name.
     */
    private static final String     KEY_ISFINAL         = "final";
    private static final String     KEY_SPEAKERS        = "speakers";
    private static final String     KEY_LANGUAGES       = "languages";

    /**
     * Both lists keep insertion order, which toJSON preserves and equals compares.
     */
    private final List<Speaker>     _speakers           = new ArrayList<Speaker>();
    private final List<Language>    _languages          = new ArrayList<Language>();
    /**
     * Set only by the constructor; no method here changes it afterwards.
     */
    private boolean                 _isFinal;

    /**
     * Starts with empty speaker and language lists; callers add to them afterwards.
     */
    public NVSLResult(boolean isFinal) {
        super();
        _isFinal = isFinal;
    }

    /**
     * Adds a speaker to the list of speakers.
     */
    public void addSpeaker(Speaker spkr) {
        // Public, unlike addLanguage, so callers outside the package can append speakers; no
        // duplicate check is made.
        _speakers.add(spkr);
    }

    /**
     * Adds a language to the list of languages.
     */
    void addLanguage(Language lang) {
        // Package-private, so languages are added only by code in this package, including
        // createFromJSON.
        _languages.add(lang);
    }

    /**
     * Returns an unmodifiable list of all speakers recognized.
     */
    public List<Speaker> getSpeakers() {
        // Wraps the internal list in a ReadOnlyList so callers cannot add or remove speakers
        // through it.
        return new ReadOnlyList<Speaker>(_speakers);
    }

    /**
     * Returns an unmodifiable list of all languages recognized.
     */
    public List<Language> getLanguages() {
        return new ReadOnlyList<Language>(_languages);
    }

    /**
     * Returns true if the result is final, otherwise the result is preliminary.
     */
    public boolean isFinal() {
        return _isFinal;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the constants Boolean.hashCode returns for true and false.
        result = prime * result + (_isFinal ? 1231 : 1237);
        result = prime * result + ((_speakers == null) ? 0 : _speakers.hashCode());
        result = prime * result + ((_languages == null) ? 0 : _languages.hashCode());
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
        // An instanceof check; the class is final, so only NVSLResult instances reach the field
        // comparisons.
        if (!(obj instanceof NVSLResult)) {
            return false;
        }
        NVSLResult other = (NVSLResult) obj;
        // Flag first, then speakers and languages in list order, so a preliminary and a final
        // result with the same content are unequal.
        if (_isFinal != other._isFinal) {
            return false;
        }
        if (_speakers == null) {
            if (other._speakers != null) {
                return false;
            }
        } else if (!_speakers.equals(other._speakers)) {
            return false;
        }
        if (_languages == null) {
            if (other._languages != null) {
                return false;
            }
        } else if (!_languages.equals(other._languages)) {
            return false;
        }
        return true;
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject resultObj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        // Writes the flag, then the speakers array, then the languages array; empty lists still
        // produce empty arrays, so createFromJSON finds both keys.
        resultObj.tryPut(KEY_ISFINAL, _isFinal);

        JSONArray spkrsArr = new JSONArray();
        for (Speaker speaker : _speakers) {
            spkrsArr.put(speaker.toJSON());
        }
        resultObj.tryPut(KEY_SPEAKERS, spkrsArr);

        JSONArray langArr = new JSONArray();
        for (Language lang : _languages) {
            langArr.put(lang.toJSON());
        }
        resultObj.tryPut(KEY_LANGUAGES, langArr);
        return resultObj;
    }

    /**
     * Reverses toJSON: reads the flag, creates the result, then appends speakers and languages in
     * array order through addSpeaker and addLanguage.
     */
    public static NVSLResult createFromJSON(final JSONObject jsonObj) throws JSONException {
        // org.json getBoolean accepts a boolean or the strings "true" or "false" in any case, and
        // throws JSONException for anything else.
        final boolean isFinal = jsonObj.getBoolean(KEY_ISFINAL);
        NVSLResult result = new NVSLResult(isFinal);
        // Both arrays are required even when empty; a missing key throws before any speaker is
        // added.
        JSONArray spkrsArr = jsonObj.getJSONArray(KEY_SPEAKERS);
        for (int i = 0; i < spkrsArr.length(); i++) {
            JSONObject speakerObj = spkrsArr.getJSONObject(i);
            Speaker speaker = Speaker.createFromJSON(speakerObj);
            result.addSpeaker(speaker);
        }
        JSONArray langsArr = jsonObj.getJSONArray(KEY_LANGUAGES);
        for (int i = 0; i < langsArr.length(); i++) {
            JSONObject langObj = langsArr.getJSONObject(i);
            Language lang = Language.createFromJSON(langObj);
            result.addLanguage(lang);
        }
        return result;
    }
}
