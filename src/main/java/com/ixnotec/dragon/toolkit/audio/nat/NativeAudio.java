package com.ixnotec.dragon.toolkit.audio.nat;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;

/**
 * The native audio device: a recorder and a player of 16-bit PCM.
 */
public interface NativeAudio {

    interface Recorder {
        boolean start();

        boolean stop();

        /** @return the next recorded chunk, or null if none is ready */
        AudioChunk read();

        void release();

        int getBufferSizeMs();
    }

    interface Player {
        boolean start();

        boolean stop();

        /** @return the number of samples taken, 0 when full, negative on error */
        int write(short[] buffer);

        /** @return the next chunk known to have been played, with its time, or null */
        AudioChunk getPlayedAudio();

        /** Whether the player has played everything it was given. */
        boolean isStalled();

        void release();
    }

    boolean initialize();

    void release();

    /** @return the recorder, or null if the audio is not initialized */
    Recorder createRecorder(int sampleRate);

    /** @return the player, or null if the audio is not initialized or the player can't be made */
    Player createPlayer(int sampleRate);
}
