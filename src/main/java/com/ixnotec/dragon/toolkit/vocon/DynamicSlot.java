package com.ixnotec.dragon.toolkit.vocon;

import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A slot of a Vocon grammar whose words come from the word lists attached to it: the engine keeps them as a word
 * class named after the slot, which the contexts naming the slot use.
 */
public class DynamicSlot implements JSONCompliant {
    /**
     * How the slot's word class is rebuilt.
     */
    public static final class RebuildModes {
        /** All the words are sent again at each rebuild. */
        public static final int DYNAMICSLOT_REBUILD_FULL = 0;
        /** Only the changes of the word lists are sent, unless one of them asks for a full update. */
        public static final int DYNAMICSLOT_REBUILD_UPDATE = 1;
    }

    /** The domain of a slot of names (contacts), which online compilation compiles into the contexts. */
    public static final String DOMAIN_NAME = "name";

    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_DOMAIN = "domain";
    private static final String JSON_KEY_REBUILD_MODE = "rebuild_mode";

    private final String _id;
    private final String _domain;
    private final int _rebuildMode;
    private final List<WordList> _wordLists = new ArrayList<WordList>();

    /** A slot that sends only the changes of its word lists. */
    public DynamicSlot(String id, String domain) {
        this(id, domain, RebuildModes.DYNAMICSLOT_REBUILD_UPDATE);
    }

    /**
     * @param id The slot's id, which contexts name.
     * @param domain The kind of words, e.g. {@link #DOMAIN_NAME}.
     * @param rebuildMode One of {@link RebuildModes}.
     */
    public DynamicSlot(String id, String domain, int rebuildMode) {
        Checker.checkStringArgForNullOrEmpty("id", id);
        Checker.checkStringArgForNullOrEmpty("domain", domain);
        _id = id;
        _domain = domain;
        _rebuildMode = rebuildMode;
    }

    /** @return a new slot with the same properties and word lists */
    public DynamicSlot copy() {
        DynamicSlot result = new DynamicSlot(_id, _domain, _rebuildMode);
        result._wordLists.addAll(_wordLists);
        return result;
    }

    public String getId() {
        return _id;
    }

    public String getDomain() {
        return _domain;
    }

    public boolean hasWordList() {
        return !_wordLists.isEmpty();
    }

    /** Attaches a word list, unless it is attached already. */
    public void attachWordList(WordList wordList) {
        Checker.checkArgForNull("wordList", wordList);
        if (!_wordLists.contains(wordList)) {
            _wordLists.add(wordList);
        }
    }

    /**
     * @return {@link RebuildModes#DYNAMICSLOT_REBUILD_FULL} when the slot is rebuilt fully or one of its word lists
     *         needs a full update, else {@link RebuildModes#DYNAMICSLOT_REBUILD_UPDATE}
     */
    public int getRebuildType() {
        if (_rebuildMode != RebuildModes.DYNAMICSLOT_REBUILD_FULL) {
            for (WordList wordList : _wordLists) {
                if (wordList.fullUpdateRequired()) {
                    return RebuildModes.DYNAMICSLOT_REBUILD_FULL;
                }
            }
        }
        return _rebuildMode;
    }

    /**
     * @param full true for all the words of the word lists, false for their changes (all the words when the slot is
     *        rebuilt fully)
     */
    public WordIterator getWords(boolean full) {
        return new WordIterator(_wordLists, full || getRebuildType() == RebuildModes.DYNAMICSLOT_REBUILD_FULL);
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        // Word lists are not written: they are attached again after loading.
        json.tryPut(JSON_KEY_ID, _id);
        json.tryPut(JSON_KEY_DOMAIN, _domain);
        json.tryPut(JSON_KEY_REBUILD_MODE, _rebuildMode);
        return json;
    }

    public static DynamicSlot createFromJSON(JSONObject json) throws JSONException {
        return new DynamicSlot(json.getString(JSON_KEY_ID), json.getString(JSON_KEY_DOMAIN),
                json.getInt(JSON_KEY_REBUILD_MODE));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DynamicSlot)) {
            return false;
        }
        DynamicSlot other = (DynamicSlot) o;
        return _id.equals(other._id) && _domain.equals(other._domain) && _rebuildMode == other._rebuildMode
                && _wordLists.equals(other._wordLists);
    }

    @Override
    public int hashCode() {
        return ((_id.hashCode() * 31 + _domain.hashCode()) * 31 + _rebuildMode) * 31 + _wordLists.hashCode();
    }

    /**
     * The words of the slot's word lists, list after list.
     */
    public static class WordIterator {
        private final LinkedList<WordList.WordIterator> _pending = new LinkedList<WordList.WordIterator>();
        private final List<WordList.WordIterator> _completed = new ArrayList<WordList.WordIterator>();
        private WordAction _next;

        private WordIterator(List<WordList> wordLists, boolean full) {
            for (WordList wordList : wordLists) {
                _pending.add(full ? wordList.getFullIterator() : wordList.getModifiedIterator());
            }
            _next = fetch();
        }

        public boolean hasNext() {
            return _next != null;
        }

        /** @return the next word, or null at the end */
        public WordAction getNext() {
            WordAction result = _next;
            if (_next != null) {
                _next = fetch();
            }
            return result;
        }

        /**
         * Ends the iteration, which must have read every word: on success the word lists keep what was read as
         * their accepted state, else they drop it.
         */
        public void finished(boolean success) {
            Assert.assertTrue(_pending.isEmpty());
            for (WordList.WordIterator iterator : _completed) {
                if (success) {
                    iterator.acceptChanges();
                } else {
                    iterator.discardChanges();
                }
            }
        }

        private WordAction fetch() {
            while (!_pending.isEmpty()) {
                WordAction action = _pending.getFirst().hasNext() ? _pending.getFirst().next() : null;
                if (action != null) {
                    return action;
                }
                _completed.add(_pending.removeFirst());
            }
            return null;
        }
    }
}
