package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the recognition result from Vocon.
 */
public final class VoconResult extends LocalRecognitionResult implements JSONCompliant {

    /**
     * These defaults remain for any field the constructor does not reach, for example on an
     * unsupported type or a parse error.
     */
    private ResultType _resultType = ResultType.UNKNOWN;

    private int _confidence = -1;

    private boolean _isSpeech = false;

    private boolean _isOutOfGrammar = false;

    private int _wakeupType;

    private String _wakeupPhrase;

    /**
     * Only one array is filled: _nbest for NBEST and _interpretations for TABLE. The accessors use
     * checkState to enforce the matching type.
     */
    private JSONArray _nbest = null;

    private JSONArray _interpretations = null;

    private long _refWakeupTimestamp;

    public enum ResultType {

        /** Indicates an N-best list is available. */
        NBEST,
        /** Indicates a table is available. */
        TABLE,
        /** Failed to determine the result type. */
        UNKNOWN;
    }

    /**
     * Plain int codes returned by getWakeupType. UNKNOWN stays in place until
     * setRecognizedWakeupType finds a non-empty start rule.
     */
    public class WakeupType {
        public static final int REGULAR = 1;
        public static final int SEAMLESS = 2;
        public static final int UNKNOWN = 0;
    }

    private static final String KEY_RAW_RESULT = "rawres";
    /**
     * Sentinel for the reference timestamp. With it, both wake-up timestamp getters return -1
     * without reading the result.
     */
    public static final int REF_WAKEUP_TIMESTAMP_UNAVAILABLE = -1;

    /**
     * 0 means no user was identified. It stays 0 for an empty n-best list.
     */
    private int _userID = 0;

    VoconResult(final String rawJson, long ref_wakeup_timestamp) {
        super(rawJson);

        _refWakeupTimestamp = ref_wakeup_timestamp;
        _wakeupPhrase = null;
        _wakeupType = WakeupType.UNKNOWN;

        // _resultType is set before the arrays are read. A JSONException after that point sets
        // the type back to UNKNOWN, so no accessor reads a missing array.
        try {
            final String type = _rawResult.getString("_resultType");

            if (type.equals("NBest")) {
                _resultType = ResultType.NBEST;
                // These flags are the strings "yes" and "no". Any other value for _isSpeech gives
                // false. Any value other than "no" for _isInGrammar counts as in grammar.
                _isSpeech = _rawResult.getString("_isSpeech").equals("yes");
                _isOutOfGrammar = _rawResult.getString("_isInGrammar").equals("no");
                _nbest = _rawResult.getJSONArray("_hypotheses");
                if (_nbest.length() > 0) {
                    // Confidence and user ID come from the first hypothesis only. With no
                    // hypotheses, the confidence stays -1.
                    _confidence = _nbest.getJSONObject(0).getInt("_conf");
                    _userID = getUserID(_nbest);
                }
            } else if (type.equals("Table")) {
                _resultType = ResultType.TABLE;
                _interpretations = _rawResult.getJSONArray("_interpretations");
            } else {
                Logger.error(this, "VoCon result type not supported.");
            }
        } catch (JSONException e) {
            Logger.error(this, "Unable to parse VoCon results.", e);
            _resultType = ResultType.UNKNOWN;
        }
    }

    /**
     * Returns the type of result held by the object. Valid result types are available as enums in
     * {@link VoconResult.ResultType}.
     *
     * @return Result type, or {@link VoconResult.ResultType#UNKNOWN} if the result wasn't
     *         recognized.
     */
    public ResultType getResultType() {
        return _resultType;
    }

    /**
     * Determines whether the result is speech or noise. Only valid when
     * {@link VoconResult#getResultType()} returns {@link VoconResult.ResultType#NBEST}.
     *
     * @return Returns true if the result is speech, false otherwise.
     */
    public boolean isSpeech() {
        Checker.checkState("ResultType", _resultType == ResultType.NBEST);
        return _isSpeech;
    }

    /**
     * Determines whether the result is out of grammar. Only valid when
     * {@link VoconResult#getResultType()} returns {@link VoconResult.ResultType#NBEST}.
     *
     * @return Returns true if the result is out-of-grammar, false otherwise.
     */
    public boolean isOutOfGrammar() {
        Checker.checkState("ResultType", _resultType == ResultType.NBEST);
        return _isOutOfGrammar;
    }

    /**
     * Check if the data has generic speech.
     *
      * @return Returns true if <...> speech is recognized
     */
    public boolean hasGenericSpeech(int choiceIndex) {
        Checker.checkState("ResultType", _resultType == ResultType.NBEST);

        final String GS_TAG = "<...>";
        JSONArray items;
        JSONObject obj;
        boolean isGenericSpeechFound = false;

        try {
            // An index at or past the end returns false. A negative index makes getJSONObject
            // throw, which is logged, and false is returned.
            if (choiceIndex < _nbest.length()) {
                items = _nbest.getJSONObject(choiceIndex).getJSONArray("_items");

                for (int i = 0; i < items.length(); i++) {
                    obj = items.getJSONObject(i);
                    // Non-terminal items are searched one level deep only. A match also needs a
                    // confidence above 0.
                    if (!obj.getString("_type").equals("terminal")) {
                        JSONArray arrGS = obj.getJSONArray("_items");
                        for (int j = 0; j < arrGS.length(); j++) {
                            JSONObject objGS = arrGS.getJSONObject(j);
                            if (objGS.getString("_type").equals("terminal")
                                    && objGS.getString("_orthography").equals(GS_TAG)
                                    && objGS.getInt("_conf") > 0) {
                                isGenericSpeechFound = true;
                                // The break leaves only the inner loop. The outer loop keeps
                                // scanning, but the result can no longer go back to false.
                                break;
                            }
                        }
                    } else {
                        if (obj.getString("_orthography").equals(GS_TAG) && obj.getInt("_conf") > 0) {
                            isGenericSpeechFound = true;
                            break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error(this, "Unable to detect generic speech data", e);
        }

        return isGenericSpeechFound;
    }

    /**
     * Get the confidence. Only valid when {@link VoconResult#getResultType()} returns
     * {@link VoconResult.ResultType#NBEST}.
     *
     * @return Returns confidence level, or -1 if there is no hypothesis
     */
    public int getConfidence() {
        Checker.checkState("ResultType", _resultType == ResultType.NBEST);
        return _confidence;
    }

    /**
     * Get the user ID. Only valid when {@link VoconResult#getResultType()} returns
     * {@link VoconResult.ResultType#NBEST}.
     *
     * @return Returns user id or 0 if no user is identified
     */
    public int getUserID() {
        Checker.checkState("ResultType", _resultType == ResultType.NBEST);
        return _userID;
    }

    /**
     * Sets the wake-up phrase that was actually recognized.
     *
     * @param wakeupPhrases
     *            Wake-up phrases that have been set in the engine.
     */
    void setRecognizedWakeupPhrase(List<String> wakeupPhrases) {
        // With no hypotheses, _wakeupPhrase stays null.
        if (_nbest == null || _nbest.length() <= 0) {
            return;
        }
        try {
            JSONObject topEntry = _nbest.getJSONObject(0);
            String rule = topEntry.optString("_startRule");
            // optString returns an empty string for a missing key, so the length test also covers
            // an absent start rule.
            if (rule != null && rule.length() > 0) {
                // the start rule begins with the hash code of the phrase, followed by '#'
                int index = rule.indexOf("#");
                // index > 0 requires at least one character before '#'. A prefix that is not a
                // number throws NumberFormatException, which the catch below logs. Example:
                // "hello".hashCode() is 99162322, so a rule "99162322#..." selects "hello".
                if (index > 0) {
                    Integer id = Integer.valueOf(rule.substring(0, index));
                    for (String phrase : wakeupPhrases) {
                        // The Integer is unboxed for comparison. On a hash collision, the earliest
                        // phrase in the list wins.
                        if (phrase.hashCode() == id) {
                            _wakeupPhrase = phrase;
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(this, "Error setting recognized wake-up phrase", e);
        }
    }

    /**
     * Sets the wake-up type that was actually recognized.
     */
    void setRecognizedWakeupType() {
        if (_nbest == null || _nbest.length() <= 0) {
            return;
        }
        try {
            JSONObject topEntry = _nbest.getJSONObject(0);
            String rule = topEntry.optString("_startRule");
            if (rule != null && rule.length() > 0) {
                // Any start rule containing "seamless" means SEAMLESS, and any other non-empty
                // rule means REGULAR. An empty or absent rule leaves UNKNOWN.
                if (rule.contains("seamless")) {
                    _wakeupType = WakeupType.SEAMLESS;
                } else {
                    _wakeupType = WakeupType.REGULAR;
                }
            }
        } catch (Exception e) {
            Logger.error(this, "Error setting recognized wake-up phrase", e);
        }
    }

    /**
     * Gets the recognized wake-up phrase.
     *
     * @return recognized wake-up phrase or null if non was recognized.
     */
    public String getRecognizedWakeupPhrase() {
        Checker.checkState("ResultType", _resultType == ResultType.NBEST);
        return _wakeupPhrase;
    }

    /**
     * Gets the wake-up type ( regular vs seamless )
     *
     * @return wake-up type
     * @see VoconResult.WakeupType
     */
    public int getWakeupType() {
        Checker.checkState("ResultType", _resultType == ResultType.NBEST);
        return _wakeupType;
    }

    /**
     * Gets the timestamp when the recognized wake-up phrase started.
     *
     * @return timestamp, in milliseconds, or -1 if not available
     */
    public long getWakeupStartTimestamp() {
        long timestamp = -1;
        Checker.checkState("ResultType", _resultType == ResultType.NBEST);
        // A missing "_beginTimeMs" reads as 0, so the result equals the reference. Example:
        // reference 5000 and begin 320 give 5320. An empty n-best list throws on getJSONObject(0),
        // which is logged, and -1 is returned.
        if (_refWakeupTimestamp != REF_WAKEUP_TIMESTAMP_UNAVAILABLE) {
            try {
                JSONObject topEntry = _nbest.getJSONObject(0);
                int startOffset = topEntry.optInt("_beginTimeMs");
                timestamp = _refWakeupTimestamp + startOffset;
            } catch (JSONException e) {
                Logger.error(this, "Unable to parse wake-up start timestamp.", e);
            }
        }
        return timestamp;
    }

    /**
     * Gets the timestamp when the recognized wake-up phrase ended.
     *
     * @return timestamp, in milliseconds, or -1 if not available
     */
    public long getWakeupEndTimestamp() {
        Checker.checkState("ResultType", _resultType == ResultType.NBEST);
        long timestamp = -1;
        if (_refWakeupTimestamp != REF_WAKEUP_TIMESTAMP_UNAVAILABLE) {
            try {
                JSONObject topEntry = _nbest.getJSONObject(0);
                JSONArray items = topEntry.getJSONArray("_items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String orth = item.getString("_orthography");
                    // Only items spelled "wuw_X" count, and if several appear the last one sets
                    // the value. None gives -1. An item without "_orthography" aborts the scan
                    // with the value reached so far.
                    if (orth.equals("wuw_X")) {
                        timestamp = _refWakeupTimestamp + item.getInt("_endTimeMs");
                    }
                }
            } catch (JSONException e) {
                Logger.error(this, "Unable to parse wake-up end timestamp.", e);
            }
        }
        return timestamp;
    }

    /**
     * Returns the Vocon N-Best List. Only valid when {@link VoconResult#getResultType()} returns
     * {@link VoconResult.ResultType#NBEST}.
     *
     * @return JSON array of n-best results.
     */
    public JSONArray getChoiceList() {
        Checker.checkState("ResultType", _resultType == ResultType.NBEST);
        // This returns the stored array itself, so edits alter this result and its equality.
        return _nbest;
    }

    /**
     * Gets the number of n-best choices. Only valid when {@link VoconResult#getResultType()}
     * returns {@link VoconResult.ResultType#NBEST}.
     *
     * @return Number of n-best choices.
     */
    public int getChoiceCount() {
        Checker.checkState("ResultType", _resultType == ResultType.NBEST);
        return _nbest.length();
    }

    /**
     * Returns the Vocon Table List. Only valid when {@link VoconResult#getResultType()} returns
     * {@link VoconResult.ResultType#TABLE}.
     *
     * @return JSON array of table results.
     */
    public JSONArray getInterpretationList() {
        Checker.checkState("ResultType", _resultType == ResultType.TABLE);
        return _interpretations;
    }

    /**
     * Gets the number of interpretations. Only valid when {@link VoconResult#getResultType()}
     * returns {@link VoconResult.ResultType#TABLE}.
     *
     * @return Number of interpretations.
     */
    public int getInterpretationCount() {
        Checker.checkState("ResultType", _resultType == ResultType.TABLE);
        return _interpretations.length();
    }

    // JSON

    @Override
    public JSONObject toJSON() {
        final com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json =
            new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        json.tryPut(KEY_RAW_RESULT, _rawResult);
        return json;
    }

    @Override
    public String toString() {

        // Non-NBEST results use the superclass text. NBEST yields the top hypothesis
        // orthographies, each followed by a space, for example "call home ". On a parse error,
        // whatever was built so far is returned.
        if (_resultType != ResultType.NBEST) {
            return super.toString();
        }

        String topEntry = "";
        try {
            JSONObject obj;
            JSONArray items = _nbest.getJSONObject(0).getJSONArray("_items");
            for (int i = 0; i < items.length(); i++) {
                obj = items.getJSONObject(i);
                if (obj.getString("_type").equals("terminal")) {
                    topEntry += obj.getString("_orthography") + " ";
                } else {
                    JSONArray arr = obj.getJSONArray("_items");
                    for (int j = 0; j < arr.length(); j++) {
                        topEntry += arr.getJSONObject(j).getString("_orthography") + " ";
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error(this, "Failed to parse top-entry.", e);
        }

        return topEntry;
    }

    /**
     * Only the first hypothesis is scanned, looking at tag items one level deep. The break stops
     * the inner loop at the first positive ID, but a later tag item holding the key overwrites it.
     */
    private static int getUserID(JSONArray nbest) throws JSONException {

        int userID = 0;
        JSONObject obj;
        JSONArray items = nbest.getJSONObject(0).getJSONArray("_items");
        for (int i = 0; i < items.length(); i++) {
            obj = items.getJSONObject(i);
            if (obj.getString("_type").equals("tag")) {
                JSONArray arr = obj.getJSONArray("_items");
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject obj2 = arr.getJSONObject(j);
                    if (obj2.has("_userID.lo32")) {
                        userID = obj2.getInt("_userID.lo32");
                        if (userID > 0) {
                            break;
                        }
                    }
                }
            }
        }
        return userID;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Equality and hash use only the parsed fields, not _rawResult or any superclass state.
        result = prime * result + _confidence;
        result = prime * result + ((_interpretations == null) ? 0 : _interpretations.toString().hashCode());
        result = prime * result + (_isOutOfGrammar ? 1231 : 1237);
        result = prime * result + (_isSpeech ? 1231 : 1237);
        result = prime * result + ((_nbest == null) ? 0 : _nbest.toString().hashCode());
        result = prime * result + (int) (_refWakeupTimestamp ^ (_refWakeupTimestamp >>> 32));
        result = prime * result + ((_resultType == null) ? 0 : _resultType.hashCode());
        result = prime * result + _userID;
        result = prime * result + ((_wakeupPhrase == null) ? 0 : _wakeupPhrase.hashCode());
        result = prime * result + _wakeupType;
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
        VoconResult other = (VoconResult) obj;
        if (_confidence != other._confidence)
            return false;
        if (_interpretations == null) {
            if (other._interpretations != null)
                return false;
        } else if (other._interpretations == null || !_interpretations.toString().equals(other._interpretations.toString()))
            return false;
        if (_isOutOfGrammar != other._isOutOfGrammar)
            return false;
        if (_isSpeech != other._isSpeech)
            return false;
        if (_nbest == null) {
            if (other._nbest != null)
                return false;
        } else if (other._nbest == null || !_nbest.toString().equals(other._nbest.toString()))
            return false;
        if (_refWakeupTimestamp != other._refWakeupTimestamp)
            return false;
        if (_resultType != other._resultType)
            return false;
        if (_userID != other._userID)
            return false;
        if (_wakeupPhrase == null) {
            if (other._wakeupPhrase != null)
                return false;
        } else if (!_wakeupPhrase.equals(other._wakeupPhrase))
            return false;
        if (_wakeupType != other._wakeupType)
            return false;
        return true;
    }
}
