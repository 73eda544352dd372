/*
 * Holds the ranked choices of one recognition, each entry bundling a cost score, an optional
 * constraint id and two lists kept in step by index: the recognized words and the id of the slot
 * each word came from. Both the list and its entries turn into JSON under fixed keys and are
 * rebuilt from it by createFromJSON, so writing and reading must agree on key names and on how
 * null slot ids and constraint ids are stored. Equality and hashing compare every field, with
 * entries compared in order.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.util.internal.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The choices Elvis computed for an utterance, best first. Scores are costs: the lower, the better.
 */
public final class ElvisNbestList implements JSONCompliant {
    /**
     * These keys are shared by toJSON and createFromJSON; changing one changes the format both
     * sides must read and write.
     */
    private static final String KEY_ENTRIES = "entries";
    private static final String KEY_SCORE = "score";
    private static final String KEY_CONSTRAINT = "constraint";
    private static final String KEY_WORDS = "words";
    private static final String KEY_SLOTS = "slots";

    /**
     * One choice: the words recognized, each with the id of the word slot it came from.
     */
    public static final class Entry {
        private final int _score;
        private final String _constraintId;
        private final List<Word> _words;
        private final List<String> _slotIds;

        Entry(int score, String constraintId, List<Word> words, List<String> slotIds) {
            _score = score;
            _constraintId = constraintId;
            // The caller's lists are copied, so later changes to them don't reach the entry, and
            // wrapped, so callers of the getters can't change it.
            _words = Collections.unmodifiableList(new ArrayList<Word>(words));
            _slotIds = Collections.unmodifiableList(new ArrayList<String>(slotIds));
        }

        public int getScore() {
            return _score;
        }

        /** @return the id of the constraint the choice went through, or null (a wake-up phrase) */
        public String getConstraintId() {
            return _constraintId;
        }

        public List<Word> getWords() {
            return _words;
        }

        /** @return the slot id of each word, in step with getWords(); an id is null where the grammar has no slot */
        public List<String> getSlotIds() {
            return _slotIds;
        }

        /** @return the recognized text: the surface forms of the words, separated by spaces */
        public String getText() {
            // A space goes only between words: the words "call" and "home" give "call home", and
            // an entry without words gives an empty string.
            StringBuilder text = new StringBuilder();
            for (Word word : _words) {
                if (text.length() > 0) {
                    text.append(' ');
                }
                text.append(word.getSurfaceForm());
            }
            return text.toString();
        }

        @Override
        public String toString() {
            return getText();
        }

        JSONObject toJSON() {
            com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
            json.tryPut(KEY_SCORE, _score);
            json.tryPut(KEY_CONSTRAINT, _constraintId);
            json.tryPutList(KEY_WORDS, _words);
            JSONArray slots = new JSONArray();
            for (String slot : _slotIds) {
                // A null slot id is written as JSONObject.NULL, so the array keeps one element per
                // word and createFromJSON can read it back as null with isNull.
                slots.put(slot == null ? JSONObject.NULL : slot);
            }
            json.tryPut(KEY_SLOTS, slots);
            return json;
        }

        static Entry createFromJSON(JSONObject json) throws JSONException {
            List<Word> words = new ArrayList<Word>();
            List<String> slotIds = new ArrayList<String>();
            JSONArray jsonWords = json.getJSONArray(KEY_WORDS);
            JSONArray jsonSlots = json.getJSONArray(KEY_SLOTS);
            // Words and slot ids are read pairwise by index, so the i-th slot id stays attached to
            // the i-th word; the loop's length comes from the words array.
            for (int i = 0; i < jsonWords.length(); i++) {
                words.add(Word.createFromJSON(jsonWords.getJSONObject(i)));
                slotIds.add(jsonSlots.isNull(i) ? null : jsonSlots.getString(i));
            }
            // A missing constraint key reads back as a null constraint id, the wake-up phrase
            // case.
            return new Entry(json.getInt(KEY_SCORE), json.has(KEY_CONSTRAINT) ? json.getString(KEY_CONSTRAINT) : null,
                    words, slotIds);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Entry)) {
                return false;
            }
            Entry other = (Entry) obj;
            // compareObjects is used for the constraint id because it may be null; the lists
            // compare element by element, so the same words in another order are not equal.
            return _score == other._score && ObjectUtils.compareObjects(_constraintId, other._constraintId)
                    && _words.equals(other._words) && _slotIds.equals(other._slotIds);
        }

        @Override
        public int hashCode() {
            // Combines the same fields equals compares with the usual multiplier 31, so equal
            // entries hash alike; a null constraint id adds 0.
            int result = _score;
            result = 31 * result + (_constraintId == null ? 0 : _constraintId.hashCode());
            result = 31 * result + _words.hashCode();
            return 31 * result + _slotIds.hashCode();
        }
    }

    private final List<Entry> _entries;

    ElvisNbestList(ArrayList<Entry> entries) {
        // Copies the given list so the caller can't change this n-best list afterwards; the order,
        // best first, is kept.
        _entries = new ArrayList<Entry>(entries);
    }

    ElvisNbestList(Entry entry) {
        _entries = new ArrayList<Entry>(1);
        _entries.add(entry);
    }

    public boolean isEmpty() {
        return _entries.isEmpty();
    }

    public int size() {
        return _entries.size();
    }

    public Entry get(int index) {
        return _entries.get(index);
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        JSONArray entries = new JSONArray();
        // Entries are written in list order, so createFromJSON rebuilds the same ranking.
        for (Entry entry : _entries) {
            entries.put(entry.toJSON());
        }
        json.tryPut(KEY_ENTRIES, entries);
        return json;
    }

    public static ElvisNbestList createFromJSON(JSONObject json) throws JSONException {
        JSONArray entries = json.getJSONArray(KEY_ENTRIES);
        ArrayList<Entry> list = new ArrayList<Entry>(entries.length());
        for (int i = 0; i < entries.length(); i++) {
            list.add(Entry.createFromJSON(entries.getJSONObject(i)));
        }
        return new ElvisNbestList(list);
    }

    @Override
    public boolean equals(Object obj) {
        // Two lists are equal only when they hold equal entries in the same order.
        return obj instanceof ElvisNbestList && _entries.equals(((ElvisNbestList) obj)._entries);
    }

    @Override
    public int hashCode() {
        return _entries.hashCode();
    }
}
