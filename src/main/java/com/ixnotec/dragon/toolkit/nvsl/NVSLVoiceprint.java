package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.Pair;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Biometrics voiceprint.
 * </p>
 * 
 * <p>
 * A voiceprint contains at least one audio segment. A voiceprint is designated by a tag. A voiceprint may belong to an
 * enrolled speaker.
 * </p>
 * 
 * <p>
 * NOTE: A voiceprint tag must be semantic meaningful, unique and deterministic.
 * </p>
 * 
 */
public class NVSLVoiceprint implements JSONCompliant {

    private static final String KEY_VOICE_TAG = "voicetag";
    private static final String KEY_SPEAKER_ID = "speakerid";
    private static final String KEY_CONFSET_NAME = "confsetname";
    private static final String KEY_VPFILENAME = "vpfilename";
    private static final String KEY_AUDIOSEGFILES = "audiosegfiles";
    private static final String KEY_AUDIOTYPE = "audiotype";

    /**
     * Tag for this voiceprint.
     */
    private final String _voiceTag;

    /**
     * Speaker identity tied to this voiceprint.
     */
    private final String _speakerId;

    /**
     * Configuration set name on which this voiceprint was enrolled.
     */
    private String _configSetName;

    /**
     * Name of the file storing the voiceprint.
     */
    private String _vpFileName;

    /**
     * List of audio segment files. The path of all files in list is relative to the <i>voice root directory</i> of the
     * device.
     */
    private final List<Pair<String, String>> _audioSegFiles;
    
    AudioType audioType;
    
    private final int _maxAudioSeg;
    
    private final AsyncTaskHandler _workerThreadHandler;
    
    private boolean _isAdaptation;

    /**
     * Constructor.
     * 
     * @param voiceTag The tag that uniquely names this voiceprint. If possible this tag value should have reasonable
     *            semantic meaning. Such as "MyVoice", "MyChildVoice", etc. <b>Note</b> The tag should not contain any
     *            spaces or special character which may cause to complications to audio file name.
     */
    public NVSLVoiceprint(String voiceTag) {
        // Public callers get no speaker and the default limit of 30 segments.
        this(null, voiceTag, 30);
    }

    /**
     * Constructor for enrolled voiceprint, which associate to a speakerId.
     * 
     * @param voiceTag Voiceprint tag.
     * @param speakerId Id of the speaker who owns this voiceprint.
     */
    NVSLVoiceprint(String speakerId, String voiceTag) {
        this(speakerId, voiceTag, 30);
    }

    /**
     * Constructor for enrolled voiceprint, which associate to a speakerId and defined max limitation of audio
     * segments.
     * 
     * @param voiceTag Voiceprint tag.
     * @param speakerId Id of the speaker who owns this voiceprint.
     * @param maxAudioSeg max number of audio segments will be saved according to this voiceprint.
     */
    NVSLVoiceprint(String speakerId, String voiceTag, int maxAudioSeg) {
        // A null or empty tag is rejected here, so _voiceTag is never null after construction.
        Checker.checkStringArgForNullOrEmpty("voicetag", voiceTag);
        _voiceTag = voiceTag;
        _speakerId = speakerId;

        _audioSegFiles = new ArrayList<Pair<String, String>>();
        audioType = AudioType.UNKNOWN;
        
        // Empty strings rather than null, so generateVpFileName still appends "_" + "" + ".svm",
        // for example "MyVoice_.svm".
        _configSetName = "";
        _vpFileName = "";
        _workerThreadHandler = new AsyncTaskHandler();
        _maxAudioSeg = maxAudioSeg;
    }
    
    void setConfigSetName(String confSetName) {
        _configSetName = confSetName;
    }

    /**
     * Gets the configuration set name used to enroll this voiceprint.
     * 
     * @return The configuration set used to enroll this voiceprint.
     */
    public String getConfigSetName() {
        return _configSetName;
    }

    /**
     * Gets the label for this enrolled voiceprint
     */
    public String getVoiceTag() {
        return _voiceTag;
    }

    /**
     * Gets the speaker identifier <i>associated</i> with this voiceprint.
     * 
     * @return Speaker Id for this voiceprint.
     */
    public String getSpeakerId() {
        return _speakerId;
    }

    /**
     * Get number of audio segment files.
     * 
     * @return The number of audio segment files associated with this voiceprint.
     */
    public int getNumOfAudioSegFiles() {
        return (_audioSegFiles == null) ? 0 : _audioSegFiles.size();
    }

    /**
     * Get all audio segment files associated with this voiceprint. The path of all files in list is relative to the
     * <i>voice root directory</i> of the device.
     * 
     * @return List of all audio segment files.
     */
    public List<String> getAudioSegFiles() {
        // A fresh list is built on each call, so the result is a snapshot: later adds or removals
        // on the voiceprint do not show up in it.
        List<String> list = new ArrayList<String>();
        for (Pair<String, String> pair : this._audioSegFiles) {
            list.add(pair.first);
        }
        return new ReadOnlyList<String>(list);
    }
    
    /**
     * 
     * @return AudioType of the audio segments.
     */
    public AudioType getAudioType() {
        return this.audioType;
    }

    /**
     * 
     * @return max number of audio segment record for this voiceprint.
     */
    public int getMaxAudioSegNum() {
        return this._maxAudioSeg;
    }

    /**
     * Get all audio noise files associated with this voiceprint.
     * The path of all files in list is relative to the
     * <i>voice root directory</i> of the device.
     * 
     * @return List of all audio noise files.
     */
    List<String> getAudioNoiseFiles() {
        List<String> list = new ArrayList<String>();
        // Pairs without a noise file are skipped, so positions in this list need not match
        // positions in getAudioSegFiles.
        for (Pair<String, String> pair : this._audioSegFiles) {
            if (null != pair.second) {
                list.add(pair.second);
            }
        }
        return new ReadOnlyList<String>(list);
    }

    /**
     * To remove all audio segment files of this voiceprint.
     */
    void removeAllAudioSegs(FileManager fileManager) {
        // Each call removes index 0 and shrinks the list, so the loop ends when the list is empty.
        // File deletion is only posted to the worker thread, so the files may outlive this method.
        while (_audioSegFiles.size() > 0) {
            removeAudioFile(fileManager, 0);
        }
    }
    
    /**
     * Deletes all audio segment and noise files on the calling thread and clears the list.
     * 
     * @param fileManager
     */
    void clearAllAudioSegs(FileManager fileManager) {
        // Unlike removeAllAudioSegs, this deletes on the calling thread, so the files are gone by
        // the time this returns.
        Iterator<Pair<String, String>> iterator = _audioSegFiles.iterator();
        while (iterator.hasNext()) {
            Pair<String, String> pair = iterator.next();
            
            if (fileManager.exists(pair.first)) {
                fileManager.delete(pair.first);
            }
            if (pair.second != null && fileManager.exists(pair.second)) {
                fileManager.delete(pair.second);
            }
        }
        _audioSegFiles.clear();        
    }

    /**
     * To remove the vp file.
     */
    void removeVpFile(FileManager fileManager) {
        // The stored name is cleared only when the file existed. If it is already missing, the
        // name is kept.
        if (null != _vpFileName && fileManager.exists(_vpFileName)) {
            fileManager.delete(_vpFileName);
            _vpFileName = "";
        }
    }

    /**
     * Generate audio segment and noise file name.
     * 
     * @return The audio segment and noise file names.
     */
    Pair<String, String> generateVpAudioSegFileName() {
        // Name the PCM files after the speaker and a timestamp
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String formattedDate = df.format(c.getTime());
        String speaker = _speakerId; 
        if (speaker == null){
            speaker = "";
        }
        // Names are the speaker id, then a 14-digit second-resolution timestamp, then ".pcm", for
        // example "spk1" plus the timestamp plus ".pcm". A null speaker gives a timestamp-only
        // name. Two calls within the same second return identical names.
        String audioFileName = new String(speaker+ formattedDate + ".pcm");
        String noiseFileName = new String(speaker+ formattedDate +"_Noise" + ".pcm"); 
        return new Pair<String, String>(audioFileName, noiseFileName);
    }
    
    /**
     * Generate voiceprint file name based on voice tag
     * speakerId and configuration set name.
     * 
     * @return Voiceprint binary file path relative to the voice root directory of the device.
     */
    String generateVpFileName() {
        // With speaker "spk1", tag "MyVoice" and config set "cs" this gives "spk1_MyVoice_cs.svm".
        // Without a speaker it gives "MyVoice_cs.svm". A null config set gives just the tag with
        // no extension.
        StringBuilder fileName = new StringBuilder();
        if (_speakerId != null) {
            fileName.append(_speakerId + "_");
        }
        fileName.append(_voiceTag);
        
        if(_configSetName != null){
            fileName.append("_"+ _configSetName + ".svm");
        }
        return fileName.toString();
    }

    void setVpFileName(String vpFileName) {
        this._vpFileName = vpFileName;
    }

    /**
     * Gets the file name of this voiceprint.
     * 
     * @return File name of this voiceprint.
     */
    public String getVpFileName() {
        return this._vpFileName;
    }

    /**
     * Add new audio segment file for this voiceprint. <b>Note</b> The audio segment frequency band should be
     * consistent.
     * 
     * @param pair File name of recorded audio segment and noise file pair.
     * @param audioType audio type of audio segment
     */
    void addAudioSegFile(Pair<String, String> pair, AudioType audioType) {
        // checkAudioConsistent fixes the voiceprint's audio type on the first segment. On a later
        // mismatch only warnings are logged: the pair is still appended and the stored audioType
        // keeps its first value.
        if (!checkAudioConsistent(audioType)) {
            Logger.warn(this, "Unable to add audio segment file to voiceprint: frequency inconsistent");
        }
        this._audioSegFiles.add(pair);
    }

    /**
     * Get a particular audio segment file.
     * 
     * @param index Index of the audio segment file in the list.
     * 
     * @return File name pair of a audio segment and noise.
     */
    Pair<String, String> getAudioSegFile(int index) {
        // Any out-of-range index, including on an empty list, returns null instead of throwing.
        if (null == _audioSegFiles || _audioSegFiles.size() == 0
                || index < 0 || index >= _audioSegFiles.size()) {
            return null;
        }
        return _audioSegFiles.get(index);
    }

    boolean isAdaptation() {
        return _isAdaptation;
    }

    void setAdaptation(boolean isByAdaptation) {
        this._isAdaptation = isByAdaptation;
    }

    /**
     * Check the newly recorded audio segment is consistent to current audio segment list.
     * 
     * @return Whether the new segment is consistent to current audio segment list.
     */
    boolean checkAudioConsistent(AudioType audioType) {
        // if audio type is still unknown, this is the first audio segment
        if (this.audioType == AudioType.UNKNOWN) {
            // An UNKNOWN type means no segment has set it yet, so this call's type becomes the
            // reference that every later segment is compared against.
            this.audioType = audioType;
        } else if (!this.audioType.equals(audioType)) {
            Logger.warn(this, "Audio segment is inconsistent to voiceprint.");
            return false;
        }
        return true;
    }

    /**
     * Remove the pair of audio and noise files by index.
     * 
     * @param index File index of the removing pair in list.
     * @return Whether the file pair is successfully removed.
     */
    private boolean removeAudioFile(final FileManager fileManager, int index) {
        if (null == _audioSegFiles || _audioSegFiles.size() == 0
                || index < 0 || index >= _audioSegFiles.size()) {
            return false;
        }
        final Pair<String, String> audioFilePair = _audioSegFiles.get(index);
        final Runnable deleteFilePairAction = new Runnable() {
            @Override
            public void run() {
                if (fileManager.exists(audioFilePair.first)) {
                    fileManager.delete(audioFilePair.first);
                }
                // delete noise file
                if (null != audioFilePair.second && fileManager.exists(audioFilePair.second)) {
                    fileManager.delete(audioFilePair.second);
                }
            }            
        };
        // files are deleted on the worker thread
        _workerThreadHandler.post(deleteFilePairAction);
        // The list entry is removed at once, but the posted deletion may not have run yet. Callers
        // can see the pair gone while its files still exist for a moment.
        if (_audioSegFiles.remove(index) == null) {
            return false;
        }
        return true;
    }

    /**
     * Remove the pair of audio and noise files by fileName.
     * 
     * @param audioFilePair Audio segment file pair to be removed.
     * 
     * @return Whether the files are successfully removed.
     */
    boolean removeAudioFile(final FileManager fileManager, final Pair<String, String> audioFilePair) {
        // Membership and removal use equals on the pair, so a different pair instance holding
        // equal names matches.
        if (null == _audioSegFiles || _audioSegFiles.size() == 0 || !_audioSegFiles.contains(audioFilePair)) {
            return false;
        }
        
        final Runnable deleteFilePairAction = new Runnable() {
            @Override
            public void run() {
                if (fileManager.exists(audioFilePair.first)) {
                    fileManager.delete(audioFilePair.first);
                }
                
                // delete noise file
                if (null != audioFilePair.second && fileManager.exists(audioFilePair.second)) {
                    fileManager.delete(audioFilePair.second);
                }
            }  
        };
        _workerThreadHandler.post(deleteFilePairAction);
        return _audioSegFiles.remove(audioFilePair);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Every field that is hashed here can change after construction. The hash and equals
        // change whenever the config set, the vp file name, the audio type or the segment list
        // change, so do not mutate an instance while it is a key in a hash-based collection.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_voiceTag == null) ? 0 : _voiceTag.hashCode());
        result = prime * result + ((_speakerId == null) ? 0 : _speakerId.hashCode());
        result = prime * result + ((_configSetName == null) ? 0 : _configSetName.hashCode());
        result = prime * result + ((_audioSegFiles == null) ? 0 : _audioSegFiles.hashCode());
        result = prime * result + ((_vpFileName == null) ? 0 : _vpFileName.hashCode());
        result = prime * result + ((audioType == null) ? 0 : audioType.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof NVSLVoiceprint))
            return false;
        NVSLVoiceprint other = (NVSLVoiceprint) obj;
        if (_voiceTag == null) {
            if (other._voiceTag != null)
                return false;
        } else if (!_voiceTag.equals(other._voiceTag))
            return false;
        
        if (_speakerId == null) {
            if (other._speakerId != null)
                return false;
        } else if (!_speakerId.equals(other._speakerId))
            return false;
        
        if (_configSetName == null) {
            if (other._configSetName != null)
                return false;
        } else if (!_configSetName.equals(other._configSetName))
            return false;
        
        if (_vpFileName == null) {
            if (other._vpFileName != null)
                return false;
        } else if (!_vpFileName.equals(other._vpFileName))
            return false;
        
        if (audioType == null) {
            if (other.audioType != null)
                return false;
        } else if (!audioType.equals(other.audioType))
            return false;
        
        if (_audioSegFiles == null) {
            if (other._audioSegFiles != null)
                return false;
        } else if (!_audioSegFiles.equals(other._audioSegFiles))
            return false;

        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jsonObj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        jsonObj.tryPut(KEY_VOICE_TAG, _voiceTag);
        jsonObj.tryPut(KEY_SPEAKER_ID, _speakerId);
        jsonObj.tryPut(KEY_CONFSET_NAME, _configSetName);
        jsonObj.tryPut(KEY_VPFILENAME, _vpFileName);
        // createFromJSON reads this key back through getJSONObject and AudioType.fromJSON, so it
        // has to be stored as a JSON object.
        jsonObj.tryPut(KEY_AUDIOTYPE, this.audioType);
        
        JSONArray jsonArray = new JSONArray();
        Iterator<Pair<String, String>> iterator = this._audioSegFiles.iterator();
        while (iterator.hasNext()) {
            Pair<String, String> pair = iterator.next();
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject object = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            object.tryPut("first", pair.first);
            object.tryPut("second", pair.second);
            jsonArray.put(object);
        }

        jsonObj.tryPut(KEY_AUDIOSEGFILES, jsonArray);

        return jsonObj;
    }
    
    /**
     * Only the fields written by toJSON are restored. The segment limit falls back to the 30
     * default and the adaptation flag to false. speakerid, confsetname, vpfilename, audiotype and
     * audiosegfiles must all be present or getString/getJSONObject/getJSONArray throw
     * JSONException.
     */
    public static NVSLVoiceprint createFromJSON(JSONObject jsonObj) throws JSONException{
        String tag = jsonObj.getString(KEY_VOICE_TAG);
        String idSpk = jsonObj.getString(KEY_SPEAKER_ID);
        NVSLVoiceprint voiceprint = new NVSLVoiceprint(idSpk, tag);
        voiceprint.setConfigSetName(jsonObj.getString(KEY_CONFSET_NAME));
        voiceprint.setVpFileName(jsonObj.getString(KEY_VPFILENAME));
        // The type is set before segments are added, so each addAudioSegFile call compares against
        // it and never overrides it.
        voiceprint.audioType = AudioType.fromJSON(jsonObj.getJSONObject(KEY_AUDIOTYPE));
        
        JSONArray audioJSON = jsonObj.getJSONArray(KEY_AUDIOSEGFILES);
        for (int i = 0; i < audioJSON.length(); i++) {
            JSONObject object = audioJSON.getJSONObject(i);
            // A missing "first" or "second" entry is restored as null rather than failing the
            // whole parse.
            String first = object.optString("first",null);
            String second = object.optString("second",null);
            voiceprint.addAudioSegFile(new Pair<String, String>(first, second), voiceprint.audioType);
        }
        return voiceprint;
    }

}
