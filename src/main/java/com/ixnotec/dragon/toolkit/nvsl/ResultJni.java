package com.ixnotec.dragon.toolkit.nvsl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A result as the native engine builds it: speakers, each followed by its entries (voiceprint file names with
 * their scores) and intervals (in seconds), and languages.
 */
class ResultJni {
    private final boolean _isFinal;
    private final List<NVSLResult.Speaker> _speakers = new ArrayList<NVSLResult.Speaker>();
    private final List<NVSLResult.Language> _languages = new ArrayList<NVSLResult.Language>();

    ResultJni(boolean isFinal) {
        _isFinal = isFinal;
    }

    void addSpeaker(char genderChar, int genderConfidence) {
        NVSLResult.Speaker speaker = new NVSLResult.Speaker();
        speaker.setGenderResult(genderChar, genderConfidence);
        _speakers.add(speaker);
    }

    void addIdentEntry(String vpFileName, int rawScore, int mappedScore) {
        _speakers.get(_speakers.size() - 1).addIdentEntry(new NVSLResult.IdentEntry(vpFileName, rawScore, mappedScore));
    }

    void addInterval(float start, float end) {
        _speakers.get(_speakers.size() - 1).addInterval(new NVSLResult.Interval(start, end));
    }

    void addLanguage(String langCode, String langDescr, int score) {
        _languages.add(new NVSLResult.Language(langCode, langDescr, score));
    }

    /**
     * @return the result, its voice ids being the voiceprint names without folder and configuration set suffix
     *         (speakerId_voiceTag), or null when the engine found neither a speaker nor a language (no speech)
     */
    NVSLResult createNVSLResult(String confSetName) {
        if (_speakers.isEmpty() && _languages.isEmpty()) {
            return null;
        }
        String suffix = "_" + confSetName + ".svm";
        NVSLResult result = new NVSLResult(_isFinal);
        for (NVSLResult.Speaker speaker : _speakers) {
            for (NVSLResult.IdentEntry entry : speaker.getOrgIdentEntries()) {
                String id = entry.voiceId.substring(entry.voiceId.lastIndexOf(File.separatorChar) + 1);
                if (id.endsWith(suffix)) {
                    id = id.substring(0, id.length() - suffix.length());
                }
                entry.voiceId = id;
            }
            result.addSpeaker(speaker);
        }
        for (NVSLResult.Language language : _languages) {
            result.addLanguage(language);
        }
        return result;
    }
}
