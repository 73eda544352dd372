package com.ixnotec.dragon.toolkit.vocon;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How well suited each checked wake-up phrase is: its quality, 0 (unusable) to 100, in the order checked.
 */
public class WakeupCheckResult {
    private final Map<String, Integer> _qualities = new LinkedHashMap<String, Integer>();

    void AddPhraseQuality(String phrase, int quality) {
        _qualities.put(phrase, quality);
    }

    public Map<String, Integer> getPhraseQualities() {
        return _qualities;
    }
}
