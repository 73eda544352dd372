package com.ixnotec.speechkit;

/**
 * The kind of speech a plain recognition expects; its name is sent as the request's dictation type.
 */
public enum RecognitionType {
    Dictation,
    Search
}
