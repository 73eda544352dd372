/*
 * Keeps a full list of word actions in step with the part a consumer has already accepted, and
 * hands out iterators over the difference. initialize loads the last accepted list and checksum
 * from a file, or starts empty, computes the change list, then releases callers blocked in
 * waitForInitialization. A consumer takes a full or modified iterator, walks it to build a new
 * accepted list and running checksum, and calls acceptChanges or discardChanges. accept then
 * stages the result, and a task on the worker thread commits it and writes it to the file. List
 * fields are guarded by the caller-supplied lock _syncObj, while _initSync guards only the
 * initialization flags.
 */
package com.ixnotec.dragon.toolkit.grammar.content;

import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import org.pcollections.TreePVector;

class ContentList extends WordList {
    /**
     * Written first in the file; loadFile ignores a file whose leading int differs, so initialize
     * falls back to an empty accepted list.
     */
    private static int FILE_VERSION = 1;

    private final boolean _startFromScratch;
    private final String _fileName;
    private final FileManager _fileManager;
    private List<WordAction> _fullList;
    /**
     * Entries the consumer has accepted, each built with true; a persistent vector, so plus and
     * minus in the iterator produce new versions and the list an iterator started from is left as
     * it was.
     */
    private TreePVector<WordAction> _acceptedList;
    /**
     * Difference between _fullList and _acceptedList from findChangeList; recomputed whenever
     * either side is replaced.
     */
    private List<WordAction> _changeList;
    /**
     * Sum of the hashCodes of accepted words, as kept by WordIteratorBase.next; saved and reloaded
     * with the list.
     */
    private int _acceptedChecksum;
    private final AsyncTaskHandler _workerThreadHandler;
    private final Object _syncObj;
    private final Object _initSync = new Object();

    /**
     * Most recently handed-out iterator; accept ignores any other, so taking a new iterator voids
     * the previous one's accept.
     */
    private WordIteratorBase _curIt;
    private boolean _initializing;
    private boolean _initializeComplete;
    /**
     * While _accepting is true these hold the staged accepted list and its change list, so an
     * iterator taken before the worker-thread commit starts from the pending state.
     */
    private TreePVector<WordAction> _acceptedList4It;
    private List<WordAction> _changeList4It;
    private boolean _accepting;
    private String _fullListId;

    ContentList(ContentManager manager, FileManager fileManager, String fileName, boolean startFromScratch, Object sync) {
        _fileManager = fileManager;
        _fileName = fileName;
        _startFromScratch = startFromScratch;

        _workerThreadHandler = new AsyncTaskHandler();
        _syncObj = sync;

        // Set here so any method reaching waitForInitialization before initialize finishes blocks
        // instead of taking the not-initialized branch.
        synchronized (_initSync) {
            _initializing = true;
        }
    }

    void initialize(List<WordAction> fullList, String fullListId, boolean clearHistory) {
        Assert.assertNotNull(fullListId);
        _fullListId = fullListId;
        int acceptedChecksum = 0;
        TreePVector<WordAction> accepted = null;

        // Load from file
        if (!clearHistory && !_startFromScratch) {
            AcceptedState state = loadFile();
            // A saved state is used only if it was recorded against the same full-list id;
            // otherwise history is dropped as if cleared.
            if (state != null && fullListId.equals(state.fullListId)) {
                accepted = state.acceptedList;
                acceptedChecksum = state.acceptedChecksum;
            }
        }

        // Fall back to scratch
        List<WordAction> changeList;
        if (accepted == null) {
            accepted = TreePVector.empty();
            // Removes any stale file so a later load cannot pick up history that no longer
            // matches.
            _fileManager.delete(_fileName);
            changeList = fullList;
        } else {
            changeList = findChangeList(fullList, accepted);
        }

        // Get ready to use
        synchronized (_syncObj) {
            _acceptedChecksum = acceptedChecksum;
            _acceptedList = accepted;
            _fullList = fullList;
            _changeList = changeList;
        }
        // Runs after the fields are set, so released waiters never see them unassigned.
        completeInitialization();
    }

    /**
     * Returns at once; the task replaces the full list, recomputes the change list against the
     * current accepted list and calls manager.onSyncDone while still holding _syncObj. Lists
     * staged during an accept are not touched; the accept commit recomputes against whatever
     * _fullList holds by then.
     */
    void updateFullList(final List<WordAction> fullList, final ContentManager manager) {
        // Do work on worker thread, to avoid blocking whoever called us
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (_syncObj) {
                    _fullList = fullList;
                    _changeList = findChangeList(fullList, _acceptedList);
                    Logger.debug(this, "Word list sync real done");
                    manager.onSyncDone();
                }
            }
        });
    }

    @Override
    public boolean fullUpdateRequired() {
        waitForInitialization();
        synchronized (_syncObj) {
            // Avoid overwriting while we're still saving
            if (_accepting) {
                Logger.debug(this, "Full update NOT required, the list is currently being accepted.");
                return false;
            }

            // Can't do an incremental update on an empty list
            if (_acceptedList.isEmpty() && !_fullList.isEmpty()) {
                Logger.debug(this, "Full update required, the accepted list is empty.");
                return true;
            }

            // Don't transfer more than we need to for a full list.
            if (_changeList.size() > _fullList.size()) {
                Logger.debug(this, "Full update required, the change list is bigger than the full list.");
                return true;
            }
        }

        Logger.debug(this, "Full update NOT required.");

        return false;
    }

    @Override
    public int getAcceptedChecksum() {
        waitForInitialization();
        synchronized (_syncObj) {
            return _acceptedChecksum;
        }
    }

    @Override
    public WordIterator getFullIterator() {
        return getIterator(true);
    }

    @Override
    public WordIterator getModifiedIterator() {
        return getIterator(false);
    }

    /**
     * A full iterator replays the whole list against an empty accepted vector, so its checksum
     * starts at 0; an empty full list falls through to the modified branches.
     */
    private WordIterator getIterator(boolean fullUpdate) {
        waitForInitialization();
        synchronized (_syncObj) {
            if (fullUpdate && !_fullList.isEmpty()) {
                TreePVector<WordAction> emptyList = TreePVector.empty();
                _curIt = new WordIteratorBase(emptyList, _fullList);
            } else if (_accepting) {
                _curIt = new WordIteratorBase(_acceptedList4It, _changeList4It);
            } else {
                _curIt = new WordIteratorBase(_acceptedList, _changeList);
            }
            return _curIt;
        }
    }

    /**
     * Blocks until completeInitialization runs; an interrupt is swallowed and the loop waits
     * again. If neither flag is set it logs and returns without waiting.
     */
    private void waitForInitialization() {
        synchronized (_initSync) {
            while (!_initializeComplete) {
                Logger.debug(this, "Waiting for initialization to complete...");
                if (_initializing) {
                    try {
                        _initSync.wait();
                    } catch (InterruptedException e) {

                    }
                } else {
                    Logger.error(this, "Not initialized or initializing!");
                    return;
                }
            }
        }
    }

    /**
     * Only the first call changes the flags; notifyAll wakes every thread waiting in
     * waitForInitialization.
     */
    private void completeInitialization() {
        synchronized (_initSync) {
            if (!_initializeComplete) {
                _initializing = false;
                _initializeComplete = true;
                _initSync.notifyAll();
            }
        }
    }

    /**
     * Called from an iterator's finish. A null acceptedList, from a discard or an accept with no
     * next calls, only clears _curIt. Otherwise the result, checksum included, is staged at once
     * and the commit runs on the worker thread.
     */
    private void accept(WordIterator wi, final List<WordAction> fullList, final TreePVector<WordAction> acceptedList, final int checksum) {
        synchronized (_syncObj) {
            if (wi != _curIt) {
                Logger.error(this, "Can't accept changes on old iterator");
                return;
            }

            _curIt = null;

            // Null list means we don't have to update anything.
            if (acceptedList != null) {
                Logger.debug(this, "Storing temporary list while accept finishes");
                _accepting = true;
                _acceptedList4It = acceptedList;
                _changeList4It = findChangeList(fullList, acceptedList);
                _acceptedChecksum = checksum;

                _workerThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (_syncObj) {
                            // Only this task resets _accepting, so finding it false means another
                            // commit already ran.
                            if (!_accepting) {
                                Logger.error(ContentList.this, "Accepting unexpectedly interrupted");
                                return;
                            }

                            _acceptedChecksum = checksum;
                            _acceptedList = acceptedList;
                            // Recomputed against the current _fullList rather than reusing the
                            // staged change list, so a full list replaced by updateFullList during
                            // the accept is taken into account.
                            _changeList = findChangeList(_fullList, _acceptedList);
                            _acceptedList4It = null;
                            _changeList4It = null;
                            _accepting = false;
                            Logger.debug(this, "Updated accepted list");
                        }
                        // Runs outside the block with the values captured at accept time; saveFile
                        // takes _syncObj itself.
                        saveFile(new AcceptedState(acceptedList, checksum, _fullListId));
                    }
                });
            }
        }
    }

    /**
     * Matches entries with equals, one occurrence at a time, so duplicates pair up one by one.
     * Full-list entries with no accepted partner are copied as they are; accepted entries left
     * unmatched are appended as entries built from their word with false. For example, full [a, b,
     * c] against accepted [a, d] gives [b, c, d built with false].
     */
    private List<WordAction> findChangeList(List<WordAction> fullList, List<WordAction> acceptedList) {
        // Returns the caller's list itself, not a copy.
        if (acceptedList.isEmpty())
            return fullList;

        List<WordAction> changeList = new ArrayList<WordAction>();

        List<WordAction> unseenList = new ArrayList<WordAction>(acceptedList);

        for (WordAction content : fullList) {
            if (unseenList.contains(content)) {
                unseenList.remove(content);
            } else {
                changeList.add(content);
            }
        }

        for (WordAction content : unseenList) {
            changeList.add(new WordAction(content.getWord(), false));
        }

        return changeList;
    }

    /**
     * Layout is the version int, the full-list id as UTF, the checksum int, then the list via
     * WordAction.writeListTo; loadFile reads them back in the same order. Returns true only if
     * every write completed, and false when createWriteStream gives null.
     */
    private boolean saveFile(AcceptedState state) {
        synchronized (_syncObj) {
            Logger.debug(this, "Writing to file " + _fileName);

            boolean ok = false;
            ObjectOutputStream oos = ContentManager.createWriteStream(_fileManager, _fileName);
            if (oos != null) {
                try {
                    oos.writeInt(FILE_VERSION);
                    oos.writeUTF(state.fullListId);
                    oos.writeInt(state.acceptedChecksum);
                    WordAction.writeListTo(state.acceptedList, oos);
                    Logger.debug(this, "Saved " + state.acceptedList.size() + " items");
                    ok = true;
                } catch (IOException e) {
                    Logger.error(this, "Error reading to file " + _fileName, e);
                }
                // The stream is closed whether or not writing succeeded; a failed close is
                // ignored.
                try {
                    oos.close();
                } catch (IOException e) {
                }
            }

            Logger.debug(this, "Done writing to file");

            return ok;
        }
    }

    /**
     * Returns null when the stream cannot be opened, the version differs or any read fails, since
     * acceptedList is assigned only by the last read.
     */
    private AcceptedState loadFile() {
        synchronized (_syncObj) {
            Logger.debug(this, "Reading from file " + _fileName);

            String fullListId = null;
            int acceptedChecksum = 0;
            TreePVector<WordAction> acceptedList = null;
            ObjectInputStream ois = ContentManager.createReadStream(_fileManager, _fileName);
            if (ois != null) {
                try {
                    if (ois.readInt() == FILE_VERSION) {
                        fullListId = ois.readUTF();
                        acceptedChecksum = ois.readInt();
                        acceptedList = WordAction.readPersistentListFrom(ois);
                        Logger.debug(this, "Loaded " + acceptedList.size() + " items");
                    }
                } catch (IOException e) {
                    Logger.error(this, "Error reading from file " + _fileName, e);
                }

                try {
                    ois.close();
                } catch (IOException e) {
                }
            }

            Logger.debug(this, "Done reading from file");

            return acceptedList != null ? new AcceptedState(acceptedList, acceptedChecksum, fullListId) : null;
        }
    }

    /**
     * What is persisted: the accepted list, its checksum and the id of the full list it was
     * accepted against.
     */
    private static class AcceptedState {
        final TreePVector<WordAction> acceptedList;
        final int acceptedChecksum;
        final String fullListId;

        AcceptedState(TreePVector<WordAction> list, int checksum, String fullListId) {
            this.acceptedList = list;
            this.acceptedChecksum = checksum;
            this.fullListId = fullListId;
        }
    }

    /**
     * Walks one change list and folds each returned action into a new accepted vector and
     * checksum; the result takes effect only through finish.
     */
    private class WordIteratorBase implements WordIterator {
        private final List<WordAction> _changeList;
        private final TreePVector<WordAction> _oldAccepted;
        private final Iterator<WordAction> _it;
        private final int _count;
        private TreePVector<WordAction> _newAccepted;
        private int _checksum;
        private boolean _finished;
        private int _numAccepted;

        WordIteratorBase(TreePVector<WordAction> accepted, List<WordAction> changeList) {
            Assert.assertNotNull(changeList);
            Assert.assertNotNull(accepted);
            _changeList = changeList;
            _oldAccepted = accepted;
            _newAccepted = accepted;
            // Counts on from the checksum of the accepted list the changes apply to; a full
            // iterator starts from an empty one.
            _checksum = accepted.isEmpty() ? 0 : _acceptedChecksum;
            _numAccepted = 0;
            _it = _changeList.iterator();
            _count = _changeList.size();
        }

        /**
         * _finished records the first call, and the state check before it tests that none came
         * earlier. It passes the outer _fullList as it stands at this moment.
         */
        private void finish(boolean accept) {
            Checker.checkState(this, !_finished);
            _finished = true;
            accept(this, _fullList, accept ? _newAccepted : null, getChecksum());
        }

        public void acceptChanges() {
            // With no next calls there is nothing to store, so this acts like a discard.
            finish(_numAccepted > 0);
        }

        public void discardChanges() {
            finish(false);
        }

        public boolean hasNext() {
            return _it.hasNext();
        }

        public WordAction next() {
            WordAction action = _it.next();

            // Counts every returned action, additions and removals alike.
            _numAccepted++;
            if (action.getAction() == WordAction.ACTION_ADD || action.getAction() == WordAction.ACTION_ADD_AGAIN) {
                WordAction acceptedEntry = new WordAction(action.getWord(), true);

                // The checksum is a sum of word hashCodes with int overflow wrapping: from 100,
                // adding a word whose hashCode is 5 gives 105, and then removing one whose
                // hashCode is 7 gives 98, in either order.
                _checksum += action.getWord().hashCode();
                _newAccepted = _newAccepted.plus(acceptedEntry);
            } else {
                WordAction acceptedEntry = new WordAction(action.getWord(), true);
                // A removal expects the word as an accepted entry; the checksum changes only when
                // it is present.
                if (_newAccepted.contains(acceptedEntry)) {
                    _newAccepted = _newAccepted.minus(acceptedEntry);
                    _checksum -= action.getWord().hashCode();
                } else {
                    Assert.assertTrue(false);
                }
            }

            return action;
        }

        public void remove() {
        }

        public int getCount() {
            return _count;
        }

        public int getChecksum() {
            return _checksum;
        }
    }
}
