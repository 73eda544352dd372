package com.ixnotec.dragon.toolkit.vocon;

/**
 * The audio signal during a recognition: its signal-to-noise ratio and its energy, in dB.
 */
public class VoconAudioInfo {
    public float snrDb;
    public float energyDb;

    @Override
    public String toString() {
        return "snr " + snrDb + " dB, energy " + energyDb + " dB";
    }
}
