/*
 * Exercises GrammarDepot and NcsGrammarDepot: building them from per-language grammar entries and
 * named content managers, switching language, JSON round trips, and uploading and clearing word
 * lists through cloud services. entry() pairs each language with a dial scenario, an Elvis grammar
 * whose names slot needs a word list, and a Vocon grammar with a names dynamic slot. Fixed
 * supplies a content manager's words from a fixed list. The cloud tests start an upload or clear,
 * call await to run the main looper until the listener has fired, then compare the status strings
 * the listener added to heard.
 */
package com.ixnotec.dragon.toolkit.grammar;

import static com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.CloudTestSupport;
import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.NcsAsrSpec;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.RecogSpec;
import com.ixnotec.dragon.toolkit.core.Word;
import com.ixnotec.dragon.toolkit.core.WordAction;
import com.ixnotec.dragon.toolkit.elvis.Constraint;
import com.ixnotec.dragon.toolkit.elvis.WordSlot;
import com.ixnotec.dragon.toolkit.grammar.content.ContentManager;
import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.language.Languages;
import com.ixnotec.dragon.toolkit.oem.api.Factory;
import com.ixnotec.dragon.toolkit.oem.api.FileManager;
import com.ixnotec.dragon.toolkit.oem.impl.ContextOem;
import com.ixnotec.dragon.toolkit.vocon.DynamicSlot;
import com.ixnotec.dragon.toolkit.vocon.VoconContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GrammarDepotTest {
    private FileManager fm;
    private final List<Object> heard = new ArrayList<Object>();
    /**
     * Records each callback as id and status, so the tests can compare those strings in order.
     */
    private final GrammarDepot.GrammarUploadListener uploaded = (id, status) -> heard.add(id + " " + status);

    @Before
    public void setUp() {
        // A new file manager per test, shared by all content managers and depots built in that
        // test.
        fm = Factory.createFileManager(new ContextOem(RuntimeEnvironment.getApplication()), null, null, "g", null);
    }

    /** Words from a fixed list. */
    static class Fixed extends ContentManager {
        /**
         * The words the full iterator returns, in the given order.
         */
        private final List<String> words;

        Fixed(FileManager fm, String... words) {
            // initialize(false) is called only after words has been assigned.
            super("eng-USA", fm, false, RuntimeEnvironment.getApplication());
            this.words = Arrays.asList(words);
            initialize(false);
        }

        /**
         * Watching for content updates does nothing, since the list never changes.
         */
        @Override
        protected void watchForContentUpdates(Context context) {
        }

        @Override
        protected void stopWatchingForContentUpdates(Context context) {
        }

        @Override
        protected PlatformFullIterator getPlatformFullIterator() {
            // Each call starts a new iterator over the list, so the words can be read more than
            // once; each word is wrapped in a WordAction with true.
            final Iterator<String> it = words.iterator();
            return new PlatformFullIterator() {
                public boolean hasNext() {
                    return it.hasNext();
                }

                public WordAction next() {
                    return new WordAction(new Word(it.next(), null), true);
                }

                // remove does nothing, and getSize reports the whole list however far the
                // iteration has gone.
                public void remove() {
                }

                public int getSize() {
                    return words.size();
                }
            };
        }
    }

    private static com.ixnotec.dragon.toolkit.elvis.Grammar elvis() {
        WordSlot names = new WordSlot("names");
        // Marks names as needing a word list; after a language switch the test checks that the
        // depot has supplied one.
        names.setWordListRequired(true);
        Constraint c = new Constraint("c");
        c.addTransition(null, "names", 0);
        c.addTransition("names", null, 0);
        return com.ixnotec.dragon.toolkit.elvis.Grammar.createGrammar(Collections.singletonList(names),
                Collections.singletonList(c));
    }

    private static NcsAsrSpec spec(Language language) {
        // The cloud spec names its required custom word list, a contact list and a dictation type;
        // the scenario test reads these back.
        NcsAsrSpec spec = new NcsAsrSpec("dial", language.getCloudLanguage());
        spec.addRequiredCustomWordListIds(new HashSet<String>(Collections.singletonList("names")));
        spec.setContactListId("contacts");
        spec.setDictationType("dictation");
        return spec;
    }

    private static GrammarDepot.GrammarEntry entry(Language language) {
        com.ixnotec.dragon.toolkit.vocon.Grammar vocon = new com.ixnotec.dragon.toolkit.vocon.Grammar();
        // Context dial.fcf uses the names slot, which is then added as a dynamic slot so the depot
        // can fill it from the names content manager.
        vocon.addContext(VoconContext.createVoconContext("dial.fcf", Collections.singletonList("names")), true);
        vocon.addWordSlot(new DynamicSlot("names", DynamicSlot.DOMAIN_NAME), true);
        Scenario dial = new Scenario("dial", Collections.singletonList("c"),
                Collections.singletonList(new VoconContext("dial.fcf")), spec(language));
        // One scenario, the Elvis grammar and the Vocon grammar for a single language; depot()
        // makes one such entry for US English and one for German.
        return new GrammarDepot.GrammarEntry(language, Collections.singletonList(dial), elvis(), vocon);
    }

    /** Cloud services of a device of their own: the gateway keeps each device's lists. */
    private static CloudServices cloud(String device) {
        return CloudServices.createCloudServices(CloudTestSupport.context(),
                CloudTestSupport.appKeyConfig().setDeviceId(device).build());
    }

    private GrammarDepot depot() throws Exception {
        // Both languages share the names manager, holding Anna and Bob, and the contacts manager,
        // holding Carl.
        GrammarDepot depot = new GrammarDepot(Arrays.asList(entry(Languages.ENGLISH_US), entry(Languages.GERMAN)),
                Arrays.asList(new GrammarDepot.ContentManagerEntry("names", new Fixed(fm, "Anna", "Bob")),
                        new GrammarDepot.ContentManagerEntry("contacts", new Fixed(fm, "Carl"))), fm);
        return depot;
    }

    private static List<String> words(DynamicSlot.WordIterator it) {
        List<String> words = new ArrayList<String>();
        while (it.hasNext()) {
            words.add(it.getNext().getWord().getSurfaceForm());
        }
        // Calling finished(true) after the last word accepts the changes, which is why a later
        // getWords(false) on the same slot returns nothing.
        it.finished(true);
        return words;
    }

    @Test
    public void depotSwitchesLanguageGivesGrammarsWithTheirWordListsAndSurvivesJson() throws Exception {
        GrammarDepot depot = depot();
        // The copy is given only the names manager, yet its JSON is expected to match the
        // original's exactly.
        GrammarDepot copy = GrammarDepot.createFromJSON(depot.toJSON(), fm,
                new GrammarDepot.ContentManagerEntry("names", new Fixed(fm, "Anna", "Bob")));
        assertEquals(depot.toJSON().toString(), copy.toJSON().toString());
        assertEquals(Arrays.asList(Languages.ENGLISH_US, Languages.GERMAN), copy.getAvailableLanguages());

        // Switching to German is expected to fill its names dynamic slot with both words from the
        // names manager.
        depot.setLanguage(Languages.GERMAN);
        assertEquals(Languages.GERMAN, depot.getLanguage());
        DynamicSlot slot = depot.getVoconGrammar().getDynamicSlotByName("names");
        assertEquals(Arrays.asList("Anna", "Bob"), words(slot.getWords(true)));
        // the changes were accepted: nothing more to take
        assertEquals(Collections.emptyList(), words(slot.getWords(false)));
        assertTrue(depot.getElvisGrammar().getWordSlotByName("names").hasWordList());
        // the other language's lists are its own
        depot.setLanguage(Languages.ENGLISH_US);
        // getWords(false) on the English slot still returns both words, even though they were
        // accepted on the German slot.
        assertEquals(Arrays.asList("Anna", "Bob"),
                words(depot.getVoconGrammar().getDynamicSlotByName("names").getWords(false)));
    }

    @Test
    public void wordListsAreUploadedThroughTheCloudAndCleared() throws Exception {
        GrammarDepot depot = depot();
        CloudServices cloud = cloud("depot");
        // waits for its content managers
        depot.uploadServerWordList("names", cloud, false, uploaded);
        // Uploads finish asynchronously, so await drives the main looper until the listener has
        // fired once more.
        await(() -> heard.size() == 1);
        assertEquals("names 0", heard.get(0));
        // The first upload reports status 0 and leaves a nonzero accepted checksum. Repeating it
        // unchanged reports 1, and an id no manager holds (songs) reports 2.
        assertTrue(depot.getAcceptedWordListChecksum("names") != 0);
        depot.uploadServerWordList("names", cloud, false, uploaded);
        await(() -> heard.size() == 2);
        assertEquals("names 1", heard.get(1));
        depot.uploadServerWordList("songs", cloud, false, uploaded);
        await(() -> heard.size() == 3);
        assertEquals("songs 2", heard.get(2));

        depot.clearServerWordLists(cloud, uploaded);
        await(() -> heard.size() == 4);
        // Clearing reports once, with the id unknown and status 0.
        assertEquals("unknown 0", heard.get(3));
        // the lists start again from nothing
        depot.uploadServerWordList("names", cloud, false, uploaded);
        await(() -> heard.size() == 5);
        assertEquals("names 0", heard.get(4));
        cloud.release();
    }

    @Test
    public void ncsDepotUploadsAllItsListsAndClearsThem() throws Exception {
        // The scenario has null second and third arguments and reuses the dial spec; the NCS depot
        // gets the same two content managers as depot().
        NcsScenario dial = new NcsScenario("dial", null, null, spec(Languages.ENGLISH_US));
        NcsGrammarDepot depot = new NcsGrammarDepot(Collections.singletonList(new NcsGrammarDepot.GrammarEntry(
                Languages.ENGLISH_US, Collections.singletonList(dial), elvis(),
                new com.ixnotec.dragon.toolkit.vocon.Grammar())),
                Arrays.asList(new NcsGrammarDepot.ContentManagerEntry("names", new Fixed(fm, "Anna", "Bob")),
                        new NcsGrammarDepot.ContentManagerEntry("contacts", new Fixed(fm, "Carl"))), fm);
        CloudServices cloud = cloud("ncs-depot");
        // Appends sent when the byte count is positive, so the checks can tell an upload that
        // carried data from one that had nothing to send.
        NcsGrammarDepot.GrammarUploadListener listener = (id, status, bytes) -> heard.add(id + " " + status
                + (bytes > 0 ? " sent" : ""));
        // uploadServerWordLists takes no list id, and its single callback reports the id unknown.
        depot.uploadServerWordLists(cloud, listener);
        await(() -> heard.size() == 1);
        assertEquals("unknown 0 sent", heard.get(0));
        depot.uploadServerWordLists(cloud, listener);
        await(() -> heard.size() == 2);
        // nothing more to send
        assertEquals("unknown 0", heard.get(1));
        depot.clearServerWordLists(cloud, listener);
        await(() -> heard.size() == 3);
        assertEquals("unknown 0", heard.get(2));
        // the server's lists are gone, and the local ones with them: all is sent again
        depot.uploadServerWordLists(cloud, listener);
        await(() -> heard.size() == 4);
        assertEquals("unknown 0 sent", heard.get(3));
        cloud.release();
    }

    @Test
    public void scenarioGivesTheCloudRecogSpecWithItsWordLists() throws Exception {
        GrammarDepot depot = depot();
        // The scenario is looked up by name; dial comes from entry().
        Scenario dial = depot.getScenario("dial");
        assertNotNull(dial);
        assertEquals("contacts", dial.getRequiredContactListId());
        assertEquals(Collections.singleton("names"), dial.getRequiredWordListIds());
        // Built from the NcsAsrSpec in spec(): the command and the dictation language setting are
        // checked, and with the word lists attached it has one delayed parameter.
        RecogSpec spec = dial.getCloudRecogSpec();
        assertEquals("NCS_ASR_CMD", spec.getCommand());
        assertEquals("eng-USA", ((com.ixnotec.dragon.toolkit.core.data.Data.String) spec.getSettings().get("dictation_language")).value);
        List<DataParam> params = spec.getDelayedParams();
        assertEquals(1, params.size());

        // The JSON copy keeps the required word list ids.
        NcsScenario copy = NcsScenario.createFromJSON(dial.toJSON());
        assertEquals(dial.getRequiredWordListIds(), copy.getRequiredWordListIds());
        // without the word lists attached the spec can't make its parameters
        assertEquals(null, copy.getCloudRecogSpec().getDelayedParams());
    }

    @Test
    public void aManagerOfOneLanguageOnlyIsTakenAndWithoutManagersListBoundGrammarsAreMissing() throws Exception {
        JSONObject json = depot().toJSON();
        JSONArray grammars = json.getJSONArray("grammars");
        // Rewrites the quoted names references in the second (German) grammar to songs, leaving
        // the English grammar on names.
        grammars.put(1, new JSONObject(grammars.getJSONObject(1).toString().replace("\"names\"", "\"songs\"")));
        // Each language now needs a different manager, and both are supplied, so both languages
        // are still expected to be available.
        GrammarDepot copy = GrammarDepot.createFromJSON(json, fm,
                new GrammarDepot.ContentManagerEntry("names", new Fixed(fm, "Anna")),
                new GrammarDepot.ContentManagerEntry("songs", new Fixed(fm, "Blue")));
        assertEquals(Arrays.asList(Languages.ENGLISH_US, Languages.GERMAN), copy.getAvailableLanguages());

        // Built from grammar entries alone, without content managers or a file manager; its
        // grammars need word lists, so no scenario and no Elvis grammar can be had.
        GrammarDepot light = new GrammarDepot(Collections.singletonList(entry(Languages.ENGLISH_US)));
        assertNull(light.getScenario("dial"));
        assertNull(light.getElvisGrammar());
        NcsGrammarDepot ncs = new NcsGrammarDepot(Collections.singletonList(new NcsGrammarDepot.GrammarEntry(
                Languages.ENGLISH_US, Collections.singletonList(new NcsScenario("dial", null, null,
                spec(Languages.ENGLISH_US))), elvis(), new com.ixnotec.dragon.toolkit.vocon.Grammar())));
        assertNull(ncs.getScenario("dial"));
        assertNull(ncs.getElvisGrammar());
        // Without content managers, resetServerWordLists is expected to return the one id it was
        // given.
        assertEquals(Collections.singletonList("names"), ncs.resetServerWordLists(Collections.singletonList("names")));
    }
}
