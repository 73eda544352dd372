package com.ixnotec.dragon.toolkit.core;

/**
 * A list of words that is kept in step with a consumer (a recognizer or a server): the consumer reads either the full
 * list or the changes since the last accepted state, then accepts or discards what it read.
 */
public abstract class WordList {

    public interface WordIterator {
        boolean hasNext();

        /** @return the next word action, or null at the end */
        WordAction next();

        void remove();

        /** The consumer has taken what it read: it becomes the accepted state. */
        void acceptChanges();

        /** The consumer failed: the accepted state stays as it was. */
        void discardChanges();

        int getCount();

        int getChecksum();
    }

    /** Whether the consumer must take the full list instead of the changes. */
    public abstract boolean fullUpdateRequired();

    public abstract int getAcceptedChecksum();

    public abstract WordIterator getFullIterator();

    public abstract WordIterator getModifiedIterator();
}
