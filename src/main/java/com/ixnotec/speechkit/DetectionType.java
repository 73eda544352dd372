package com.ixnotec.speechkit;

/**
 * How a recognition finds the end of the speech: None records until stopRecording, Short ends after a short pause,
 * Long after a longer one.
 */
public enum DetectionType {
    None,
    Short,
    Long
}
