package com.ixnotec.dragon.toolkit.hybrid;

import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionError;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.recognition.InterpretException;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link HybridRecognitionResult} encapsulates the result of a {@link HybridRecognition}.
 * <p>
 * It allows you to query the result of local or remote recognition, as well as get back the combined result obtained
 * using the {@link com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner} specified in the {@link HybridRecognitionSpec}.
 * <p>
 * Use {@link #toJSON()} to save/pack this result, and {@link #createFromJSON(JSONObject)} to unpack it.
 */
public class HybridRecognitionResult implements JSONCompliant {
    /**
     * These keys are shared by toJSON and createFromJSON. Renaming one means objects saved earlier
     * no longer read back into the same fields.
     */
    private static final String KEY_LOCAL_RESULT = "local";
    private static final String KEY_REMOTE_RESULT = "remote";
    private static final String KEY_RESULT = "result";
    private static final String KEY_SLOTS_TO_UPDATE = "slots_to_update";

    private final InterpretedRecognition _localResult;
    private final InterpretedRecognition _remoteResult;
    private final InterpretedRecognition _result;
    private final ArrayList<String> _slotsToUpdate;

    /**
     * Create a new Hybrid Result.
     * 
     * @param localResult the local result, or <code>null</code> if none
     * @param remoteResult the remote result, or <code>null</code> if none
     * @param combiner the recognition combiner to use to create the result. If this is <code>null</code>, the
     *        newly created Hybrid Result's result will be an empty {@link InterpretedRecognition}.
     * @param slotsToUpdate a collection of field ids that should be updated on the remote
     *        server used for the remote recognition, or <code>null</code> if none. See {@link #getSlotsToUpdate()}.
     * @throws InterpretException if there was an error while combining local and remote results
     */
    HybridRecognitionResult(InterpretedRecognition localResult, InterpretedRecognition remoteResult,
            InterpretedRecognitionCombiner combiner, List<String> slotsToUpdate) throws InterpretException {
        _localResult = localResult;
        _remoteResult = remoteResult;

        // With no combiner, the combined result is an empty recognition rather than null. If
        // combine throws, the InterpretException reaches the caller and no instance is created.
        if (combiner != null) {
            _result = combiner.combine(localResult, remoteResult);
        } else {
            _result = new InterpretedRecognition();
        }

        // The list is copied, so later changes to the caller's list do not reach this result. A
        // null list becomes an empty one.
        _slotsToUpdate = new ArrayList<String>();
        if (slotsToUpdate != null) {
            _slotsToUpdate.addAll(slotsToUpdate);
        }
    }

    /**
     * This constructor is used by createFromJSON. It takes an already combined result and runs no
     * combiner. The result stays null when the saved object had no "result" entry.
     */
    private HybridRecognitionResult(InterpretedRecognition localResult, InterpretedRecognition remoteResult,
            InterpretedRecognition result, List<String> slotsToUpdate) {

        _localResult = localResult;
        _remoteResult = remoteResult;
        _result = result;

        _slotsToUpdate = new ArrayList<String>();
        if (slotsToUpdate != null) {
            _slotsToUpdate.addAll(slotsToUpdate);
        }
    }

    /**
     * Get the result obtained by combining local and remote hypotheses using the
     * {@link com.ixnotec.dragon.toolkit.recognition.InterpretedRecognitionCombiner} specified in the {@link HybridRecognitionSpec}
     * passed to {@link HybridRecognition#startRecognition(HybridRecognitionSpec, HybridRecognitionListener)}.
     * <p>
     * If there was no combiner specified, this will return an empty {@link InterpretedRecognition}
     * 
     * @return the result obtained
     * @see HybridRecognitionSpec
     */
    public InterpretedRecognition getResult() {
        return _result;
    }

    /**
     * Get the local hypothesis.
     * 
     * @return the local hypothesis, or <code>null</code> if local recognition was not performed, if it failed or
     *         if no local result could be obtained
     * @see HybridRecognitionSpec#getUseLocalRecognition()
     */
    public InterpretedRecognition getLocalResult() {
        return _localResult;
    }

    /**
     * Get the remote hypothesis.
     * 
     * @return the remote hypothesis, or <code>null</code> if remote recognition was not performed, if it failed or
     *         if no remote result could be obtained
     * @see HybridRecognitionSpec#getUseRemoteRecognition()
     */
    public InterpretedRecognition getRemoteResult() {
        return _remoteResult;
    }

    /**
     * Get the list of fields that were thought to update.
     * 
     * @return a list of field ids, never <code>null</code>
     * @see HybridRecognitionSpec#getSlotsToUseForUpdate()
     */
    public List<String> getSlotsToUpdate() {
        // A copy is returned, so callers cannot change the slots held by this result.
        ArrayList<String> result = new ArrayList<String>(_slotsToUpdate.size());
        result.addAll(_slotsToUpdate);
        return result;
    }

    /**
     * Get the raw remote recognition results. For internal use.
     */
    public List<CloudRecognitionResult> getRawRemoteResults() {
        return null;
    }

    /**
     * Get the raw local recognition results. For internal use.
     */
    public LocalRecognitionResult getRawLocalResult() {
        return null;
    }

    /**
     * Get the remote recognition error, if any.
     * 
     * @return the remote error, or <code>null</code> if there was none
     */
    public CloudRecognitionError getEventualRemoteError() {
        return null;
    }

    /**
     * Get this hybrid result's JSON representation.
     * <p>
     * Use {@link #createFromJSON(JSONObject)} to recreate the result from the returned object.
     * 
     * @return a {@link JSONObject} representing this hybrid result
     */
    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject object = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        object.tryPut(KEY_RESULT, _result);

        // Missing hypotheses are left out of the object instead of being stored as null.
        // createFromJSON turns a missing key back into null.
        if (_localResult != null) {
            object.tryPut(KEY_LOCAL_RESULT, _localResult.toJSON());
        }

        if (_remoteResult != null) {
            object.tryPut(KEY_REMOTE_RESULT, _remoteResult.toJSON());
        }

        // An empty slot list is not written. On reading, the absent array gives null, and the
        // constructor turns that into an empty list again, so an empty list survives the round
        // trip.
        if (_slotsToUpdate.size() > 0) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < _slotsToUpdate.size(); ++i) {
                array.put(_slotsToUpdate.get(i));
            }
            object.tryPut(KEY_SLOTS_TO_UPDATE, array);
        }

        return object;
    }


    /**
     * Recreate a HybridRecognitionResult from a {@link JSONObject} produced by
     * {@link HybridRecognitionResult#toJSON()}.
     * <p>
     * Only the following information are preserved in the result obtained using {@link #toJSON()}:
     * <ul>
     * <li>{@link #getResult()}</li>
     * <li>{@link #getLocalResult()}</li>
     * <li>{@link #getRemoteResult()}</li>
     * <li>{@link #getSlotsToUpdate()}</li>
     * </ul>
     * 
     * @throws JSONException if the given JSONObject was not in the correct format
     */
    public static HybridRecognitionResult createFromJSON(JSONObject object) throws JSONException {

        // The opt lookups return null for a missing key or a value of the wrong type instead of
        // throwing. A damaged or absent entry therefore becomes a null field rather than a
        // JSONException.
        JSONObject resultObj = object.optJSONObject(KEY_RESULT);
        JSONObject localObj = object.optJSONObject(KEY_LOCAL_RESULT);
        JSONObject remoteObj = object.optJSONObject(KEY_REMOTE_RESULT);

        JSONArray slotsToUpdate = object.optJSONArray(KEY_SLOTS_TO_UPDATE);
        ArrayList<String> parsedSlots = null;
        if (slotsToUpdate != null) {
            parsedSlots = new ArrayList<String>(slotsToUpdate.length());
            for (int i = 0; i < slotsToUpdate.length(); ++i) {
                // Unlike the opt lookups above, getString can throw JSONException for an element
                // it cannot read.
                parsedSlots.add(slotsToUpdate.getString(i));
            }
        }

        InterpretedRecognition localResult = localObj == null ? null : InterpretedRecognition.createFromJSON(localObj);
        InterpretedRecognition remoteResult = remoteObj == null ? null : InterpretedRecognition.createFromJSON(remoteObj);
        InterpretedRecognition result = resultObj == null ? null : InterpretedRecognition.createFromJSON(resultObj);

        return new HybridRecognitionResult(localResult, remoteResult, result, parsedSlots);
    }


    /**
     * Two {@link HybridRecognitionResult}s are equal if they have the same local, remote and combined results
     * and the same slots to update.
     */
    @Override
    public boolean equals(Object that) {
        if (this == that)
            return true;
        if (that == null)
            return false;
        if (getClass() != that.getClass())
            return false;
        HybridRecognitionResult other = (HybridRecognitionResult) that;
        if (_localResult == null) {
            if (other._localResult != null)
                return false;
        } else if (!_localResult.equals(other._localResult))
            return false;
        if (_remoteResult == null) {
            if (other._remoteResult != null)
                return false;
        } else if (!_remoteResult.equals(other._remoteResult))
            return false;
        if (_result == null) {
            if (other._result != null)
                return false;
        } else if (!_result.equals(other._result))
            return false;
        if (_slotsToUpdate == null) {
            if (other._slotsToUpdate != null)
                return false;
        } else if (!_slotsToUpdate.equals(other._slotsToUpdate))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Slots are not hashed. This still agrees with equals, because two equal results always
        // have equal local, remote and combined results and so hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_localResult == null) ? 0 : _localResult.hashCode());
        result = prime * result + ((_remoteResult == null) ? 0 : _remoteResult.hashCode());
        result = prime * result + ((_result == null) ? 0 : _result.hashCode());
        return result;
    }

}
