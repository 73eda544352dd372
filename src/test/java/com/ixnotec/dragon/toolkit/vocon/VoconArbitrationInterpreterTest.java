/*
 * Checks how the Vocon arbitration interpreter treats four Vocon results and one result from
 * another engine. An in-grammar speech result with a real hypothesis stays local. An
 * out-of-grammar result, an empty hypothesis list or a "<...>" hypothesis goes to the cloud. A
 * result that is not a VoconResult is refused. Two helpers build the NBest JSON, so each case
 * differs from the first in one field.
 */
package com.ixnotec.dragon.toolkit.vocon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult;
import com.ixnotec.dragon.toolkit.recognition.VoconArbitrationInterpreter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VoconArbitrationInterpreterTest {

    /**
     * The two flags go in as the strings "yes" or "no". Hypotheses come as ready JSON objects
     * joined by the caller, and an empty string gives an empty array. The wakeup timestamp is
     * marked unavailable.
     */
    private static VoconResult result(String inGrammar, String isSpeech, String hypotheses) {
        return new VoconResult("{\"_resultType\":\"NBest\",\"_isSpeech\":\"" + isSpeech + "\",\"_isInGrammar\":\""
                + inGrammar + "\",\"_hypotheses\":[" + hypotheses + "]}", VoconResult.REF_WAKEUP_TIMESTAMP_UNAVAILABLE);
    }

    private static String hypothesis(String orthography) {
        return "{\"_conf\":6000,\"_items\":[{\"_type\":\"terminal\",\"_orthography\":\"" + orthography
                + "\",\"_conf\":5000}]}";
    }

    @Test
    public void keepsInGrammarSpeechLocalAndSendsTheRestToTheCloud() throws Exception {
        VoconArbitrationInterpreter interpreter = new VoconArbitrationInterpreter();
        ArrayList<DataParam> params = new ArrayList<DataParam>();
        // processForCloud returns false when the result stays local and true when it goes to the
        // cloud. All four calls share one params list.
        assertFalse(interpreter.processForCloud(result("yes", "yes", hypothesis("call home")), params));
        assertTrue(interpreter.processForCloud(result("no", "yes", hypothesis("call home")), params));
        assertTrue(interpreter.processForCloud(result("yes", "yes", ""), params));
        assertTrue(interpreter.processForCloud(result("yes", "yes", hypothesis("<...>")), params));
        assertNull(interpreter.getInterpretedResult(result("yes", "yes", "")));
        try {
            // An anonymous subclass of LocalRecognitionResult is not a VoconResult, so the call
            // must throw IllegalArgumentException; reaching the next line fails the test.
            interpreter.processForCloud(new LocalRecognitionResult("{}") {
            }, params);
            throw new AssertionError("a result of another engine was taken");
        } catch (IllegalArgumentException expected) {
            // only Vocon results are arbitrated
        }
    }
}
