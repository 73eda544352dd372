package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.oem.api.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import junit.framework.Assert;

import org.json.JSONException;

/**
 * A word slot is a collection of unique words stored in an Elvis object.  Slots can be
 * associated with a dynamic word list.
 */
public class WordSlot implements JSONCompliant
{
    /**
     * WordSlot rebuild modes. Defaults to WORDSLOT_REBUILD_SKIP_EXISTING
     */
    public static final class RebuildModes
    {
        /**
         * The Elvis object will be completely rebuilt anytime this slot does
         * something with it. (Always)
         */
        public static final int WORDSLOT_REBUILD_FULL = 0;
        /**
         * The Elvis object will be completely rebuilt anytime this slot does
         * something with it, but only if one of the word lists associated with this
         * slot had a full rebuild requested. Otherwise, rebuild will be conducted
         * normally.
         */
        public static final int WORDSLOT_REBUILD_UPDATE = 1;
        /**
         * The Elvis object will only be updated.
         */
        public static final int WORDSLOT_REBUILD_SKIP_EXISTING = 2;
    }

    /*
     * Grouping of types for a given WordSlot. Defaults to WORDSLOT_DEFAULT.
     */
    public static final class Types
    {
        /** default word slot type */
        public static final int WORDSLOT_DEFAULT = 0;
        /** name slot type */
        public static final int WORDSLOT_NAME = 1;
        /** media string type */
        public static final int WORDSLOT_MUSIC = 2;
        /** phone number digits type */
        public static final int WORDSLOT_PHONE_DIGIT = 3;
        /** short generic slot type */
        public static final int WORDSLOT_GENERIC_SHORT = 4;
        /** long generic slot type */
        public static final int WORDSLOT_GENERIC_LONG = 5;
        /** name slot type that has short form variants */
        public static final int WORDSLOT_VARIANT_NAME = 6;
    }

    /**
     * Unique id.
     */
    private final String _id;

    /**
     * Slot rebuild mode.
     */
    private final int _rebuildMode;

    /**
     * Slot type.
     */
    private int _type;

    /**
     * Boolean indicating if a loaded word list must be present in the elvis context when it is used.
     */
    private boolean _wordListRequired;

    /**
     * Hard coded slot words.
     */
    private final List<Word> _words;

    /**
     * Slot word lists.
     */
    private final List<WordList> _wordLists;

    /**
     * These keys are shared by toJSON and createFromJSON; changing one makes createFromJSON fail
     * on JSON written with the old key.
     */
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_SLOT_TYPE = "slot_type";
    private static final String JSON_KEY_REBUILD_MODE = "rebuild_mode";
    private static final String JSON_KEY_REQUIRES_WORDLIST = "requires_wordlist";
    private static final String JSON_KEY_WORDS = "words";

    /**
     * Blank slot constructor.
     * @param id Unique id for this slot.
     */
    public WordSlot(String id){
        this(id, Types.WORDSLOT_DEFAULT, RebuildModes.WORDSLOT_REBUILD_SKIP_EXISTING);
    }

    /**
     * Blank slot constructor.
     * @param id Unique id for this slot.
     * @param type Slot type.
     */
    public WordSlot(String id, int type){
        this(id, type, RebuildModes.WORDSLOT_REBUILD_SKIP_EXISTING);
    }

    /**
     * Blank slot constructor.
     * @param id Unique id for this slot.
     * @param type Slot type.
     * @param rebuildMode Rebuild mode for this slot. This property will be ignored on
     * generic slots (types {@link Types#WORDSLOT_GENERIC_SHORT} and {@link Types#WORDSLOT_GENERIC_LONG})
     * @throws IllegalArgumentException If id is null or empty.
     */
    public WordSlot(final String id, final int type, final int rebuildMode){
        super();

        // Checked before any field is assigned, so a null or empty id never yields a slot.
        Checker.checkStringArgsForAllNullOrEmpty("id", id);

        _id = id;
        _type = type;
        _words = new ArrayList<Word>();
        _wordLists = new ArrayList<WordList>();

        // For generic types the rebuildMode argument is dropped and SKIP_EXISTING is stored, so
        // getRebuildType can only return FULL for them through an attached word list that needs a
        // full update.
        if((_type == Types.WORDSLOT_GENERIC_LONG) || (_type == Types.WORDSLOT_GENERIC_SHORT)){
            /*
             * Generic slots ignore the given rebuild mode and contain the placeholder token
             * and the digits.
             */
            _rebuildMode = RebuildModes.WORDSLOT_REBUILD_SKIP_EXISTING;

            // Seeds the placeholder token followed by the digits 0 to 9, so a new generic slot
            // starts with 11 static words.
            _words.add(new Word(":GARBAGE:", null));
            _words.add(new Word("0", null));
            _words.add(new Word("1", null));
            _words.add(new Word("2",null));
            _words.add(new Word("3", null));
            _words.add(new Word("4", null));
            _words.add(new Word("5",null));
            _words.add(new Word("6", null));
            _words.add(new Word( "7",null));
            _words.add(new Word( "8",null));
            _words.add(new Word("9",null));
        }
        else{
            _rebuildMode = rebuildMode;
        }

    }

    /**
     * Create a duplicate of this object. A shallow copy is created.
     * @return A new object with equivalent properties (but not identity) as this
     */
    public WordSlot copy(){
        // The new slot's lists are new, but they hold the same Word and WordList instances as this
        // slot.
        WordSlot result = new WordSlot(_id, _type, _rebuildMode);
        result._words.clear();
        result._words.addAll(_words);
        result._wordLists.addAll(_wordLists);
        result._wordListRequired = _wordListRequired;

        return result;
    }

    @Override
    public int hashCode(){
        final int prime = 31;
        int result = 1;

        // Combines the same fields that equals compares, so equal slots hash equally; 1231 and
        // 1237 are the Boolean.hashCode values for true and false. Words and word lists are
        // mutable, so the hash changes with them, and a slot should not be modified while it is a
        // key in a hash-based collection.
        result = prime * result + (_id == null ? 0 : _id.hashCode());
        result = prime * result + _rebuildMode;
        result = prime * result + _type;
        result = prime * result + (_wordListRequired ? 1231 : 1237);
        result = prime * result + (_wordLists == null ? 0 : _wordLists.hashCode());
        result = prime * result + (_words == null ? 0 : _words.hashCode());

        return result;
    }

    @Override
    public boolean equals(final Object obj){
        if(this == obj)
            return true;
        if(obj == null)
            return false;
        // The instanceof test lets a subclass instance compare equal to a WordSlot.
        if(!(obj instanceof WordSlot))
            return false;

        final WordSlot other = (WordSlot)obj;

        if(_id == null){
            if(other._id != null)
                return false;
        }
        else
            if(!_id.equals(other._id))
                return false;
        if(_rebuildMode != other._rebuildMode)
            return false;
        if(_type != other._type)
            return false;
        if(_wordListRequired != other._wordListRequired)
            return false;
        if(_wordLists == null){
            if(other._wordLists != null)
                return false;
        }
        else
            if(!_wordLists.equals(other._wordLists))
                return false;
        // List equality depends on order, so the same words added in a different order make two
        // slots unequal.
        if(_words == null){
            if(other._words != null)
                return false;
        }
        else
            if(!_words.equals(other._words))
                return false;

        return true;
    }

    /**
     * @return Unique id of this slot.
     */
    public String getId(){
        return _id;
    }

    /**
     * @return This slot's type.
     */
    public int getType(){
        return _type;
    }

    /**
     * Checks if this slot's type must be represented by phonetic variants.
     * @return true if this slot must contain phonetic variants.
     */
    boolean useVariants(){
        return (_type == WordSlot.Types.WORDSLOT_NAME) || (_type == WordSlot.Types.WORDSLOT_MUSIC);
    }

    /**
     * Generic slot types need to be handled differently by the caller. Particularly because they shouldn't have any
     * words in the actual slot.
     * @return true if this slot does not actually contain full term words.
     */
    public boolean isGeneric(){
        // Generic slots still hold the seeded placeholder and digit words; toJSON and
        // createFromJSON use this check to leave the words out.
        return (_type == WordSlot.Types.WORDSLOT_GENERIC_LONG) || (_type == WordSlot.Types.WORDSLOT_GENERIC_SHORT);
    }

    /**
     * Checks if the underlying elvis object must be completely rebuilt or should just be updated before writing out this
     * slot's words.
     * @return A Rebuild constants as defined in this class.
     */
    public int getRebuildType(){
        // A FULL mode returns at once. UPDATE and SKIP_EXISTING are both raised to FULL when any
        // attached word list reports fullUpdateRequired. With no word lists, the stored mode is
        // returned unchanged.
        if(_rebuildMode != RebuildModes.WORDSLOT_REBUILD_FULL){
            // Check if any of our word lists required a full update
            for(WordList wordList : _wordLists){
                if(wordList.fullUpdateRequired())
                    return RebuildModes.WORDSLOT_REBUILD_FULL;
            }
        }

        return _rebuildMode;
    }

    /**
     * Retrieve an iterator over the full contents of this slot.
     *
     * @param fullRebuild Flag indicating if we need to iterate over all of the words, rather than the modified words.
     * @return An iterator over all of this slot's words and word list words.
     */
    public WordIterator getWords(final boolean fullRebuild){
        // Static words are always returned in full; the flag only decides whether each word list
        // gives its full iterator or its modified iterator.
        return new WordIterator(_words, _wordLists, fullRebuild || (getRebuildType() == RebuildModes.WORDSLOT_REBUILD_FULL));
    }

    /**
     * @param mustBeLoaded Boolean indicating if the associated word list must be loaded in the Elvis context in order
     * for this slot to be added to the active instruction set.
     */
    public void setWordListRequired(final boolean mustBeLoaded){
        _wordListRequired = mustBeLoaded;
    }

    /**
     * @return Boolean indicating if a loaded word list is required for this instruction
     */
    public boolean getWordListRequired(){
        return _wordListRequired;
    }

    /**
     * @return true if this slot has a word list attached
     */
    public boolean hasWordList(){
        return !_wordLists.isEmpty();
    }

    /**
     * Attaches a word list to this slot, unless it is already attached.
     */
    public void attachWordList(final WordList wordList){
        // Duplicates are found with WordList.equals, so attaching the same list twice keeps one
        // entry, in the order it was first attached.
        if(!_wordLists.contains(wordList))
            _wordLists.add(wordList);
    }

    /**
     * Add a single word to this slot.
     */
    public void addWord(final Word word){
        Checker.checkArgForNull("word", word);
        _words.add(word);
    }

    /**
     * Add a collection of words to this slot.
     */
    public void addWords(final Iterable<Word> wordList){
        Checker.checkArgForNull("words", wordList);

        for(Word word : wordList)
            _words.add(word);
    }

    /**
     * Removes words from this slot.
     */
    public void removeWords(final Iterable<Word> words){
        Checker.checkArgForNull("words", words);

        // List.remove drops only the first equal occurrence of each given word, and words not in
        // the slot are ignored; a word added twice must be passed twice to remove both copies.
        for(Word wordToRemove : words)
            _words.remove(wordToRemove);
    }

    /**
     * Clears all words.
     */
    public void clear(){
        // Only static words are cleared; attached word lists stay. On a generic slot this also
        // removes the placeholder and digit words.
        _words.clear();
    }

    @Override
    public org.json.JSONObject toJSON(){
        final com.ixnotec.dragon.toolkit.oem.api.json.JSONObject json = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        // Attached word lists are not written, so a slot parsed back from this JSON has none.
        json.tryPut(JSON_KEY_ID, _id);
        json.tryPut(JSON_KEY_SLOT_TYPE, _type);
        json.tryPut(JSON_KEY_REBUILD_MODE, _rebuildMode);
        json.tryPut(JSON_KEY_REQUIRES_WORDLIST, _wordListRequired);
        // Generic slots write no words because the constructor reseeds them on parsing; any extra
        // words added to a generic slot are lost in a round trip.
        if(!isGeneric()){
            final JSONArray wordArray = new JSONArray();
            for(final Word word : _words)
                wordArray.put(word.toJSON());
            json.tryPut(JSON_KEY_WORDS, wordArray);
        }

        return json;
    }

    /**
     * Parses a {@link WordSlot} from a JSON object that is generated by {@link #toJSON}.
     * @param json The JSON object to parse.
     * @return The WordSlot stored inside the JSON
     * @throws JSONException If something goes wrong when interpreting the JSON.
     */
    public static WordSlot createFromJSON(final org.json.JSONObject json) throws JSONException{
        // getString, getInt and getBoolean throw JSONException when a key is missing or has the
        // wrong type, so all four scalar keys are required.
        final String id = json.getString(JSON_KEY_ID);
        final int type = json.getInt(JSON_KEY_SLOT_TYPE);
        final int rebuildMode = json.getInt(JSON_KEY_REBUILD_MODE);
        // Going through the constructor reapplies the generic rules: the stored rebuild mode is
        // ignored, and the placeholder and digits are recreated.
        final WordSlot wordSlot = new WordSlot(id, type, rebuildMode);
        wordSlot.setWordListRequired(json.getBoolean(JSON_KEY_REQUIRES_WORDLIST));
        if(!wordSlot.isGeneric()){
            // Required for non-generic slots; a missing words key throws JSONException.
            final org.json.JSONArray jsonWords = json.getJSONArray(JSON_KEY_WORDS);
            final int count = jsonWords.length();
            for(int i = 0; i < count; i++)
                wordSlot.addWord(Word.createFromJSON(jsonWords.getJSONObject(i)));
        }
        return wordSlot;
    }

    /**
     * An iterator over all of the words (static words and loaded word list words)
     */
    public static class WordIterator
    {

        /* Static words */
        private final LinkedList<Word> _words;
        /* Incomplete Word List Iterators */
        private final LinkedList<WordList.WordIterator> _wordListIterators;
        /* Completed Word List Iterators */
        private final LinkedList<WordList.WordIterator> _completedWordListIterators;
        /** The next word in the iterator */
        private WordAction _next;

        /**
         * Static words are copied into a private queue at creation, so later changes to the slot's
         * word list do not affect an iteration in progress.
         */
        private WordIterator(final List<Word> words, final List<WordList> wordLists, final boolean getFull){

            _words = new LinkedList<Word>();
            if(words != null)
                _words.addAll(words);

            _wordListIterators = new LinkedList<WordList.WordIterator>();
            if(wordLists != null){
                for(WordList wordList : wordLists){
                    // Gets all of the words in the list or just the modified words
                    _wordListIterators.add(getFull ? wordList.getFullIterator() : wordList.getModifiedIterator());
                }
            }
            _completedWordListIterators = new LinkedList<WordList.WordIterator>();

            // Set the first word in the iteration
            _next = getNextWord();
        }

        /** @return the next word in the iteration */
        public WordAction getNext(){
            // Look-ahead: _next always holds the word this call returns, and null means the
            // iteration is over; calls after the end keep returning null.
            WordAction result = _next;
            if(_next != null){
                _next = getNextWord();
            }

            return result;
        }

        /** @return true if there are more words in the iteration */
        public boolean hasNext(){
            return (_next != null);
        }

        /**
         * Finishes this iteration. Called to keep or discard the changes from the word list iterations.
         */
        public void finished(final boolean success){
            // May only be called after getNext has drained every word list; otherwise the JUnit
            // assertion throws AssertionFailedError. Each completed list iterator is then either
            // accepted or discarded as a whole.
            Assert.assertTrue(_wordListIterators.isEmpty());
            for(WordList.WordIterator iter : _completedWordListIterators){
                if(success)
                    iter.acceptChanges();
                else
                    iter.discardChanges();
            }
        }

        private WordAction getNextWord(){
            WordAction result = null;

            // All static words are returned before any word list word.
            if(!_words.isEmpty()){
                Word word = _words.remove();
                result = (word != null ? new WordAction(word, true) : null);
            }
            else{
                // no words in the iteration
                // find a word from the word list iterators
                while(!_wordListIterators.isEmpty()){
                    // Word lists are drained in the order they were attached. An iterator that has
                    // no next word, or that yields null, moves to the completed list, and the loop
                    // tries the next one.
                    if(_wordListIterators.getFirst().hasNext()){
                        result = _wordListIterators.getFirst().next();
                    }
                    else{
                        result = null;
                    }

                    if(result != null){
                        return result;
                    }
                    else{
                        _completedWordListIterators.add(_wordListIterators.remove());
                    }
                }
            }

            // This is null once the static words and all word lists are exhausted.
            return result;
        }
    }
}
