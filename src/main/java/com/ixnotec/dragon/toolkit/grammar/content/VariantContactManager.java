package com.ixnotec.dragon.toolkit.grammar.content;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A {@link ContentManager} which produces up to three words for each visible structured name in the Android contacts
 * database: the display name, masked with {@link VariantContactManager.NameVariants#DISPLAY_NAME}, the given name,
 * masked with {@link VariantContactManager.NameVariants#GIVEN_NAME}, and the family name, masked with
 * {@link VariantContactManager.NameVariants#FAMILY_NAME}. Empty names and names already produced are skipped.
 * <p>
 * The ids assigned to the words are derived from their surface and spoken forms, combined with the bitmask of the
 * NameVariant.
 *
 */
public class VariantContactManager extends ContentManager {
	private ContentObserver _observer;
	private Cursor _cursor;
	private WordAction _next;
	private final Context _context;
	protected final Uri _uri;
	
	public static final class NameVariants {
		/**
		 * Bitmask for names based on the given name of the contact
		 */
		public static final int GIVEN_NAME = (1 << 31),
			/**
			 * Bitmask for names based on the displayed contact name
			 */
			DISPLAY_NAME = (1 << 30),
			/**
			 * Bitmask for names based on the family name of the contact
			 */
			FAMILY_NAME = (-1 << 30);
	}

	/**
	 *
	 * @param languageId Convenience field that should indicate the expected language of all content produced by this ContentManager.
	 * @param fileApi File system API to use for the creation and storage of files
	 * @param context Used for accessing Content database if applicable
	 */
	public VariantContactManager(String languageId, FileManager fileApi, Context context) {
		this(languageId, fileApi, false, false, context);
	}

	/**
	 * 
	 * @param languageId Convenience field that should indicate the expected language of all content produced by this ContentManager.
	 * @param fileApi File system API to use for the creation and storage of files
	 * @param watchForChanges Determines whether the ContentManager listens for changes to its backing data
	 * @param context Used for accessing Content database if applicable
	 */
	public VariantContactManager(String languageId, FileManager fileApi, boolean watchForChanges, Context context) {
		this(languageId, fileApi, false, watchForChanges, context);
	}

	/**
	 * 
	 * @param languageId Convenience field that should indicate the expected language of all content produced by this ContentManager.
	 * @param fileApi File system API to use for the creation and storage of files
	 * @param loadInBackground Whether or not loading should happen in the background
	 * @param watchForChanges Determines whether the ContentManager listens for changes to its backing data
	 * @param context Used for accessing Content database if applicable
	 */
	public VariantContactManager(String languageId, FileManager fileApi, boolean loadInBackground, boolean watchForChanges,
		Context context) {
		super(languageId, fileApi, watchForChanges, context);
		_context = context.getApplicationContext();
		_uri = ContactsContract.Data.CONTENT_URI;
		initialize(loadInBackground);
	}

	@Override
	protected void watchForContentUpdates(Context c) {
		// Same observer rules as UriContentManager: self-changes are ignored and descendants of
		// _uri are watched.
		_observer = new ContentObserver(new Handler()) {
			@Override
			public boolean deliverSelfNotifications() {
				return false;
			}

			@Override
			public void onChange(boolean selfChange) {
				if (!selfChange) {
					onContentUpdate();
				}
			}
		};
		c.getContentResolver().registerContentObserver(_uri, true, _observer);
	}

	@Override
	protected void stopWatchingForContentUpdates(Context c) {
		if (_observer != null) {
			c.getContentResolver().unregisterContentObserver(_observer);
			_observer = null;
		}
	}
	
	@Override
	protected ContentManager.PlatformFullIterator getPlatformFullIterator() {
		// Holds at most three entries: the display, given and family names of one row.
		final ArrayList<NameEntry> variants = new ArrayList<NameEntry>(3);
		final HashSet<Integer> hashes = new HashSet<Integer>();
		// The cursor and prefetched word live in manager fields, so each call resets them and the
		// returned iterator works on them.
		_cursor = null;
		_next = null;
		
		try {
			// data2/data3 are the given and family names, and data7/data8/data9 are the phonetic
			// given, middle and family names. The selection keeps only structured-name rows.
			_cursor = _context.getContentResolver().query(_uri, 
					new String[] {
							"in_visible_group",
							"lookup",
							"display_name",
							"data2",
							"data3",
							"data7",
							"data8",
							"data9"
							},
					"mimetype='vnd.android.cursor.item/name'", null, null);
		} catch (Exception e) {
			// With a null cursor the returned iterator is empty from the start.
			Logger.error(this, "Error getting cursor for URI " + _uri.toString());
		}
	
		return new PlatformFullIterator() {
			private WordAction getNext(Cursor c) {
				// Leftover variants from the previous row are served before the cursor advances.
				NameEntry e = getNextCachedEntry();
				
				if (e != null) {
					return new WordAction(new Word(e.getUniqueId(), e.surfaceForm, e.spokenForm), true);
				}
				
				try {
					
					while (c.moveToNext()) {

						// Rows outside a visible group or without a lookup key are skipped.
						if (c.getInt(_cursor.getColumnIndex("in_visible_group")) == 0 ||
							c.getString(_cursor.getColumnIndex("lookup")) == null) {
							continue;//Bad or inaccessible contact
						}
						
						String display = c.getString(c.getColumnIndex("display_name"));
						String given = c.getString(c.getColumnIndex("data2"));
						String family = c.getString(c.getColumnIndex("data3"));
						String phoneticGiven = c.getString(c.getColumnIndex("data7"));
						String phoneticMiddle = c.getString(c.getColumnIndex("data8"));
						String phoneticFamily = c.getString(c.getColumnIndex("data9"));
						String phoneticDisplay = getPhoneticDisplayName(phoneticGiven, phoneticMiddle, phoneticFamily);
						variants.clear();
						
						// Names already produced are detected by String.hashCode across the whole
						// iteration, so a later name with an equal hash is also dropped.
						if (display != null && display.length() > 0 && !hashes.contains(display.hashCode())) {
							hashes.add(display.hashCode());
							variants.add(new NameEntry(display, (phoneticDisplay == null || phoneticDisplay.length() <= 0) ? null : phoneticDisplay, 
								VariantContactManager.NameVariants.DISPLAY_NAME));
						}
						
						if (given != null && given.length() > 0 && !hashes.contains(given.hashCode())) {
							hashes.add(given.hashCode());
							variants.add(new NameEntry(given, (phoneticGiven == null || phoneticGiven.length() <= 0) ? null : phoneticGiven, 
								VariantContactManager.NameVariants.GIVEN_NAME));
						}
						
						if (family != null && family.length() > 0 && !hashes.contains(family.hashCode())) {
							hashes.add(family.hashCode());
							variants.add(new NameEntry(family, (phoneticFamily == null || phoneticFamily.length() <= 0) ? null : phoneticFamily, 
									VariantContactManager.NameVariants.FAMILY_NAME));
						}
						
						// Rows that add no new names fall through and the loop reads the next row.
						e = getNextCachedEntry();
						if (e != null) {
							return new WordAction(new Word(e.getUniqueId(), e.surfaceForm, e.spokenForm), true);
						}
					}
				} catch (RuntimeException re) {
				}
				
				return null;
			}
			
			private NameEntry getNextCachedEntry() {
				if (variants.isEmpty()) {
					return null;
				}
				return variants.remove(0);
			}
		
			// Joined family-first: family, middle, given
			private String getPhoneticDisplayName(String given, String middle, String family) {
				// No separator is inserted, so family "Lee" and given "Ann" give "LeeAnn". All
				// parts empty gives null.
				StringBuilder displayName = new StringBuilder();
				if (family != null && family.length() != 0) {
					displayName.append(family);
				}
				if (middle != null && middle.length() != 0) {
					displayName.append(middle);
				}
				if (given != null && given.length() != 0) {
					displayName.append(given);
				}
				return displayName.length() == 0 ? null : displayName.toString();
			}

			@Override
			public boolean hasNext() {
				if (_next != null) {
					return true;
				}

				_next = _cursor == null ? null : getNext(_cursor);

				if (_next == null && _cursor != null) {
					_cursor.close();
					_cursor = null;
				}

				return _next == null ? false : true;
			}

			@Override
			public void remove() {
			}

			@Override
			public WordAction next() {
				if (_next != null) {
					WordAction next = _next;
					_next = null;
					return next;
				}

				WordAction next = _cursor == null ? null : getNext(_cursor);

				if (next == null && _cursor != null) {
					_cursor.close();
					_cursor = null;
				}

				return next;
			}

			@Override
			public int getSize() {
				//The number of words is not known in advance
				return -1;
			}
		};
	}
	
	/**
	 * For a given id, output the associated NameVariant as delineated in 
	 * {@link com.ixnotec.dragon.toolkit.grammar.content.VariantContactManager.NameVariants}
	 * @param id of a word produced by a VariantContactManager.
	 * @return The masked representation of the associated bitmask to one of the NameVariants constants.
	 */
	public static int getNameVariantFromId(int id) {
		// Keeps only the top two bits, where the NameVariants masks sit.
		return (0xC0000000 & id);
	}
	
	private class NameEntry {
		final String surfaceForm;
		final String spokenForm;
		final int variant;
		
		NameEntry(String display, String phonetic, int variant) {
			this.surfaceForm = display;
			this.spokenForm = phonetic;
			this.variant = variant;
		}
		
		int getUniqueId() {
			// Each sum is weighted by 1-based character position and wraps in 16 bits, e.g. "Al"
			// gives 65*1 + 108*2 = 281.
			short phon = 0;
			short entry = 0;
			if (spokenForm != null) {
				for (int i = 0; i < spokenForm.length(); i++) {
					phon += ((i+1) * spokenForm.charAt(i));
				}
			}
			if (surfaceForm != null) {
				for (int i = 0; i < surfaceForm.length(); i++) {
					entry += ((i+1) * surfaceForm.charAt(i));
				}
			}
			
			return ((short) (phon + entry) & 0xFFFF) | variant;
		}
	}
}
