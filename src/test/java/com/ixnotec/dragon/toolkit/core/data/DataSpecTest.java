/*
 * Checks that a DataSpec filters a nested Data.Dictionary. Entries the spec names are kept, and
 * renamed where it gives an alias. Entries it marks for discarding or never names are dropped, and
 * so are values of the wrong type. result() builds the input and spec() the matching spec, and
 * each test takes fresh copies of both. The second test also checks that a spec, and a dictionary
 * holding further value kinds, survive a JSON round trip.
 */
package com.ixnotec.dragon.toolkit.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataSpecTest {

    /**
     * Two choices with scores 90 and 89, each carrying a debug entry, plus a top-level session key
     * the spec never names, so there is something to keep, rename and drop at both levels.
     */
    private static Data.Dictionary result() {
        Data.Sequence choices = new Data.Sequence();
        for (int i = 0; i < 2; i++) {
            Data.Dictionary choice = new Data.Dictionary();
            choice.put("trans", "text " + i);
            choice.put("score", 90 - i);
            choice.put("debug", "internal");
            choices.add(choice);
        }
        Data.Dictionary result = new Data.Dictionary();
        result.put("choices", choices);
        result.put("session", "abc");
        return result;
    }

    private static DataSpec spec() {
        DataSpec spec = new DataSpec(Data.TYPE_DICTIONARY, null, true);
        // choices is kept but renamed nbest; the returned child spec describes the sequence, whose
        // element spec is set next with no alias, so the inner dictionaries keep their keys.
        DataSpec choices = spec.addDictContent("choices", Data.TYPE_SEQUENCE, "nbest");
        DataSpec choice = choices.setSequenceContent(Data.TYPE_DICTIONARY, null);
        choice.addDictContent("trans", Data.TYPE_UTF8, "text");
        choice.addDictContent("score", Data.TYPE_INTEGER, null);
        // debug is named only in order to be dropped, unlike session, which is dropped because the
        // spec does not name it at all.
        choice.addDictContentToDiscard("debug", Data.TYPE_UTF8);
        return spec;
    }

    @Test
    public void keepsRenamesAndDropsEntriesAsTheSpecSays() {
        Data.Dictionary out = (Data.Dictionary) spec().process(result());

        assertNull(out.get("session"));
        assertNull(out.get("choices"));
        Data.Dictionary first = out.getSequence("nbest").getDictionary(0);
        assertEquals("text 0", first.getString("text").value);
        assertEquals(90, first.getInt("score").value);
        assertNull(first.get("debug"));
        assertEquals(2, out.getSequence("nbest").size());
        // a type that differs from the spec's drops the value
        Data.Dictionary wrongType = new Data.Dictionary();
        wrongType.put("choices", "not a sequence");
        // A string where a sequence is expected drops the whole choices entry, and the result is
        // then an empty dictionary, not null.
        assertEquals(new Data.Dictionary(), spec().process(wrongType));
    }

    @Test
    public void jsonRoundTripFiltersTheSame() throws Exception {
        DataSpec original = spec();
        // The copy is compared by its filtered output, not by comparing the two spec objects.
        DataSpec copy = DataSpec.createFromJSON(original.toJSON());
        // a spec without alias keeps the original names after the round trip
        assertEquals(original.process(result()), copy.process(result()));

        Data.Dictionary data = result();
        // Bytes, Double, Boolean and Null go beyond the strings, integers and sequences the spec
        // test uses, so the dictionary's own JSON round trip covers them too.
        data.put("raw", new Data.Bytes(new byte[] {1, 2, 3}));
        data.put("ratio", new Data.Double(0.5));
        data.put("flag", new Data.Boolean(true));
        data.put("nothing", new Data.Null());
        assertEquals(data, Data.Dictionary.createFromJSON(data.toJSON()));
    }
}
