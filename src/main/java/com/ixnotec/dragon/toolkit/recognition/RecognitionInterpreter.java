package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.cloudservices.DataParam;

import java.util.List;

/**
 * Turns a recognizer's result into an {@link InterpretedRecognition}, and decides what the result needs next.
 */
public interface RecognitionInterpreter<T> {
    InterpretedRecognition getInterpretedResult(T result) throws InterpretException;

    /** Whether the recognition is to be done in the cloud; may add parameters for that request. */
    boolean processForCloud(T result, List<DataParam> cloudParams);

    /** The ids of the word lists the result shows to need an update. */
    List<String> getUpdateRequiredList(T result);
}
