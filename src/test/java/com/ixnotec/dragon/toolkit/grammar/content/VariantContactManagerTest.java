/*
 * Checks that VariantContactManager turns the rows of a contacts provider into words, one per name
 * variant, and that a later run offers only the changes since the last accepted list. The static
 * rows feed the Contacts provider, contacts() swaps them between steps, and read() drains an
 * iterator, tags each word with its variant and accepts it. The accepted list is saved on a worker
 * thread, so each test waits for the file before a second manager reads it back. The provider
 * answers with whatever rows were set last, so rows must be set before a manager is created or
 * notified.
 */
package com.ixnotec.dragon.toolkit.grammar.content;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.database.MatrixCursor;
import android.provider.ContactsContract;

import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.core.WordList;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.impl.ContextOem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VariantContactManagerTest {
    /**
     * Used only to send the change notification that the watching manager reacts to.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final FileManager fm = Factory.createFileManager(new ContextOem(RuntimeEnvironment.getApplication()),
            null, null, "c", null);

    /**
     * Static because Robolectric builds the provider from its class, so the test can reach it only
     * through shared state. Each query reads the array as it is at that moment.
     */
    private static String[][] rows;

    /** The contacts provider: name rows of display, given and family name; the last one is hidden. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, and MatrixCursor.addRow rejects a row
            // whose length differs from it. The manager's projection must therefore have exactly
            // the eight columns filled below, in that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.length; i++) {
                // The first value is 1 for every row but the last, so the last row is hidden. With
                // three rows, rows 0 and 1 get 1 and row 2 gets 0, which is why "Hidden" and the
                // empty final rows never appear among the expected words. The second value is a
                // per-row key, "k0", "k1" and so on.
                cursor.addRow(new Object[] {i < rows.length - 1 ? 1 : 0, "k" + i, rows[i][0], rows[i][1], rows[i][2],
                        null, null, null});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Keeps the array itself rather than a copy, so the next query sees the new rows.
     */
    private void contacts(String[]... names) {
        rows = names;
    }

    /** Reads the iterator, then accepts what it read. */
    // the accepted list is saved on a worker: its words reach the file when it closes, after the 4-byte stream header
    private boolean saved(String name) {
        return fm.exists(name) && fm.getSize(name) > 4;
    }

    /**
     * Each word's user id is mapped back to its variant: display name gives /d, given name gives
     * /g, and any other variant gives /f. The action's text shows as + or - followed by the word.
     */
    private static List<String> read(WordList.WordIterator it) {
        List<String> words = new ArrayList<String>();
        while (it.hasNext()) {
            WordAction action = it.next();
            int variant = VariantContactManager.getNameVariantFromId(action.getWord().getUserId());
            words.add(action + (variant == VariantContactManager.NameVariants.DISPLAY_NAME ? "/d"
                    : variant == VariantContactManager.NameVariants.GIVEN_NAME ? "/g" : "/f"));
        }
        // Accepting what was read makes it the baseline that later modified iterators, including
        // those of a new manager, compare against.
        it.acceptChanges();
        return words;
    }

    @Test
    public void contactNamesBecomeWordsAndOnlyTheirChangesAreOfferedAfterwards() throws Exception {
        // Registers Contacts under the contacts authority so that the manager's queries through
        // the resolver reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Bob has no family name, and his given name equals his display name, so he yields only
        // "+Bob/d". Anna Lee yields three words, giving the four expected entries.
        contacts(new String[] {"Anna Lee", "Anna", "Lee"}, new String[] {"Bob", "Bob", null},
                new String[] {"Hidden", "Hidden", null});
        VariantContactManager first = new VariantContactManager("eng-USA", fm, RuntimeEnvironment.getApplication());
        WordList list = first.createWordList(fm, "names.lst", false);
        assertEquals(Arrays.asList("+Anna Lee/d", "+Anna/g", "+Lee/f", "+Bob/d"), read(list.getFullIterator()));
        // The next manager loads the accepted list from this file, so it must be on disk first.
        await(() -> saved("names.lst"));

        // a new run reads the accepted names back and offers the changes: Carl in, Bob out
        contacts(new String[] {"Anna Lee", "Anna", "Lee"}, new String[] {"Carl", null, null}, new String[] {"", "", ""});
        final List<String> synced = new ArrayList<String>();
        // The init listener's calls are counted: one when this manager finishes its first sync and
        // another after the change notification below.
        VariantContactManager next = new VariantContactManager("eng-USA", fm, true, RuntimeEnvironment.getApplication());
        next.setInitListener("test", manager -> synced.add("done"));
        list = next.createWordList(fm, "names.lst", false);
        // An accepted list was found on disk, so only the differences are offered rather than a
        // full rebuild.
        assertFalse(list.fullUpdateRequired());
        // Anna's three words match the accepted list and are not offered. Carl has only a display
        // name, and Bob's row is gone.
        assertEquals(Arrays.asList("+Carl/d", "-Bob/d"), read(list.getModifiedIterator()));

        // the contacts change while the manager watches them
        contacts(new String[] {"Anna Lee", "Anna", "Lee"}, new String[] {"Carl", null, null},
                new String[] {"Dave", null, null}, new String[] {"", "", ""});
        // Reporting a change on the contacts data URI makes the watching manager read the rows
        // again.
        resolver.notifyChange(ContactsContract.Data.CONTENT_URI, null);
        await(() -> synced.size() >= 2);
        // Carl was accepted by the previous read, so only Dave is new.
        assertEquals(Arrays.asList("+Dave/d"), read(list.getModifiedIterator()));
        // another language starts from nothing
        contacts(new String[] {"Anna Lee", "Anna", "Lee"}, new String[] {"Carl", null, null},
                new String[] {"Dave", null, null}, new String[] {"", "", ""});
        // A manager for another language does not start from the accepted English list. It offers
        // Anna Lee, Anna, Lee, Carl and Dave, which makes 5 entries.
        list = new VariantContactManager("fra-FRA", fm, RuntimeEnvironment.getApplication())
                .createWordList(fm, "names.lst", false);
        assertEquals(5, list.getModifiedIterator().getCount());
    }

    @Test
    public void longNamesKeepTheirVariantAndChangesCountOnFromTheAcceptedChecksum() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // A family name of two words stays one word tagged /f, and the three-word display name
        // stays one word tagged /d.
        contacts(new String[] {"Maximilian Alexander Montgomery", "Maximilian", "Alexander Montgomery"},
                new String[] {"", "", ""});
        WordList list = new VariantContactManager("eng-USA", fm, RuntimeEnvironment.getApplication())
                .createWordList(fm, "long.lst", false);
        assertEquals(Arrays.asList("+Maximilian Alexander Montgomery/d", "+Maximilian/g", "+Alexander Montgomery/f"),
                read(list.getFullIterator()));
        await(() -> saved("long.lst"));

        contacts(new String[] {"Maximilian Alexander Montgomery", "Maximilian", "Alexander Montgomery"},
                new String[] {"Bob", "Bob", null}, new String[] {"", "", ""});
        list = new VariantContactManager("eng-USA", fm, RuntimeEnvironment.getApplication())
                .createWordList(fm, "long.lst", false);
        // Only Bob is new, because the long name's three words were accepted and saved by the
        // previous run.
        assertEquals(Arrays.asList("+Bob/d"), read(list.getModifiedIterator()));
        // the accepted checksum is that of all the accepted words
        WordList.WordIterator full = list.getFullIterator();
        // The full iterator is drained before its checksum is read.
        while (full.hasNext()) {
            full.next();
        }
        assertEquals(full.getChecksum(), list.getAcceptedChecksum());
    }
}
