/*
 * Holds one word's values in package-visible fields, which the getters return unchanged; toString
 * gives the text.
 */
package com.ixnotec.speechkit;

class RecognizedWordImpl implements RecognizedWord {
    String text;
    long start;
    long end;
    boolean noSpaceBefore;
    boolean noSpaceAfter;
    /**
     * Each word's confidence is a float, unlike the phrase's int confidence.
     */
    float confidence;

    @Override
    public String getText() {
        return text;
    }

    @Override
    public long getStartTime() {
        return start;
    }

    @Override
    public long getEndTime() {
        return end;
    }

    @Override
    public boolean hasNoSpaceBefore() {
        return noSpaceBefore;
    }

    @Override
    public boolean hasNoSpaceAfter() {
        return noSpaceAfter;
    }

    @Override
    public float getConfidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return text;
    }
}
