/*
 * Holds the grammar's contexts and dynamic slots in two maps keyed by id. The add methods skip
 * null and, unless told to overwrite, keep an entry already stored under the same id. The getters
 * hand out new collections holding the same objects. toJSON and createFromJSON carry contexts and
 * slots but not the slots' word lists, so after loading, each list must be attached again by the
 * ids getRequiredWordListIds gives.
 */
package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Vocon grammar: the recognition contexts and the dynamic slots whose words fill them, each kept by its id.
 */
public class Grammar implements JSONCompliant {
    private static final String KEY_CONTEXTS = "contexts";
    private static final String KEY_SLOTS = "slots";

    /**
     * Iteration follows first insertion, and overwriting an id keeps its original position.
     */
    private final Map<String, VoconContext> _contexts = new LinkedHashMap<String, VoconContext>();
    private final Map<String, DynamicSlot> _slots = new LinkedHashMap<String, DynamicSlot>();

    public Grammar() {
    }

    /**
     * Returns a snapshot: adding to or removing from it leaves the grammar unchanged, but its
     * contexts are the grammar's own objects.
     */
    public Collection<VoconContext> getContexts() {
        return new ArrayList<VoconContext>(_contexts.values());
    }

    public Collection<DynamicSlot> getDynamicSlots() {
        return new ArrayList<DynamicSlot>(_slots.values());
    }

    public VoconContext getContextByName(String id) {
        return _contexts.get(id);
    }

    public DynamicSlot getDynamicSlotByName(String id) {
        return _slots.get(id);
    }

    /** Adds the context itself; without allowOverwrite a context of the same id stays. */
    public void addContext(VoconContext context, boolean allowOverwrite) {
        // For example, with a context "nav" stored, adding another "nav" with allowOverwrite false
        // does nothing; with true it replaces the old one in place.
        if (context != null && (allowOverwrite || !_contexts.containsKey(context.getId()))) {
            _contexts.put(context.getId(), context);
        }
    }

    public void addContexts(Collection<VoconContext> contexts, boolean allowOverwrite) {
        for (VoconContext context : contexts) {
            addContext(context, allowOverwrite);
        }
    }

    /** Adds the slot itself; without allowOverwrite a slot of the same id stays. */
    public void addWordSlot(DynamicSlot slot, boolean allowOverwrite) {
        if (slot != null && (allowOverwrite || !_slots.containsKey(slot.getId()))) {
            _slots.put(slot.getId(), slot);
        }
    }

    public void addWordSlots(Collection<DynamicSlot> slots, boolean allowOverwrite) {
        for (DynamicSlot slot : slots) {
            addWordSlot(slot, allowOverwrite);
        }
    }

    public void clearContexts() {
        _contexts.clear();
    }

    public void clearDynamicSlots() {
        _slots.clear();
    }

    /** @return the ids of the dynamic slots: each needs a word list */
    public Set<String> getRequiredWordListIds() {
        // Returns a copy of the key set in insertion order, so callers may change it freely.
        return new LinkedHashSet<String>(_slots.keySet());
    }

    /** @return false if the grammar has no slot of that id */
    public boolean attachWordList(WordList wordList, String slotId) {
        Checker.checkStringArgForEmpty("id", slotId);
        Checker.checkArgForNull("wordList", wordList);
        // An unknown id returns false and attaches nothing; a list already on the slot is not
        // added twice.
        DynamicSlot slot = _slots.get(slotId);
        if (slot == null) {
            return false;
        }
        slot.attachWordList(wordList);
        return true;
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        json.tryPutList(KEY_CONTEXTS, new ArrayList<VoconContext>(_contexts.values()));
        json.tryPutList(KEY_SLOTS, new ArrayList<DynamicSlot>(_slots.values()));
        return json;
    }

    /**
     * Both arrays must be present or JSONException is thrown. Entries are added with overwrite, so
     * a repeated id keeps the last entry at the first one's position. Slots come back with no word
     * lists.
     */
    public static Grammar createFromJSON(JSONObject json) throws JSONException {
        Grammar grammar = new Grammar();
        JSONArray contexts = json.getJSONArray(KEY_CONTEXTS);
        for (int i = 0; i < contexts.length(); i++) {
            grammar.addContext(VoconContext.createFromJSON(contexts.getJSONObject(i)), true);
        }
        JSONArray slots = json.getJSONArray(KEY_SLOTS);
        for (int i = 0; i < slots.length(); i++) {
            grammar.addWordSlot(DynamicSlot.createFromJSON(slots.getJSONObject(i)), true);
        }
        return grammar;
    }

    @Override
    public boolean equals(Object o) {
        // Map equality ignores order, and slots also compare their attached word lists, so a
        // freshly loaded grammar differs from one whose slots have lists.
        return o instanceof Grammar && _contexts.equals(((Grammar) o)._contexts) && _slots.equals(((Grammar) o)._slots);
    }

    @Override
    public int hashCode() {
        return _contexts.hashCode() * 31 + _slots.hashCode();
    }
}
