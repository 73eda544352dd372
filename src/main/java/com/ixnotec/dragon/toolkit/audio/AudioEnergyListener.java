package com.ixnotec.dragon.toolkit.audio;

public interface AudioEnergyListener {
    /**
     * @param level the chunk's peak level in dB (0 for silence, about 90 at full scale)
     * @param speech whether the chunk stands out from the background as speech
     */
    void onEnergyLevelAvailable(float level, boolean speech);
}
