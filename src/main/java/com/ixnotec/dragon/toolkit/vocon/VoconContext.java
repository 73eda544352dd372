package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides a recognition context containing a list of slot IDs surrounded by an identifier.
 */
public class VoconContext implements JSONCompliant {

    /**
     * equals and hashCode use _id, the JNI handle, params, rules, slot IDs, table queries and both
     * wake-up fields. Changing any of these after the context is stored as a hash key makes it
     * unreachable there.
     */
    private final String _id;
    private final List<String> _slotIds;
    private long _jniHandle;
    private String _grammarName;
    private List<String> _rules;
    private List<VoconTableQuery> _tableQueries;
    private Map<VoconParam, Integer> _params;
    /**
     * Sub-contexts, grammar name and the preloaded flag are left out of equals and hashCode.
     */
    private Map<String, VoconContext> _subContexts;
    private boolean _preloaded;
    private final String _wakeupPhrase;
    private final int _wakeupMode;

    private static final String KEY_ID = "id";
    private static final String KEY_SLOT_IDS = "slotids";

    /**
     * Creates a context without wake-up phrase and with wake-up mode -1.
     *
     * @param id
     *            Identifier of the context.
     */
    public VoconContext(String id) {
        // A null phrase and a mode of -1 are the values the one-argument form implies.
        this(id, null, -1);
    }

    /**
     * @param id
     *            Identifier of the context.
     * @param wakeupPhrase
     *            Phrase that the context should recognize as a wake-up phrase, if wake-up is enabled.
     * @param wakeupMode
     *            Mode specifying whether a context should be used for wake-up or not.
     */
    public VoconContext(String id, String wakeupPhrase, int wakeupMode) {
        Checker.checkArgForNull("id", id);
        _id = id;
        _wakeupPhrase = wakeupPhrase;
        _wakeupMode = wakeupMode;
        // Every collection starts empty and non-null. The setters for rules, queries and params go
        // through Checker null checks. _slotIds and _subContexts are never reassigned.
        _slotIds = new ArrayList<String>();
        _rules = new ArrayList<String>();
        _tableQueries = new ArrayList<VoconTableQuery>();
        _params = new HashMap<VoconParam, Integer>();
        _subContexts = new HashMap<String, VoconContext>();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_id == null) ? 0 : _id.hashCode());
        result = prime * result + (int) (_jniHandle ^ (_jniHandle >>> 32));
        result = prime * result + ((_params == null) ? 0 : _params.hashCode());
        result = prime * result + ((_rules == null) ? 0 : _rules.hashCode());
        result = prime * result + ((_slotIds == null) ? 0 : _slotIds.hashCode());
        result = prime * result + ((_tableQueries == null) ? 0 : _tableQueries.hashCode());
        result = prime * result + _wakeupMode;
        result = prime * result + ((_wakeupPhrase == null) ? 0 : _wakeupPhrase.hashCode());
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
        VoconContext other = (VoconContext) obj;
        if (_id == null) {
            if (other._id != null)
                return false;
        } else if (!_id.equals(other._id))
            return false;
        if (_jniHandle != other._jniHandle)
            return false;
        if (_params == null) {
            if (other._params != null)
                return false;
        } else if (!_params.equals(other._params))
            return false;
        if (_rules == null) {
            if (other._rules != null)
                return false;
        } else if (!_rules.equals(other._rules))
            return false;
        if (_slotIds == null) {
            if (other._slotIds != null)
                return false;
        } else if (!_slotIds.equals(other._slotIds))
            return false;
        if (_tableQueries == null) {
            if (other._tableQueries != null)
                return false;
        } else if (!_tableQueries.equals(other._tableQueries))
            return false;
        if (_wakeupMode != other._wakeupMode)
            return false;
        if (_wakeupPhrase == null) {
            if (other._wakeupPhrase != null)
                return false;
        } else if (!_wakeupPhrase.equals(other._wakeupPhrase))
            return false;
        return true;
    }

    /**
     * Creates a new VoconContext object with the supplied file name and slot IDs.
     *
     * @param fileName
     *            Name of the context to be loaded.
     * @param slotIds
     *            List of slots associated with the context.
     * @return a wrapped Context object; invalid arguments are rejected by a runtime exception
     */
    public static VoconContext createVoconContext(final String fileName, final List<String> slotIds) {
        Checker.checkStringArgForNullOrEmpty("fileName", fileName);
        Checker.checkArgsForNull("slotIds", slotIds);
        // The id doubles as the context file name. Duplicate entries in slotIds are kept as given,
        // unlike addSlotId, which skips duplicates.
        final VoconContext newContext = new VoconContext(fileName);
        newContext._slotIds.addAll(slotIds);
        return newContext;
    }

    /**
     *
     * @return a copy of this context's ID and slot IDs
     */
    public VoconContext copy() {
        // Only the id and slot IDs carry over. The wake-up phrase and mode fall back to null and
        // -1. Rules, queries, params, sub-contexts, grammar name, handle and preloaded flag start
        // fresh.
        final VoconContext newContext = new VoconContext(_id);
        newContext._slotIds.addAll(_slotIds);
        return newContext;
    }

    /**
     *
     * Get map of sub contexts
     *
     * @return a map of slotID -> subcontexts in this context
     */
    public Map<String, VoconContext> getSubContexts() {
        // This returns the live map, so callers' edits change this context directly.
        return _subContexts;
    }

    /**
     *
     * Add a sub context for a given slot
     *
     * @param context - sub context to be added
     * @param slot - id of the slot for which subcontexts is to be added
     * @return true if sub context is added successfully
     */
    public boolean addSubContext(VoconContext context, String slot) {
      // A null context, the context itself, or a slot that already has a sub-context is refused.
      // An existing entry is never replaced.
      if (context == null || context == this || _subContexts.containsKey(slot)) {
          return false;
      }
      _subContexts.put(slot, context);
      return true;
  }

    /**
     * Clears all sub contexts in this context
     * @return true if the operation was successful, false otherwise
     */
    public boolean clearSubContexts() {
        if (_subContexts != null) {
            _subContexts.clear();
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return List of Slot IDs in the context.
     * note the returned list is not a defensive copy. Please take care to protect its integrity.
     */
    public List<String> getSlotIds() {
        // Edits to this list change the result of equals and hashCode.
        return _slotIds;
    }

    /**
     * Adds a slot Id to the end of the context.
     *
     * @param slotId
     *            Slot Id for dynamic slot creation.
     *
     * @return true if the slot IDs was added in the context
     */
    public boolean addSlotId(String slotId) {
        // Order of insertion is kept, and duplicate IDs are not added. The contains scan is linear
        // in the list length.
        if (!_slotIds.contains(slotId)) {
            _slotIds.add(slotId);
            return true;
        }
        return false;
    }

    /**
     *
     * @return Context ID - typically the file name
     */
    public String getId() {
        return _id;
    }

    /**
     *
     * @return Wake-up phrase that triggers this context.
     */
    public String getWakeupPhrase() {
        return _wakeupPhrase;
    }

    /**
     *
     * @return Wake-up mode specifying whether a context should be used for wake-up or not.
     */
    public int getWakeupMode() {
        return _wakeupMode;
    }

    /**
     * Sets the grammar rules.
     *
     * @param rules
     *            ABNF grammar rules.
     */
    public void setRules(List<String> rules) {
        Checker.checkArgForNull("rules", rules);
        // The caller's list itself is stored, so later edits to that list show up here.
        _rules = rules;
    }

    /**
     *
     * @return ABNF grammar set for this context.
     */
    public List<String> getRules() {
        return _rules;
    }

    /**
     *
     * @return Grammar name for this context.
     */
    String getGrammarName() {
        return _grammarName;
    }

    /**
     * Sets the grammar name.
     *
     * @param grammarName
     *            grammar definition name.
     */
    void setGrammarName(String grammarName) {
        _grammarName = grammarName;
    }

    /**
     * Sets the list of table queries. Only allowed for fuzzy-match (.zcf) contexts.
     *
     * @param queries
     *            table queries
     */
    public void setTableQueries(List<VoconTableQuery> queries) {
        Checker.checkArgForNull("queries", queries);
        // The check is case-sensitive on the id suffix: "names.zcf" passes and "names.ZCF" is
        // rejected. A null queries argument fails the first check before this one runs.
        Checker.checkArgForCondition("VoconContext", "fuzzy-match (.zcf) context", _id.endsWith(".zcf"));
        _tableQueries = queries;
    }

    /**
     * @return List of table queries
     */
    public List<VoconTableQuery> getTableQueries() {
        return _tableQueries;
    }

    /**
     * Replaces the recognition parameters.
     *
     * @param params
     *            Map of VoconParam to corresponding Integer value.
     */
    public void setParams(Map<VoconParam, Integer> params) {
        Checker.checkArgForNull("params", params);
        // Entries are copied into the map this context owns, so later edits to the argument do not
        // show up here, unlike setRules.
        _params.clear();
        _params.putAll(params);
    }

    /**
     * @return Current set of recognition parameters.
     */
    public Map<VoconParam, Integer> getParams() {
        return _params;
    }

    void setPreloaded(boolean preloaded) {
        _preloaded = preloaded;
    }

    /**
     * SDK internal use only.
     *
     * @return Whether the context is preloaded.
     */
    boolean getPreloaded() {
        return _preloaded;
    }

    /**
     * SDK internal use only.
     *
     * Sets the internal JNI voice context handle.
     *
     * @param handle
     *            Voice context handle.
     */
    void setJniHandle(long handle) {
        _jniHandle = handle;
    }

    /**
     * SDK internal use only.
     *
     * @return The internal voice context handle.
     */
    long getJniHandle() {
        return _jniHandle;
    }

    // JSON

    @Override
    public JSONObject toJSON() {
        final com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json =
            new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        json.tryPut(KEY_ID, _id);
        // Only the id and slot IDs are serialized. Rules, params, table queries, wake-up settings
        // and sub-contexts do not survive a round trip through createFromJSON.
        json.tryPutStringList(KEY_SLOT_IDS, getSlotIds());
        return json;
    }

    public static VoconContext createFromJSON(final JSONObject json) throws JSONException {
        final String id = json.getString(KEY_ID);
        final JSONArray slotIdsJSON = json.getJSONArray(KEY_SLOT_IDS);
        final List<String> slotIds = new ArrayList<String>(slotIdsJSON.length());
        final VoconContext context;
        for (int i = 0; i < slotIdsJSON.length(); i++) {
            slotIds.add(slotIdsJSON.getString(i));
        }
        // createVoconContext applies the non-empty file name check to the id read from JSON.
        context = VoconContext.createVoconContext(id, slotIds);
        if (context == null) {
            throw new JSONException("Unable to create VoconContext.");
        }
        return context;
    }
}
