package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;
import com.ixnotec.dragon.toolkit.cloudservices.recognizer.CloudRecognitionResult;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.core.data.DataSpec;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition.Phrase;
import com.ixnotec.dragon.toolkit.recognition.InterpretedRecognition.Word;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecognitionInterpreter for parsing cloud recognition results
 * given in dictionary format.
 */
public class CloudInterpreter implements
        RecognitionInterpreter<CloudRecognitionResult> {
    public static final String KEY_CHOICES = "choices";
    public static final String KEY_TRANSCRIPTION = "trans";
    public static final String KEY_SCORE = "score";
    public static final String KEY_PIECES = "pieces";

    final private DataSpec _resultSpec;

    public CloudInterpreter(DataSpec resultSpec) {
        _resultSpec = resultSpec;
    }

    /**
     * Function to Process the underlying cloud recognition result and
     * return an Interpreted Recognition result. This may be overridden
     * by subclasses if needed.
     *
     * @param cloudRecogResult The Cloud Recognition Result that has to
     *                         be processed.
     *
     * @return InterpretedRecognition
     *
     * @throws InterpretException
     */
    public InterpretedRecognition getInterpretedResult(CloudRecognitionResult cloudRecogResult) throws InterpretException {
        InterpretedRecognition ir = new InterpretedRecognition();

        // The choices are represented as a Sequence of Dictionaries of
        // <trans, score>. Other formats can be processed by setting a DataSpec.
        Data.Dictionary cloudresult = cloudRecogResult.getDictionary();

        if (cloudresult == null)
            throw new InterpretException("No result dictionary found");

        // if a result spec has been set, attempt to process the unknown
        // data according to the spec
        if (_resultSpec != null) {
            Data processed = _resultSpec.process(cloudresult);
            cloudresult = processed != null
                    && processed.getType() == Data.TYPE_DICTIONARY ? (Data.Dictionary) processed
                    : null;
        }

        if (cloudresult == null)
            throw new InterpretException(
                    "Unable to process result dictionary according to data spec");

        Data.Sequence choices = cloudresult.getSequence(KEY_CHOICES);
        if (choices == null)
            throw new InterpretException("No choices found");

        for (int i = 0; i < choices.size(); i++) {
            Data.Dictionary choice = choices.getDictionary(i);
            if (choice != null) // Skip entries that are not dictionaries
            {
                Data.String transcription = choice.getString(KEY_TRANSCRIPTION);
                Data.Integer score = choice.getInt(KEY_SCORE);
                if (transcription == null)
                    throw new InterpretException("No transcription found");

                List<Phrase> phrases = new ArrayList<InterpretedRecognition.Phrase>();
                List<Word> words = new ArrayList<InterpretedRecognition.Word>();

                Data.Sequence pieces = choice.getSequence(KEY_PIECES);

                if (pieces == null) {
                    words.add(new Word(transcription.value, null, null, 0, 0));
                    phrases.add(new Phrase(null, transcription.value, words, null, true));
                } else {

                    for (int j = 0; j < pieces.size(); j++) {
                        Data.Dictionary wordDict = pieces.getDictionary(j);
                        if (wordDict == null) // Skip entries that are not dictionaries
                            continue;
                        Data.String wordtransStr = wordDict.getString(KEY_TRANSCRIPTION);
                        if (wordtransStr == null)
                            throw new InterpretException("No transcription found");
                        words.add(new Word(wordtransStr.value, null, null, 0, 0));
                    }
                    phrases.add(new Phrase(null, transcription.value, words, null, true));
                }
                ir.addChoice(transcription.value, "CLOUD_RECOGNITION", score == null ? 0: score.value, phrases, null);
            }
        }

        return ir;
    }


    public List<String> getUpdateRequiredList(CloudRecognitionResult cloudRecogResult) {
        return new ArrayList<String>(0);
    }

    public boolean processForCloud(CloudRecognitionResult result, List<DataParam> cloudParamList) {
        return true;
    }

}
