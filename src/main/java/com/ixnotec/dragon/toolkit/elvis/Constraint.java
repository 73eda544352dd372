package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.util.internal.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A constraint is one path network of a grammar: transitions between word slots, from the start of a phrase to its
 * end. Each phrase Elvis recognizes with the constraint is a path from start to end that takes one word of each slot
 * it passes.
 */
public class Constraint implements JSONCompliant {
    private static final String KEY_ID = "id";
    private static final String KEY_TRANSITIONS = "transitions";
    private static final String KEY_FROM = "from";
    private static final String KEY_TO = "to";
    private static final String KEY_WEIGHT = "weight";

    /**
     * A step from one slot to the next; a null slot id is the start (as from) or the end (as to) of the phrase. Of
     * the steps leaving the same slot, lower weights are preferred.
     */
    public static final class Transition {
        private final String _from;
        private final String _to;
        private final int _weight;

        Transition(String from, String to, int weight) {
            _from = from;
            _to = to;
            _weight = weight;
        }

        public String getFromSlotId() {
            return _from;
        }

        public String getToSlotId() {
            return _to;
        }

        public int getWeight() {
            return _weight;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Transition)) {
                return false;
            }
            Transition other = (Transition) obj;
            return _weight == other._weight && ObjectUtils.compareObjects(_from, other._from)
                    && ObjectUtils.compareObjects(_to, other._to);
        }

        @Override
        public int hashCode() {
            return ((_from == null ? 0 : _from.hashCode()) * 31 + (_to == null ? 0 : _to.hashCode())) * 31 + _weight;
        }
    }

    private final String _id;
    private final List<Transition> _transitions = new ArrayList<Transition>();

    /**
     * @param id Unique id of the constraint.
     * @throws IllegalArgumentException If id is null or empty.
     */
    public Constraint(String id) {
        Checker.checkStringArgForNullOrEmpty("id", id);
        _id = id;
    }

    public String getId() {
        return _id;
    }

    /**
     * Adds a transition.
     * @param fromSlotId The slot the step leaves, or null for the start of the phrase.
     * @param toSlotId The slot the step enters, or null for the end of the phrase.
     * @param weight The weight of the step; lower is preferred.
     */
    public void addTransition(String fromSlotId, String toSlotId, int weight) {
        _transitions.add(new Transition(fromSlotId, toSlotId, weight));
    }

    /** @return the transitions in the order they were added */
    public List<Transition> getTransitions() {
        return Collections.unmodifiableList(_transitions);
    }

    public Constraint copy() {
        Constraint result = new Constraint(_id);
        result._transitions.addAll(_transitions);
        return result;
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        json.tryPut(KEY_ID, _id);
        com.ixnotec.dragon.toolkit.oem.api.json.JSONArray transitions = new com.ixnotec.dragon.toolkit.oem.api.json.JSONArray();
        for (Transition t : _transitions) {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject step = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            // a null slot (the start or the end of the phrase) is left out
            step.tryPut(KEY_FROM, t._from);
            step.tryPut(KEY_TO, t._to);
            step.tryPut(KEY_WEIGHT, t._weight);
            transitions.put(step);
        }
        json.tryPut(KEY_TRANSITIONS, transitions);
        return json;
    }

    public static Constraint createFromJSON(JSONObject json) throws JSONException {
        Constraint result = new Constraint(json.getString(KEY_ID));
        JSONArray transitions = json.getJSONArray(KEY_TRANSITIONS);
        for (int i = 0; i < transitions.length(); i++) {
            JSONObject step = transitions.getJSONObject(i);
            result.addTransition(step.has(KEY_FROM) ? step.getString(KEY_FROM) : null,
                    step.has(KEY_TO) ? step.getString(KEY_TO) : null, step.getInt(KEY_WEIGHT));
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Constraint)) {
            return false;
        }
        Constraint other = (Constraint) obj;
        return _id.equals(other._id) && _transitions.equals(other._transitions);
    }

    @Override
    public int hashCode() {
        return _id.hashCode() * 31 + _transitions.hashCode();
    }
}
