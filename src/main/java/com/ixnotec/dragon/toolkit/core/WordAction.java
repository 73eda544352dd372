/*
 * Pairs a word with an add or remove action and saves lists of such pairs to object streams.
 * writeListTo writes a count, then for each entry the action, user id, written form, a flag, and
 * the spoken form if present. readPersistentListFrom reads the same layout back into an immutable
 * pcollections vector. Equality only distinguishes added from removed, so ACTION_ADD and
 * ACTION_ADD_AGAIN entries for the same word are equal.
 */
package com.ixnotec.dragon.toolkit.core;

import org.pcollections.TreePVector;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * A word together with what happens to it in a word list: added (actions 1 and 3) or removed (action 2).
 */
public class WordAction {
    public static final int ACTION_ADD = 1;
    public static final int ACTION_REMOVE = 2;
    public static final int ACTION_ADD_AGAIN = 3;

    private final Word _word;
    private final int _action;

    public WordAction(Word word, boolean added) {
        this(word, added ? ACTION_ADD : ACTION_REMOVE);
    }

    /**
     * Private, so outside code can make only ACTION_ADD or ACTION_REMOVE; ACTION_ADD_AGAIN, or any
     * other stored code, comes back only by reading a stream.
     */
    private WordAction(Word word, int action) {
        _word = word;
        _action = action;
    }

    public Word getWord() {
        return _word;
    }

    public int getAction() {
        return _action;
    }

    public boolean isAdded() {
        return _action == ACTION_ADD || _action == ACTION_ADD_AGAIN;
    }

    /** Writes the count and then each word action. */
    public static void writeListTo(List<WordAction> list, ObjectOutputStream out) throws IOException {
        out.writeInt(list.size());
        for (WordAction wa : list) {
            out.writeInt(wa._action);
            out.writeInt(wa._word.getUserId());
            // writeUTF accepts at most 65535 encoded bytes and throws UTFDataFormatException
            // beyond that.
            out.writeUTF(wa._word.getSurfaceForm());
            out.writeBoolean(wa._word.getSpokenForm() != null);
            if (wa._word.getSpokenForm() != null) {
                out.writeUTF(wa._word.getSpokenForm());
            }
        }
    }

    /** Reads a list written by {@link #writeListTo}. */
    public static TreePVector<WordAction> readPersistentListFrom(ObjectInputStream in) throws IOException {
        TreePVector<WordAction> list = TreePVector.empty();
        int count = in.readInt();
        // writeListTo never writes a negative count, so a negative value here means the stream
        // does not have that layout.
        if (count < 0) {
            throw new IOException("Invalid word count " + count);
        }
        for (int i = 0; i < count; i++) {
            int action = in.readInt();
            int userId = in.readInt();
            String surface = in.readUTF();
            String spoken = in.readBoolean() ? in.readUTF() : null;
            // plus returns a new vector with the entry appended and leaves the old one unchanged,
            // so the result must be reassigned.
            list = list.plus(new WordAction(new Word(userId, surface, spoken), action));
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof WordAction)) {
            return false;
        }
        WordAction other = (WordAction) o;
        return isAdded() == other.isAdded() && _word.equals(other._word);
    }

    @Override
    public int hashCode() {
        // Doubling the word's hash and adding 1 for an added action keeps the added and removed
        // actions of one word apart, matching equals.
        return _word.hashCode() * 2 + (isAdded() ? 1 : 0);
    }

    @Override
    public String toString() {
        return (isAdded() ? "+" : "-") + _word;
    }
}
