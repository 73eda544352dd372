package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

/**
 * A {@code UriContentManager} is a {@link ContentManager} that provides content based on a content URI. When
 * watching for changes, it registers a {@link ContentObserver} on that URI and its descendants.
 */
public abstract class UriContentManager extends ContentManager {
	private ContentObserver _observer;

	protected final Uri _uri;

	/**
	 * @param uri
	 *            The base URI that describes a complete database of terms to be provided as grammar words by this
	 *            ContentManager
	 */
	protected UriContentManager(String languageId, FileManager fileManager, Uri uri, boolean loadInBackground,
			boolean watchForChanges, Context context) {
		super(languageId, fileManager, watchForChanges, context);
		_uri = uri;
		initialize(loadInBackground);
	}

	@Override
	protected void watchForContentUpdates(Context context) {
		// The Handler binds to the calling thread's looper, so onChange runs on that thread and
		// the caller must have a Looper.
		_observer = new ContentObserver(new Handler()) {
			@Override
			public boolean deliverSelfNotifications() {
				return false;
			}

			@Override
			public void onChange(boolean selfChange) {
				// Changes made through this process's own resolver are ignored. Only external
				// edits trigger a reload.
				if (!selfChange) {
					onContentUpdate();
				}
			}
		};
		// Passing true also reports changes to any URI beneath _uri, not just the base URI.
		context.getContentResolver().registerContentObserver(_uri, true, _observer);
	}

	@Override
	protected void stopWatchingForContentUpdates(Context context) {
		// Stopping without a prior watch, or stopping twice, does nothing.
		if (_observer != null) {
			context.getContentResolver().unregisterContentObserver(_observer);
			_observer = null;
		}
	}

	/**
	 * Optional internal {@link ContentManager.PlatformFullIterator} implementation for trivial URI-based
	 * ContentManagers. Pass in a {@link Context} and {@link Uri}, or a {@link Cursor}, to a constructor.
	 *
	 */
	protected static abstract class UriPlatformFullIterator implements PlatformFullIterator {
		private Cursor _cursor;
		private WordAction _next = null;
		private final int _size;

		protected UriPlatformFullIterator(Context c, Uri uri, String[] projection) {
			try {
				_cursor = c.getContentResolver().query(uri, projection, null, null, null);
			} catch (Exception e) {
				// On a failed query _cursor stays null, so the iterator yields nothing and
				// getSize() returns 0.
				Logger.error(this, "Error getting cursor for URI " + uri.toString());
			}
			_size = getCursorSize();
		}

		protected UriPlatformFullIterator(Context c, Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder) {
			try {
				_cursor = c.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
			} catch (Exception e) {
				Logger.error(this, "Error getting cursor for URI " + uri.toString());
			}
			_size = getCursorSize();
		}

		protected UriPlatformFullIterator(Cursor c) {
			_cursor = c;
			_size = getCursorSize();
		}

		private int getCursorSize() {
			int cursorSize = 0;
			if (_cursor != null) {
				// init runs before any row is read, so a subclass can resolve column indexes once
				// here.
				init(_cursor);
				cursorSize = _cursor.getCount();
				// A non-empty cursor is moved back before the first row, where a fresh cursor
				// starts. An empty one is closed at once.
				if (_cursor.moveToFirst()) {
					_cursor.moveToPrevious();
				} else {
					_cursor.close();
					_cursor = null;
				}
			}
			return cursorSize;
		}

		@Override
		public final boolean hasNext() {
			if (_next != null) {
				return true;
			}

			// Prefetches one word into _next so repeated hasNext calls don't consume rows. The
			// cursor is closed once getNext returns null.
			_next = _cursor == null ? null : getNext(_cursor);

			if (_next == null && _cursor != null) {
				_cursor.close();
				_cursor = null;
			}

			return _next == null ? false : true;
		}

		@Override
		public final void remove() {
		}

		@Override
		public final WordAction next() {
			if (_next != null) {
				WordAction next = _next;
				_next = null;
				return next;
			}

			// Without a prior hasNext, this reads directly and returns null rather than throwing
			// when exhausted.
			WordAction next = _cursor == null ? null : getNext(_cursor);

			if (next == null && _cursor != null) {
				_cursor.close();
				_cursor = null;
			}

			return next;
		}

		@Override
		public final int getSize() {
			// This is the cursor row count at construction, not necessarily the number of words
			// getNext produces.
			return _size;
		}

		/**
		 * Get the next grammar word from the cursor. Must be implemented by subclasses.
		 */
		protected abstract WordAction getNext(Cursor cursor);

		/**
		 * Initialize a cursor for use with respect to the implementation of
		 * {@link UriContentManager.UriPlatformFullIterator#getNext(Cursor)}.
		 */
		protected abstract void init(Cursor cursor);
	}
}
