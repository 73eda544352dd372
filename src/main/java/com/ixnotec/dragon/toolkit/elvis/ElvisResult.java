package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the result from the Elvis API.  This result contains the exact recognized word/phrase in the string 
 * obtained from getChoiceList().get(0).getText().
 * Another element of particular interest is the confidence score computed between the winning and second-winning
 * choices.
 */
public final class ElvisResult extends LocalRecognitionResult implements JSONCompliant {

    /** No absolute gate score measurement was available */
    public static final int GATE_CONFIDENCE_UNAVAILABLE = -1;

    /**
     * Minimum spread. E.g. User said 'word1' but best speech transcription was 'word2' tied with
     * 'word3'.
     */
    public static final int MIN_CONFIDENCE = 0;

    /**
     * Maximum spread. E.g. User said word1, and best speech transcription was word1 with scores
     * 90 vs 20.
     */
    public static final int MAX_CONFIDENCE = 100;

    /**
     * Possible values of the wakeup status.
     */
    public class WakeupStatus {

        public static final int MAYBE_COMMAND = 0;

        public static final int NO_COMMAND = 1;

        public static final int COMMAND_STARTED = 2;

        public static final int COMMAND_ENDED = 3;
    };

    /** Timestamp related to the wakeup data logging feature not set */
    public static final int WAKEUP_TIMESTAMP_UNAVAILABLE = -1;

    private static final String KEY_NBEST = "nbest";  // JSON keys
    private static final String KEY_WAKEUP_START_TIMESTAMP = "wakeup_start_timestamp";
    private static final String KEY_WAKEUP_END_TIMESTAMP = "wakeup_end_timestamp";
    private static final String KEY_WAKEUP_COMMAND_START_TIMESTAMP = "wakeup_cmd_start_timestamp";
    private static final String KEY_WAKEUP_COMMAND_END_TIMESTAMP = "wakeup_cmd_end_timestamp";
    private static final String KEY_WAKEUP_STATUS = "wakeup_status";
    private static final String KEY_GATE_CONFIDENCE = "gate_confidence";
    private static final String KEY_MISCLOGGING = "misclogging";

    /**
     * This is always within MIN_CONFIDENCE..MAX_CONFIDENCE and is derived from the n-best scores,
     * never passed in.
     */
    private final int _confidence;
    private final ElvisNbestList _nbest;

    private final int _gateConfidence; // absolute gate score measurement
    private final long _wakeupStartTimestamp;
    private final long _wakeupEndTimestamp;
    private final long _wakeupCommandStartTimestamp;
    private final long _wakeupCommandEndTimestamp;
    private final int _wakeupStatus;
    private final String _miscLogging;

    ElvisResult(ElvisNbestList nbest, int gateConfidence, long wakeupStartTimestamp, long wakeupEndTimestamp,
            long wakeupCommandStartTimestamp, long wakeupCommandEndTimestamp, int wakeupStatus, String miscLogging) {
        // The null check here only guards the super call; nbest must be non-null and non-empty,
        // because the next line dereferences it and asserts that it has at least one choice.
        super(nbest != null ? nbest.toJSON() : null);
        Assert.assertFalse(nbest.isEmpty());
        this._nbest = nbest;

        // A single choice has nothing to contrast with, so it gets full confidence.
        int confidence = MAX_CONFIDENCE;
        if (nbest.size() >= 2) {
            final int scoreA = nbest.get(0).getScore();
            final int scoreB = nbest.get(1).getScore();
            // The confidence is the second score minus the first, clamped to 0..100. Scores 20 and
            // 90 give 70. Scores 50 and 40 give -10, which becomes 0. Scores 10 and 200 give 190,
            // which becomes 100.
            confidence = Math.max(scoreB - scoreA, MIN_CONFIDENCE);
            confidence = Math.min(confidence, MAX_CONFIDENCE);
        }

        this._confidence = confidence;
        this._gateConfidence = gateConfidence;
        this._wakeupStartTimestamp = wakeupStartTimestamp;
        this._wakeupEndTimestamp = wakeupEndTimestamp;
        this._wakeupCommandStartTimestamp = wakeupCommandStartTimestamp;
        this._wakeupCommandEndTimestamp = wakeupCommandEndTimestamp;
        this._wakeupStatus = wakeupStatus;
        _miscLogging = miscLogging;
    }

    /**
     * _confidence is not written out; createFromJSON recomputes it from the stored n-best list
     * through the constructor.
     */
    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        json.tryPut(KEY_NBEST, _nbest.toJSON());
        json.tryPut(KEY_MISCLOGGING, _miscLogging);

        json.tryPut(KEY_GATE_CONFIDENCE, _gateConfidence);
        json.tryPut(KEY_WAKEUP_START_TIMESTAMP, _wakeupStartTimestamp);
        json.tryPut(KEY_WAKEUP_END_TIMESTAMP, _wakeupEndTimestamp);
        json.tryPut(KEY_WAKEUP_COMMAND_START_TIMESTAMP, _wakeupCommandStartTimestamp);
        json.tryPut(KEY_WAKEUP_COMMAND_END_TIMESTAMP, _wakeupCommandEndTimestamp);
        json.tryPut(KEY_WAKEUP_STATUS, _wakeupStatus);
        return json;
    }

    /**
     * The n-best list is mandatory: a missing or malformed "nbest" throws out of this method. The
     * other fields are optional and fall back to their defaults.
     */
    public static ElvisResult createFromJSON(JSONObject json) throws JSONException {
        int gateConfidence = GATE_CONFIDENCE_UNAVAILABLE;
        long wakeupStartTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
        long wakeupEndTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
        long wakeupCommandStartTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
        long wakeupCommandEndTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
        // An absent status is treated as NO_COMMAND rather than as an unknown value.
        int wakeupStatus = WakeupStatus.NO_COMMAND;
        String miscLogging = "unavailable";
        try {
            gateConfidence = json.getInt(KEY_GATE_CONFIDENCE);
            wakeupStartTimestamp = json.getLong(KEY_WAKEUP_START_TIMESTAMP);
            wakeupEndTimestamp = json.getLong(KEY_WAKEUP_END_TIMESTAMP);
            wakeupCommandStartTimestamp = json.getLong(KEY_WAKEUP_COMMAND_START_TIMESTAMP);
            wakeupCommandEndTimestamp = json.getLong(KEY_WAKEUP_COMMAND_END_TIMESTAMP);
            wakeupStatus = json.getInt(KEY_WAKEUP_STATUS);
            // This is read last, so if any earlier key throws, it still holds "unavailable". That
            // is why the catch block does not need to reset it. If only this key is missing, the
            // wakeup fields read before it are still reset.
            miscLogging = json.getString(KEY_MISCLOGGING);
        } catch (JSONException e) {
            // any missing wakeup field resets all of them to their defaults
            wakeupStartTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupEndTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupCommandStartTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
            wakeupCommandEndTimestamp = WAKEUP_TIMESTAMP_UNAVAILABLE;
            gateConfidence = GATE_CONFIDENCE_UNAVAILABLE;
            wakeupStatus = WakeupStatus.NO_COMMAND;
        }
        return new ElvisResult(ElvisNbestList.createFromJSON(json.getJSONObject(KEY_NBEST)), gateConfidence,
                wakeupStartTimestamp, wakeupEndTimestamp, wakeupCommandStartTimestamp, wakeupCommandEndTimestamp,
                wakeupStatus, miscLogging);
    }

    /**
     * Returns all choices that were computed by Elvis.
     * @return The list of choices.
     */
    public ElvisNbestList getChoiceList() {
        return _nbest;
    }

    /**
     * Returns the number of choices in the list that were computed by Elvis.
     * 
     */
    public int getChoiceCount() {
        return _nbest.size();
    }

    /**
     * Returns a confidence score (see constants above) that specifies how well the winning choice should contrast
     * against the second-winning choice.
     * @return Confidence score.
     */
    public int getConfidence() {
        return _confidence;
    }

    /**
     * Returns an absolute measurement of the phrase quality computed by Elvis' Gate.
     * @return Absolute gate quality, or GATE_CONFIDENCE_UNAVAILABLE. 
     */
    public int getGateConfidence() {
        return _gateConfidence;
    }

    /**
     * Returns the wakeup status. The possibilities
     * are defined in the WakeupStatus class
     */
    public int getWakeupStatus() {
        return _wakeupStatus;
    }

    /**
     * Returns the wakeup start timestamp, or WAKEUP_TIMESTAMP_UNAVAILABLE.
     */
    public long getWakeupStartTimestamp() {
        return _wakeupStartTimestamp;
    }

    /**
     * Returns the wakeup end timestamp, or WAKEUP_TIMESTAMP_UNAVAILABLE.
     */
    public long getWakeupEndTimestamp() {
        return _wakeupEndTimestamp;
    }

    /**
     * Returns the wakeup command start timestamp, or WAKEUP_TIMESTAMP_UNAVAILABLE.
     * @return Timestamp of the command start
     */
    public long getWakeupCommandStartTimestamp() {
        return _wakeupCommandStartTimestamp;
    }

    /**
     * Returns the wakeup command end timestamp, or WAKEUP_TIMESTAMP_UNAVAILABLE.
     * @return Timestamp of the command end 
     */
    public long getWakeupCommandEndTimestamp() {
        return _wakeupCommandEndTimestamp;
    }

    /**
     * Returns miscellaneous logging information. 
     */
    public String getMiscLogging() {
        return _miscLogging;
    }

    /**
     * Returns the text associated with this result. This is a convenience method, which returns 
     * <code>getChoiceList().get(0).toString()</code>.
     * @return The text of the speech recognition result.
     */
    @Override
    public String toString() {
        // get(0) always exists because the constructor rejects an empty n-best list.
        return _nbest.get(0).toString();
    }

    /**
     * This uses the same fields as equals, so equal results hash equally; keep the two lists in
     * step.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + _confidence;
        result = prime * result + _gateConfidence;
        result = prime * result + ((_miscLogging == null) ? 0 : _miscLogging.hashCode());
        result = prime * result + ((_nbest == null) ? 0 : _nbest.hashCode());
        // This folds the 64-bit timestamp into an int by XOR-ing its high and low halves.
        result = prime * result + (int) (_wakeupCommandEndTimestamp ^ (_wakeupCommandEndTimestamp >>> 32));
        result = prime * result + (int) (_wakeupCommandStartTimestamp ^ (_wakeupCommandStartTimestamp >>> 32));
        result = prime * result + (int) (_wakeupEndTimestamp ^ (_wakeupEndTimestamp >>> 32));
        result = prime * result + (int) (_wakeupStartTimestamp ^ (_wakeupStartTimestamp >>> 32));
        result = prime * result + _wakeupStatus;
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
        ElvisResult other = (ElvisResult) obj;
        // The confidence is compared even though it is derived from _nbest, so it never changes
        // the outcome for equal lists.
        if (_confidence != other._confidence)
            return false;
        if (_gateConfidence != other._gateConfidence)
            return false;
        if (_miscLogging == null) {
            if (other._miscLogging != null)
                return false;
        } else if (!_miscLogging.equals(other._miscLogging))
            return false;
        if (_nbest == null) {
            if (other._nbest != null)
                return false;
        } else if (!_nbest.equals(other._nbest))
            return false;
        if (_wakeupCommandEndTimestamp != other._wakeupCommandEndTimestamp)
            return false;
        if (_wakeupCommandStartTimestamp != other._wakeupCommandStartTimestamp)
            return false;
        if (_wakeupEndTimestamp != other._wakeupEndTimestamp)
            return false;
        if (_wakeupStartTimestamp != other._wakeupStartTimestamp)
            return false;
        if (_wakeupStatus != other._wakeupStatus)
            return false;
        return true;
    }
}
