package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a speaker and its voiceprints.
 */
public class NVSLSpeaker implements JSONCompliant {

    /**
     * Keys shared by toJSON and createFromJSON; renaming one breaks reading of stored JSON.
     */
    private static final String       KEY_SPEAKER_ID      = "speakerid";
    private static final String       KEY_VOICEPRINTS     = "voiceprints";

    private final String              _speakerId;
    private final List<NVSLVoiceprint> _voiceprints;

    NVSLSpeaker(String spkrId) {
        // Rejects a null or empty speaker ID before any state is set, including IDs read by
        // createFromJSON.
        Checker.checkStringArgForNullOrEmpty("speakerId", spkrId);
        _speakerId = spkrId;
        _voiceprints = new ArrayList<NVSLVoiceprint>();
    }

    /**
     * Returns the speaker ID for this speaker.
     */
    public String getSpeakerId() {
        return _speakerId;
    }

    /**
     * Creates a new voiceprint for this speaker, or returns the existing one with the same tag.
     * 
     * @param vpTag
     *            The voiceprint tag.
     * @return The voiceprint for this tag.
     */
    public NVSLVoiceprint createVoiceprint(String vpTag) {
        // Returning the existing voiceprint keeps tags unique among voiceprints created through
        // this method.
        Checker.checkStringArgForNullOrEmpty("vpTag", vpTag);
        NVSLVoiceprint currVoicePrint = getVoiceprint(vpTag);
        if (currVoicePrint != null) {
            return currVoicePrint;
        }
        currVoicePrint = new NVSLVoiceprint(_speakerId, vpTag);
        _voiceprints.add(currVoicePrint);
        return currVoicePrint;
    }

    /**
     * Returns the voiceprint associated with this voiceprint tag.
     * 
     * @param vpTag
     *            The voiceprint tag.
     * @return voiceprint, or null if none matches
     */
    public NVSLVoiceprint getVoiceprint(String vpTag) {
        Checker.checkStringArgForNullOrEmpty("vpTag", vpTag);
        if (_voiceprints.size() == 0) {
            return null;
        }
        for (NVSLVoiceprint voicePrint : _voiceprints) {
            // Tags match case-sensitively, and the first match in list order wins, which matters
            // if createFromJSON loaded duplicate tags.
            if (voicePrint.getVoiceTag().equals(vpTag)) {
                return voicePrint;
            }
        }
        return null;
    }

    /**
     * Removes the voiceprint and associated audio phrases.
     * 
     * @param fileMgr
     *            The file manager to help manage all files associated with this voiceprint.
     * @param vpTag
     *            The voiceprint tag to identify the voiceprint to remove.
     */
    public boolean removeVoiceprint(FileManager fileMgr, String vpTag) {
        // With no voiceprints this returns false before getVoiceprint runs, so a null or empty tag
        // is only rejected when the list is non-empty.
        if (_voiceprints.size() == 0) {
            return false;
        }
        NVSLVoiceprint currVP = getVoiceprint(vpTag);
        if (currVP == null) {
            return false;
        }
        // Files are removed before the voiceprint is dropped from the list; if file removal
        // throws, the voiceprint stays listed and can be removed again.
        currVP.removeAllAudioSegs(fileMgr);
        currVP.removeVpFile(fileMgr);
        // List.remove matches with equals, so it removes the first voiceprint equal to currVP and
        // returns whether one was found.
        return _voiceprints.remove(currVP);
    }

    /**
     * Removes all voiceprints of this speaker together with their files.
     * 
     * @param fileMgr
     *            A file manager to manage all voice tag files and audio segment files associated with this speaker.
     */
    public void removeAllVoiceprints(FileManager fileMgr) {
        // Each pass removes the current first voiceprint by its tag, so the list shrinks by one
        // per pass until empty.
        while (_voiceprints.size() > 0) {
            removeVoiceprint(fileMgr, _voiceprints.get(0).getVoiceTag());
        }
    }

    /**
     * Returns a list of {@link NVSLVoiceprint} associated with this speaker.
     */
    public List<NVSLVoiceprint> getVoiceprints() {
        // Returns the live list, so changes made by callers bypass the tag checks in
        // createVoiceprint.
        return _voiceprints;
    }

    /**
     * Adds without the tag check createVoiceprint makes; used only when rebuilding from JSON.
     */
    private void addVoiceprint(NVSLVoiceprint vp) {
        _voiceprints.add(vp);
    }

    /**
     * Hashes the same fields equals compares; voiceprint order affects the result.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_speakerId == null) ? 0 : _speakerId.hashCode());
        result = prime * result + ((_voiceprints == null) ? 0 : _voiceprints.hashCode());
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
        if (!(obj instanceof NVSLSpeaker)) {
            return false;
        }
        NVSLSpeaker other = (NVSLSpeaker) obj;
        if (_speakerId == null) {
            if (other._speakerId != null) {
                return false;
            }
        } else if (!_speakerId.equals(other._speakerId)) {
            return false;
        }
        // Voiceprints are compared in list order, so the same voiceprints in another order make
        // two speakers unequal.
        if (_voiceprints == null) {
            if (other._voiceprints != null) {
                return false;
            }
        } else if (!_voiceprints.equals(other._voiceprints)) {
            return false;
        }
        return true;
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jsonObj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        jsonObj.tryPut(KEY_SPEAKER_ID, _speakerId);
        JSONArray vpsArr = new JSONArray();
        for (NVSLVoiceprint vp : _voiceprints) {
            vpsArr.put(vp.toJSON());
        }
        jsonObj.tryPut(KEY_VOICEPRINTS, vpsArr);
        return jsonObj;
    }

    /**
     * Both keys are required; the speaker ID goes through the constructor's null-or-empty check,
     * and voiceprints are added in stored order without removing duplicate tags.
     */
    public static NVSLSpeaker createFromJSON(JSONObject jsonObj) throws JSONException {
        String speakerId = jsonObj.getString(KEY_SPEAKER_ID);
        NVSLSpeaker speaker = new NVSLSpeaker(speakerId);
        JSONArray vpsArr = jsonObj.getJSONArray(KEY_VOICEPRINTS);
        for (int i = 0; i < vpsArr.length(); i++) {
            JSONObject vpObj = vpsArr.getJSONObject(i);
            NVSLVoiceprint vp = NVSLVoiceprint.createFromJSON(vpObj);
            speaker.addVoiceprint(vp);
        }
        return speaker;
    }
}
