/*
 * Holds the parameters of a speech recognition request: a predefined grammar id, a language, a
 * dictation type, optional settings, and a map from grammar id to GrammarInfo that records each
 * grammar's type and its attached word list. Callers register grammars through setContactListId
 * and addRequiredCustomWordListIds, attach word lists by id with attachWordList, then call
 * createRecogSpec. The returned RecogSpec builds its REQUEST_INFO parameter only when asked, and
 * yields null if any registered grammar still lacks a word list. toJSON and createFromJSON carry
 * the ids, language, dictation type, grammar types and contact list id, but not the word lists or
 * the settings.
 */
package com.ixnotec.dragon.toolkit.cloudservices.recognizer;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.DictionaryParam;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.core.data.Data.Dictionary;
import com.ixnotec.dragon.toolkit.core.data.Data.Sequence;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ReadOnlyList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link NcsAsrSpec} describes parameters for an NCS Automatic Speech Recognition (NCS ASR)
 * recognition request.
 * It contains grammar ids including contacts,
 * name of a specific grammar to select for a recognition request, and an associative map of the
 * grammars with their respective type.
 */
public class NcsAsrSpec extends AsrSpec
{
    /**
     * Grammar type values stored in GrammarInfo.type and sent as the "type" of each grammar_list
     * entry.
     */
    public static final String GRAMMAR_CONTACTS = "contacts";

    public static final String GRAMMAR_CUSTOM_WORDS = "custom_words";

    public static final String GRAMMAR_STRUCTURED   = "structured_content";

    /**
     * JSON keys shared by toJSON and createFromJSON, so both must use the same names for a round
     * trip to work.
     */
    private static final String KEY_DICTATION_TYPE  = "dictationtype";
    private static final String KEY_GRAMMARLIST     = "grammarList";
    private static final String KEY_CONTACTLIST_ID  = "contactlistid";
    private static final String KEY_GRAMMAR_ID      = "grammarid";
    private static final String KEY_LANGUAGE        = "language";
    /**
     * Sent to the recognizer only in oneshot mode, as the single predefined_static_grammars entry.
     */
    final private String _grammarId;
    final private String _language;
    /**
     * Compared case-insensitively with "oneshot" in getDelayedParams; it must be non-null by then,
     * since equalsIgnoreCase is called on it.
     */
    private String _dictationType;
    /**
     * Contact and custom word list ids share this map, so registering an id a second time replaces
     * its GrammarInfo and drops any word list attached to it.
     */
    private HashMap<String, GrammarInfo> _grammarList;
    /**
     * Null until attachSettings or createRecogSpec; createRecogSpec writes its keys into this same
     * dictionary.
     */
    private Dictionary _settings;
    private String _contactListId;

    /**
     * Constructor. No contact list id is set.
     * 
     * @param grammarId
     *            String id for a pre-defined grammar.
     * @param language
     *            String representing language.
     */
    public NcsAsrSpec(String grammarId, String language) {
        _grammarId = grammarId;
        _language = language;
        _grammarList = new HashMap<String, NcsAsrSpec.GrammarInfo>();
        _contactListId = null;
    }

    /**
     * Uses the same six fields as equals; GrammarInfo hashes only its type, so attached word lists
     * affect neither hash nor equality.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_contactListId == null) ? 0 : _contactListId.hashCode());
        result = prime * result + ((_dictationType == null) ? 0 : _dictationType.hashCode());
        result = prime * result + ((_grammarId == null) ? 0 : _grammarId.hashCode());
        result = prime * result + ((_grammarList == null) ? 0 : _grammarList.hashCode());
        result = prime * result + ((_language == null) ? 0 : _language.hashCode());
        result = prime * result + ((_settings == null) ? 0 : _settings.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        NcsAsrSpec other = (NcsAsrSpec) obj;
        if (_contactListId == null) {
            if (other._contactListId != null) return false;
        }
        else if (!_contactListId.equals(other._contactListId)) return false;
        if (_dictationType == null) {
            if (other._dictationType != null) return false;
        }
        else if (!_dictationType.equals(other._dictationType)) return false;
        if (_grammarId == null) {
            if (other._grammarId != null) return false;
        }
        else if (!_grammarId.equals(other._grammarId)) return false;
        if (_grammarList == null) {
            if (other._grammarList != null) return false;
        }
        else if (!_grammarList.equals(other._grammarList)) return false;
        if (_language == null) {
            if (other._language != null) return false;
        }
        else if (!_language.equals(other._language)) return false;
        if (_settings == null) {
            if (other._settings != null) return false;
        }
        else if (!_settings.equals(other._settings)) return false;
        return true;
    }

    @Override
    public String getGrammarCategory(String wordListOrContactListId) {
        return null;
    }

    /**
     * Unknown ids yield the literal text "Invalid grammar ID" rather than null.
     */
    @Override
    public String getGrammarType(String wordListOrContactListId) {
        GrammarInfo grammarInfo = _grammarList.get(wordListOrContactListId);
        if (grammarInfo != null) return grammarInfo.type;
        else return "Invalid grammar ID";
    }

    /**
     * Set contact list id. Only the first id set is kept; it is registered
     * as a contacts grammar.
     * 
     * @param id
     *            to set
     */
    @Override
    public void setContactListId(String id) {
        Checker.checkStringArgForNullOrEmpty("contactListId", id);
        // Only the first id is kept; a later call with a different id is ignored without error.
        if (_contactListId == null) {
            _contactListId = id;
            _grammarList.put(_contactListId, new GrammarInfo(NcsAsrSpec.GRAMMAR_CONTACTS));
        }
    }

    @Override
    public String getContactListId() {
        return _contactListId;
    }

    @Override
    public void addRequiredCustomWordListIds(Set<String> idSet) {
        Checker.checkArgForNull("wordListIds", idSet);
        Checker.checkArgForCondition("wordListIds", "not empty", !idSet.isEmpty());
        // Each id is registered as custom_words; an id already present, including the contact list
        // id, is overwritten with a fresh entry.
        for (String id : idSet) {
            _grammarList.put(id, new GrammarInfo(NcsAsrSpec.GRAMMAR_CUSTOM_WORDS));
        }
    }

    @Override
    public Set<String> getRequiredCustomWordListIds() {
        // Derived by scanning the grammar map for custom_words entries, so the contact list id is
        // left out; a new set is built on each call, so changing it does not change this spec.
        Set<String> idSet = new HashSet<String>();
        for (Map.Entry<String, GrammarInfo> entry : _grammarList.entrySet()) {
            if (entry.getValue().type.equals(NcsAsrSpec.GRAMMAR_CUSTOM_WORDS)) idSet.add(entry.getKey());
        }
        return idSet;
    }

    @Override
    public boolean attachWordList(WordList wordList, String id) {
        Checker.checkArgForNull("wordList", wordList);
        Checker.checkStringArgForNullOrEmpty("id", id);
        // Only ids already registered can take a word list, so registration must come first;
        // attaching again to the same id replaces the earlier list.
        GrammarInfo grammarInfo = _grammarList.get(id);
        if (grammarInfo != null) {
            grammarInfo.setWordList(wordList);
            return true;
        }
        else return false;
    }

    /**
     * Structured content is not stored by this class, so this set is always empty and
     * addStructuredContent does nothing.
     */
    @Override
    public Set<String> getStructuredContentIds() {
        return new HashSet<String>();
    }

    @Override
    public void addStructuredContent(String id, String value) {}

    /**
     * Get a word list attached to this spec
     * 
     * @param id
     *            of words list to get
     * @return word list associated with id. <code>null</code> if id is invalid
     */
    private WordList getWordList(String id) {
        // Used by getDelayedParams to check that every registered grammar has a word list before
        // the request is built.
        Checker.checkStringArgForNullOrEmpty("id", id);
        GrammarInfo grammarInfo = _grammarList.get(id);
        if (grammarInfo != null) return grammarInfo.getWordList();
        else return null;
    }

    /**
     * Attach settings to this AsrSpec for use with recognition.
     * 
     * @param settings
     *            to attach to this spec
     */
    @Override
    public void attachSettings(Dictionary settings) {
        // Stored by reference, so the dictionary passed in later receives the keys createRecogSpec
        // adds.
        _settings = settings;
    }

    @Override
    public void setDictationType(String dictationType) {
        _dictationType = dictationType;
    }

    /**
     * Create a RecogSpec for this ASR Spec, which is used to set
     * parameters for a {@link Recognition}
     * 
     * @return RecogSpec that described details of an ASR spec
     */
    @Override
    public RecogSpec createRecogSpec() {
        // create settings and modify them to have required parameters
        if (_settings == null) {
            // Setting values are fixed when createRecogSpec runs; a dictation type changed
            // afterwards alters the grammar list built later but not this dictation_type entry.
            _settings = new Dictionary();
        }

        // add ASR-specific stuff:
        _settings.put("dictation_language", _language);
        _settings.put("dictation_type", _dictationType);
        _settings.put("audio_source", "SpeakerAndMicrophone");
        _settings.put("organization_id", "Nuance");

        // The anonymous RecogSpec reads the spec's fields each time getDelayedParams runs, so
        // grammars and word lists attached after createRecogSpec are still seen.
        return new RecogSpec("NCS_ASR_CMD", _settings, "AUDIO_INFO") {
            @Override
            public List<DataParam> getDelayedParams() {
                boolean isOneShot = _dictationType.equalsIgnoreCase("oneshot");

                // REQUEST_INFO always carries zero start and end and empty text; only grammar_list
                // varies.
                Dictionary dict = new Dictionary();
                dict.put("start", 0);
                dict.put("end", 0);
                dict.put("text", "");
                Sequence array = new Sequence();
                // Contacts
                if (_contactListId != null) {
                    if (getWordList(_contactListId) == null) {
                        Logger.error(this, "Missing required contact list: " + _contactListId);
                        return null;
                    }
                    if (!isOneShot) {
                        Dictionary entry = new Dictionary();
                        entry.put("id", _contactListId);
                        entry.put("type", NcsAsrSpec.GRAMMAR_CONTACTS);
                        array.add(entry);
                    }
                }
                // Custom words, etc
                for (HashMap.Entry<String, NcsAsrSpec.GrammarInfo> entry:_grammarList.entrySet()) {
                	String grammar_id = entry.getKey();
                    GrammarInfo grammarInfo = entry.getValue();
                    // The contact list was listed above already.
                    if (grammar_id.equals(_contactListId)) continue;
                	// Every other grammar, whatever its type, needs a word list, even in oneshot
                	// mode where it is not listed.
                	if (getWordList(grammar_id) == null){
                        Logger.error(this, "Missing required custom word list: " + grammar_id);
                        return null;
                    }
                    if (!isOneShot) {
                        Dictionary thisEntry = new Dictionary();
                        thisEntry.put("id", grammar_id);
                        thisEntry.put("type", grammarInfo.type);
                        array.add(thisEntry);
                    }
                }
                // Pre-defined Grammar
                if (isOneShot) {
                    Dictionary entry = new Dictionary();
                    entry.put("id", _grammarId);
                    entry.put("type", "predefined_static_grammars");
                    array.add(entry);
                }

                // With no entries, as for a non-oneshot spec with no grammars, the grammar_list
                // key is left out entirely.
                if (array.size() > 0) {
                    dict.put("grammar_list", array);
                }
                return new ReadOnlyList<DataParam>(new DictionaryParam("REQUEST_INFO", dict));
            }
        };
    }

    /**
     * Get JSON representation
     * 
     * @return Corresponding JSON object
     */
    @Override
    public JSONObject toJSON() {
        // tryPut handles the plain keys; the grammar list uses put inside a try, and a
        // JSONException there is swallowed, leaving grammarList out.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject obj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        obj.tryPut(KEY_GRAMMAR_ID, _grammarId);
        obj.tryPut(KEY_LANGUAGE, _language);
        obj.tryPut(KEY_DICTATION_TYPE, _dictationType);
        // The contact list also appears here with type contacts, besides its own contactlistid
        // key; only types are written, not word lists.
        if (!_grammarList.isEmpty()) {
            try {
                JSONArray grammarList = new JSONArray();
                for (Map.Entry<String, GrammarInfo> entry : _grammarList.entrySet()) {
                    JSONObject grammarInfo = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
                    grammarInfo.put("id", entry.getKey());
                    grammarInfo.put("info", entry.getValue().toJSON());
                    grammarList.put(grammarInfo);
                }
                obj.put(KEY_GRAMMARLIST, grammarList);
            }
            catch (JSONException ex) {}
        }
        if (_contactListId != null) obj.tryPut(KEY_CONTACTLIST_ID, _contactListId);
        return obj;
    }

    /**
     * Replaces the map wholesale; used only by createFromJSON to install the restored grammars.
     */
    private void setGrammarList(HashMap<String, GrammarInfo> map) {
        _grammarList = map;
    }

    /**
     * Create an instance of NcsAsrSpec from JSON representation
     * 
     * @param obj
     *            The JSON Object
     * @return New NcsAsrSpec
     * @throws JSONException
     *             If failed
     */
    public static NcsAsrSpec createFromJSON(JSONObject obj) throws JSONException {
        // getString throws when grammarid, language or dictationtype is missing, so these three
        // are required; grammarList and contactlistid are optional.
        String grammarId = obj.getString(NcsAsrSpec.KEY_GRAMMAR_ID);
        
        String language = obj.getString(NcsAsrSpec.KEY_LANGUAGE);
        String dictationType = obj.getString(NcsAsrSpec.KEY_DICTATION_TYPE);
        HashMap<String, GrammarInfo> grammarList = new HashMap<String, GrammarInfo>();
        if (!obj.isNull(NcsAsrSpec.KEY_GRAMMARLIST)) {
            JSONArray array = obj.getJSONArray(NcsAsrSpec.KEY_GRAMMARLIST);
            for(int i = 0 ; i < array.length() ; i++) {
                JSONObject grammarInfo = array.getJSONObject(i);
                String grammar_id = grammarInfo.getString("id");
                GrammarInfo info = GrammarInfo.createFromJSON(grammarInfo.getJSONObject("info"));
                grammarList.put(grammar_id, info);
            }
        }
        NcsAsrSpec nas = new NcsAsrSpec(grammarId, language);
        nas.setDictationType(dictationType);
        // An empty restored list keeps the constructor's empty map.
        if (!grammarList.isEmpty()) {
            nas.setGrammarList(grammarList);

        }
        // Runs after setGrammarList, so the contacts entry goes into the restored map, replacing
        // that id's restored entry with a fresh one of the same type; attachWordList must be
        // called again for each grammar before getDelayedParams can succeed.
        if (!obj.isNull(NcsAsrSpec.KEY_CONTACTLIST_ID)) {
            String contactListId = obj.getString(NcsAsrSpec.KEY_CONTACTLIST_ID);
            if (contactListId != null && !contactListId.equals("")) nas.setContactListId(contactListId);
        }

        return nas;
    }

    /**
     * Pairs a grammar type with an optional word list; equality, hashing and JSON use the type
     * alone.
     */
    private static class GrammarInfo implements JSONCompliant{
        private static final String KEY_TYPE = "type";

        /**  Grammar type, e.g. contacts or custom_words */
        public final String type;
        
        /**
         * Null until setWordList is called; getDelayedParams treats null as a missing grammar.
         */
        public WordList wordList;
        
        public GrammarInfo(String type) {
            this.type = type;
        }

        @Override
        public JSONObject toJSON() {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject obj = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            // Only the type is written, so a restored GrammarInfo has no word list.
            obj.tryPut(GrammarInfo.KEY_TYPE, type);
            return obj;
        }

        /**
         * Create GrammarInfo from JSON representation.
         * 
         * @param obj
         *            JSON representation to parse
         * @return GrammarInfo object
         * @throws JSONException
         *             If failed
         */
        public static GrammarInfo createFromJSON(JSONObject obj) throws JSONException {
            // Throws JSONException when the type key is absent, which aborts the whole
            // NcsAsrSpec.createFromJSON call.
            String type = obj.getString(GrammarInfo.KEY_TYPE);
            return new GrammarInfo(type);
        }

        /**
         * Specify wordList for this grammar.
         * 
         * @param wordList
         *            to use with recognition
         * @return always true
         */
        public boolean setWordList(WordList wordList) {
        	// Returns true unconditionally; attachWordList returns its own true rather than this
        	// value.
        	this.wordList = wordList;
        	return true;
        }

        /**
         * Get wordList for this grammar.
         * 
         * @return wordList to use with recognition
         */
        public WordList getWordList() {
        	return this.wordList;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((type == null) ? 0 : type.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            GrammarInfo other = (GrammarInfo) obj;
            if (type == null) {
                if (other.type != null) return false;
            }
            else if (!type.equals(other.type)) return false;
            return true;
        }
    }

}
