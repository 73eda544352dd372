package com.ixnotec.speechkit;

/**
 * Plays queued audio one after another on the speaker.
 */
public interface AudioPlayer {

    interface Listener {
        void onBeginPlaying(AudioPlayer player, Audio audio);

        void onFinishedPlaying(AudioPlayer player, Audio audio);
    }

    void setListener(Listener listener);

    /** Starts playing the queue, now and as audio is enqueued. */
    void play();

    void enqueue(Audio audio);
}
