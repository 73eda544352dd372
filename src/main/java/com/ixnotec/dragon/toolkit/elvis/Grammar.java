package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Elvis grammar describes the set of phrases that Elvis will recognize.  A grammar consists of WordSlots and
 * Constraints, respectively within slots and constraints lists.
 */
public class Grammar implements JSONCompliant {
    private static final String KEY_SLOTS = "slots";
    private static final String KEY_CONSTRAINTS = "constraints";

    /**
     * Slots and constraints are keyed by ID, so each ID appears at most once in a grammar.
     * Constraints keep the order they were added in.
     */
    private final HashMap<String, WordSlot> _slots = new HashMap<String, WordSlot>();
    private final HashMap<String, Constraint> _constraints = new LinkedHashMap<String, Constraint>();

    Grammar() {
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_constraints == null) ? 0 : _constraints.hashCode());
        result = prime * result + ((_slots == null) ? 0 : _slots.hashCode());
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
        if (!(obj instanceof Grammar)) {
            return false;
        }
        Grammar other = (Grammar) obj;

        if (_constraints == null) {
            if (other._constraints != null) return false;
        } else if (!_constraints.equals(other._constraints)) return false;
        if (_slots == null) {
            if (other._slots != null) return false;
        } else if (!_slots.equals(other._slots)) return false;
        return true;
    }

    /**
     * Create a new grammar object containing a list of slots and constraints.
     * Note: constraints order is significant.
     * @param slots List of slots
     * @param constraints List of constraints.  Order is important!
     * @return New grammar object.  This object will need to have the word-lists attached via Grammar.attachWordList(...).
     *         If input contains duplicate IDs, this method returns null.  Arguments that are null or empty
     *         are rejected by an argument check.
     */
    public static Grammar createGrammar(List<WordSlot> slots, List<Constraint> constraints) {
        // Constraints are checked before slots, so when both are bad, the constraints error is
        // reported.
        Checker.checkArgForCondition("constraints", "not null or empty", constraints != null && !constraints.isEmpty());
        Checker.checkArgForCondition("slots", "not null or empty", slots != null && !slots.isEmpty());

        Grammar g = new Grammar();

        for (WordSlot wordSlot : slots) {
            // put returns the previous entry for that ID; a non-null result means the input held a
            // duplicate ID. Only a copy is stored, not the caller's object.
            WordSlot previousWordSlot = g._slots.put(wordSlot.getId(), wordSlot.copy());
            if (previousWordSlot != null) {
                Logger.error(g, "Duplicate WordSlot ID in slots: " + wordSlot.getId());
                // The partly filled grammar is discarded; the caller only sees null.
                return null;
            }
        }

        // Duplicates are checked per list, so a slot and a constraint may share an ID.
        for (Constraint constraint : constraints) {
            Constraint previousConstraint = g._constraints.put(constraint.getId(), constraint.copy());
            if (previousConstraint != null) {
                Logger.error(g, "Duplicate Constraint ID in slots: " + constraint.getId());
                return null;
            }
        }
        return g;
    }

    /**
     * Return a set of Ids for the WordSlots that require a word list.
     * @return Set of Ids
     */
    public Set<String> getRequiredWordListIds() {
        HashSet<String> requiredWordLists = new HashSet<String>();
        for (Map.Entry<String, WordSlot> s : _slots.entrySet()) {
            String requiredWordListId = s.getKey();
            WordSlot wordSlot = s.getValue();
            // Only slots flagged as requiring a word list are reported, keyed by their slot ID.
            if (wordSlot.getWordListRequired()) {
                requiredWordLists.add(requiredWordListId);
            }
        }
        return requiredWordLists;
    }

    /**
     * add the word list to the grammar for the slot id
     * 
     * @param wordList the word list to attach
     * @param slotId the id of the slot
     * @return true if the word list is added to the grammar for the given slot id and return false if the given slot
     *         id is not found in any of the slots in the grammar
     */
    public boolean attachWordList(WordList wordList, String slotId) {
        // An empty slot ID or a null word list is rejected by the checks. An unknown ID returns
        // false and leaves the grammar unchanged.
        Checker.checkStringArgForEmpty("id", slotId);
        Checker.checkArgForNull("wordList", wordList);

        WordSlot wordSlot = _slots.get(slotId);
        if (wordSlot == null) {
            return false;
        }
        wordSlot.attachWordList(wordList);
        return true;
    }

    /**
     * A null slot is ignored. Without allowOverwrite an existing ID keeps its current slot, so the
     * first one added wins.
     */
    void addWordSlot(WordSlot wordSlot, boolean allowOverwrite) {
        if (wordSlot == null) {
            return;
        }
        if (allowOverwrite || !_slots.containsKey(wordSlot.getId())) {
            _slots.put(wordSlot.getId(), wordSlot.copy());
        }
    }

    void addWordSlots(List<WordSlot> wordSlot, boolean allowOverwrite) {
        if (wordSlot == null) {
            return;
        }

        for (WordSlot ws : wordSlot) {
            if (allowOverwrite || !_slots.containsKey(ws.getId())) {
                _slots.put(ws.getId(), ws.copy());
            }
        }
    }

    /**
     * The list is new on each call, but its elements are the stored slot objects themselves, so
     * changes to them affect this grammar.
     */
    public List<WordSlot> getSlots() {
        List<WordSlot> result = new ArrayList<WordSlot>();

        for (WordSlot item : _slots.values()) {
            result.add(item);
        }
        return result;
    }

    public WordSlot getWordSlotByName(String id) {
        return _slots.get(id);
    }

    void clearWordSlots() {
        _slots.clear();
    }
    
    /**
     * A null constraint is ignored. Without allowOverwrite an existing ID keeps its current
     * constraint.
     */
    void addConstraint(Constraint constraint, boolean allowOverwrite) {
        if (constraint == null) {
            return;
        }
        if (allowOverwrite || !_constraints.containsKey(constraint.getId())) {
            _constraints.put(constraint.getId(), constraint.copy());
        }
    }
    
    void addConstraints(List<Constraint> constraints, boolean allowOverwrite) {
        if (constraints == null) {
            return;
        }
        for (Constraint c : constraints) {
            if (allowOverwrite || !_constraints.containsKey(c.getId())) {
                _constraints.put(c.getId(), c.copy());
            }
        }
    }

    /**
     * The list is new on each call, but it holds the stored constraint objects, not copies.
     */
    public List<Constraint> getConstraints() {
        List<Constraint> result = new ArrayList<Constraint>();

        for (Constraint item : _constraints.values()) {
            result.add(item);
        }
        return result;
    }

    public Constraint getConstraintByName(String id) {
        return _constraints.get(id);
    }

    void clearConstraints() {
        _constraints.clear();
    }

    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject jsonObject = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        jsonObject.tryPutList(KEY_SLOTS, getSlots());
        jsonObject.tryPutList(KEY_CONSTRAINTS, getConstraints());
        return jsonObject;
    }

    /**
     * Missing "slots" or "constraints" arrays throw. Empty arrays are rejected by createGrammar's
     * argument check. Duplicate IDs make createGrammar return null, which is turned into a
     * JSONException here.
     */
    public static Grammar createFromJSON(JSONObject jsonObject) throws JSONException {
        List<WordSlot> slots = new ArrayList<WordSlot>();
        List<Constraint> constraints = new ArrayList<Constraint>();

        JSONArray array = jsonObject.getJSONArray(KEY_SLOTS);
        for (int i = 0; i < array.length(); i++) {
            WordSlot wordSlot = WordSlot.createFromJSON(array.getJSONObject(i));
            slots.add(wordSlot);
        }
        array = jsonObject.getJSONArray(KEY_CONSTRAINTS);
        for (int i = 0; i < array.length(); i++) {
            Constraint constraint = Constraint.createFromJSON(array.getJSONObject(i));
            constraints.add(constraint);
        }
        Grammar grammar = createGrammar(slots, constraints);
        if (null == grammar) {
            // This converts the null from createGrammar into an exception, so callers never
            // receive a null grammar from JSON.
            throw new JSONException("Error is WordSlot or Constraint list.  Unable to create grammar.");
        }
        return grammar;
    }
}
