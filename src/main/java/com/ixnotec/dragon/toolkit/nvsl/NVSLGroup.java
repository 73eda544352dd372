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
 * A named group of speakers. Its voiceprints and audio segments live in the folder named after the group, next to
 * its meta file; see {@link NVSLIdentifier#createGroup}.
 */
public class NVSLGroup implements JSONCompliant {
    private static final String KEY_GROUP_ID = "groupid";
    private static final String KEY_SPEAKERS = "speakers";

    private final String _groupId;
    private final List<NVSLSpeaker> _speakers = new ArrayList<NVSLSpeaker>();

    NVSLGroup(String groupId) {
        Checker.checkStringArgForNullOrEmpty("groupId", groupId);
        _groupId = groupId;
    }

    public String getGroupId() {
        return _groupId;
    }

    /**
     * Creates a new speaker in this group, or returns the existing one with the same id.
     */
    public NVSLSpeaker createSpeaker(String speakerId) {
        for (NVSLSpeaker speaker : _speakers) {
            if (speaker.getSpeakerId().equals(speakerId)) {
                return speaker;
            }
        }
        NVSLSpeaker speaker = new NVSLSpeaker(speakerId);
        _speakers.add(speaker);
        return speaker;
    }

    /** The live list of this group's speakers. */
    public List<NVSLSpeaker> getSpeakers() {
        return _speakers;
    }

    /** Removes every speaker with its voiceprint and audio files. */
    public void removeAllSpeakers(FileManager fileMgr) {
        for (NVSLSpeaker speaker : _speakers) {
            speaker.removeAllVoiceprints(fileMgr);
        }
        _speakers.clear();
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jsonObj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        jsonObj.tryPut(KEY_GROUP_ID, _groupId);
        JSONArray speakersArr = new JSONArray();
        for (NVSLSpeaker speaker : _speakers) {
            speakersArr.put(speaker.toJSON());
        }
        jsonObj.tryPut(KEY_SPEAKERS, speakersArr);
        return jsonObj;
    }

    public static NVSLGroup createFromJSON(JSONObject jsonObj) throws JSONException {
        NVSLGroup group = new NVSLGroup(jsonObj.getString(KEY_GROUP_ID));
        JSONArray speakersArr = jsonObj.getJSONArray(KEY_SPEAKERS);
        for (int i = 0; i < speakersArr.length(); i++) {
            group._speakers.add(NVSLSpeaker.createFromJSON(speakersArr.getJSONObject(i)));
        }
        return group;
    }
}
