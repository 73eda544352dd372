package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;

import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.NMTHandler;
import com.ixnotec.dragon.toolkit.oem.api.internal.AsyncTaskHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A source of grammar words (contacts, songs, ...) read from the platform. It hands out word lists that follow its
 * content: each remembers, in its own file, what its consumer (a recognizer or a server) has accepted, and offers
 * the full list or the changes since. A subclass reads the content through {@link #getPlatformFullIterator()} and
 * calls {@link #initialize(boolean)} at the end of its constructor; readers of the word lists wait until the
 * content is read.
 */
public abstract class ContentManager {

    /** Hears that the manager's word lists are in step with its content: once read, and after each change. */
    public interface SyncListener {
        void onDone(ContentManager contentManager);
    }

    /** The platform's content, word by word; {@link #getSize()} is -1 when the count is not known. */
    public interface PlatformFullIterator extends Iterator<WordAction> {
        int getSize();
    }

    private final String _languageId;
    private final FileManager _fileManager;
    private final boolean _watchForChanges;
    private final Context _context;
    private final Object _sync = new Object();
    private final Map<String, ContentList> _wordLists = new LinkedHashMap<String, ContentList>();
    private final Map<String, SyncListener> _listeners = new LinkedHashMap<String, SyncListener>();
    private final NMTHandler _mainThreadHandler = Factory.createNMTHandler();
    private final AsyncTaskHandler _workerThreadHandler = new AsyncTaskHandler();
    private List<WordAction> _fullList;
    private int _pendingSyncs;

    /**
     * @param languageId The language of the content; a word list's history is kept for the same language only.
     * @param fileManager Where the word lists keep what their consumers accepted.
     * @param watchForChanges Whether the manager follows changes of the content.
     */
    protected ContentManager(String languageId, FileManager fileManager, boolean watchForChanges, Context context) {
        _languageId = languageId;
        _fileManager = fileManager;
        _watchForChanges = watchForChanges;
        _context = context.getApplicationContext();
    }

    /** Starts watching (if asked) and reads the content, on a worker thread or at once. */
    protected void initialize(boolean loadInBackground) {
        if (_watchForChanges) {
            watchForContentUpdates(_context);
        }
        Runnable load = new Runnable() {
            @Override
            public void run() {
                List<WordAction> fullList = readFullList();
                synchronized (_sync) {
                    _fullList = fullList;
                    for (ContentList wordList : _wordLists.values()) {
                        wordList.initialize(fullList, getFullListId(), false);
                    }
                }
                notifyListeners();
            }
        };
        if (loadInBackground) {
            _workerThreadHandler.post(load);
        } else {
            load.run();
        }
    }

    protected abstract void watchForContentUpdates(Context context);

    protected abstract void stopWatchingForContentUpdates(Context context);

    protected abstract PlatformFullIterator getPlatformFullIterator();

    /** The content changed: it is read again and every word list takes the new content. */
    protected void onContentUpdate() {
        _workerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                List<WordAction> fullList = readFullList();
                boolean noWordLists;
                synchronized (_sync) {
                    _fullList = fullList;
                    _pendingSyncs = _wordLists.size();
                    noWordLists = _wordLists.isEmpty();
                    for (ContentList wordList : _wordLists.values()) {
                        wordList.updateFullList(fullList, ContentManager.this);
                    }
                }
                if (noWordLists) {
                    notifyListeners();
                }
            }
        });
    }

    /** A word list has taken the new content. */
    void onSyncDone() {
        synchronized (_sync) {
            if (--_pendingSyncs != 0) {
                return;
            }
        }
        notifyListeners();
    }

    /** Registers the listener under the key (replacing an earlier one); it hears at once if the content is read. */
    public void setInitListener(String key, final SyncListener listener) {
        synchronized (_sync) {
            _listeners.put(key, listener);
            if (_fullList == null) {
                return;
            }
        }
        _mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDone(ContentManager.this);
            }
        });
    }

    /**
     * @param fileName Where the word list keeps what its consumer accepted.
     * @param reset true to forget what was accepted
     * @return a word list following this manager's content
     */
    public WordList createWordList(FileManager fileManager, String fileName, boolean reset) {
        if (fileManager == null || fileName == null || fileName.length() == 0) {
            return null;
        }
        synchronized (_sync) {
            ContentList wordList = new ContentList(this, fileManager, fileName, reset, _sync);
            _wordLists.put(fileName, wordList);
            if (_fullList != null) {
                wordList.initialize(_fullList, getFullListId(), false);
            }
            return wordList;
        }
    }

    private String getFullListId() {
        return getClass().getName() + "/" + _languageId;
    }

    private List<WordAction> readFullList() {
        List<WordAction> fullList = new ArrayList<WordAction>();
        PlatformFullIterator it = getPlatformFullIterator();
        while (it != null && it.hasNext()) {
            WordAction word = it.next();
            if (word != null) {
                fullList.add(word);
            }
        }
        Logger.debug(this, "Read " + fullList.size() + " words");
        return fullList;
    }

    private void notifyListeners() {
        final List<SyncListener> listeners;
        synchronized (_sync) {
            listeners = new ArrayList<SyncListener>(_listeners.values());
        }
        _mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SyncListener listener : listeners) {
                    listener.onDone(ContentManager.this);
                }
            }
        });
    }

    /** @return a stream writing the file, or null */
    static ObjectOutputStream createWriteStream(FileManager fileManager, String fileName) {
        FileOutputStream out = fileManager.openFileForWriting(fileName);
        if (out == null) {
            return null;
        }
        try {
            return new ObjectOutputStream(out);
        } catch (IOException e) {
            Logger.error(ContentManager.class, "Can't write " + fileName, e);
            return null;
        }
    }

    /** @return a stream reading the file, or null if there is none */
    static ObjectInputStream createReadStream(FileManager fileManager, String fileName) {
        InputStream in = fileManager.exists(fileName) ? fileManager.openFileForReading(fileName) : null;
        if (in == null) {
            return null;
        }
        try {
            return new ObjectInputStream(in);
        } catch (IOException e) {
            Logger.error(ContentManager.class, "Can't read " + fileName, e);
            try {
                in.close();
            } catch (IOException ignored) {
                // nothing to do
            }
            return null;
        }
    }
}
