package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;
import com.ixnotec.dragon.toolkit.vocon.VoconResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Vocon interpreter implementation for arbitration grammars.  Note that we return null from
 * getInterpretedResult(). Instead processForCloud() logs the vocon decision and reports
 * whether the result should be processed in the cloud.
 */
public class VoconArbitrationInterpreter implements RecognitionInterpreter<com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult>
{
    /**
     * This flag only changes the logged label of an out-of-grammar result. It is cleared on each
     * getInterpretedResult() call and is protected so subclasses can set it.
     */
    protected boolean _isDecoyGrammar;


    public VoconArbitrationInterpreter()
    {
    }

    @Override
    public InterpretedRecognition getInterpretedResult(com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult recognitionResult) throws InterpretException
    {
        // This interpreter only checks the result type and clears the decoy flag; callers get no
        // interpreted result from it.
        Checker.checkArgForCondition("voconResult", "instanceof VoconResult", recognitionResult instanceof VoconResult);
        _isDecoyGrammar = false;
        return null;
    }

    @Override
    public boolean processForCloud(com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult recognitionResult, List<DataParam> params)
    {
        Checker.checkArgForCondition("voconResult", "instanceof VoconResult", recognitionResult instanceof VoconResult);
        VoconResult voconResult = (VoconResult)recognitionResult;
        boolean useCloud = false;
        String logValue;

        // The order of the checks decides the label. Out-of-grammar is tested first and wins over
        // every other case. A speech result with no choices is reported as noise before
        // hasGenericSpeech(0) is consulted.
        if (voconResult.isOutOfGrammar()) {
            logValue = _isDecoyGrammar ? "decoy-grammar" : "out-of-grammar";
            useCloud = true;
        } else if (voconResult.isSpeech() && voconResult.getChoiceCount() == 0) {
            logValue = "noise";
            useCloud = true;
        } else if (voconResult.hasGenericSpeech(0)) {
            logValue = "open-speech";
            useCloud = true;
        } else {
            // Only this branch keeps the recognition local; every other outcome returns true to
            // send it to the cloud.
            logValue = "local";
        }
        Logger.debug(this, "\"vocon_decision\" = \"" + logValue + "\"");

        return useCloud;
    }

    // no updates are required
    @Override
    public List<String> getUpdateRequiredList(com.ixnotec.dragon.toolkit.recognition.LocalRecognitionResult recognitionResult)
    {
        return new ArrayList<String>(0);
    }

    public enum Decision {
        LOCAL,          // recognition served locally from vocon
        OPEN_SPEECH,    // contains generic speech
        OUT_OF_GRAMMAR, // OOG
        DECOY_GRAMMAR,  // Decoy grammar was selected.
        NOISE,          // speech, but no choices
    }
}
