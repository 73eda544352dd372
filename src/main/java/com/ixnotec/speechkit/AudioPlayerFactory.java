/*
 * Provides one shared factory whose players queue Audio items and play them through a speaker sink
 * one at a time. Each queue step runs as a task posted to the main looper: play, enqueue and the
 * sink's stop callback all lead to playNext there. _current marks the item in progress, and
 * finished clears it and posts the next step. Nothing plays until play has been called.
 */
package com.ixnotec.speechkit;

import android.os.Handler;
import android.os.Looper;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.audio.sources.RecorderSource;
import com.ixnotec.dragon.toolkit.oem.api.Logger;

import java.io.FileNotFoundException;
import java.util.LinkedList;

/**
 * Builds audio players.
 */
public final class AudioPlayerFactory {
    private static final AudioPlayerFactory INSTANCE = new AudioPlayerFactory();

    private AudioPlayerFactory() {
    }

    public static AudioPlayerFactory instance() {
        return INSTANCE;
    }

    public AudioPlayer buildAudioPlayer() {
        return new SpeakerAudioPlayer();
    }

    /**
     * Plays each audio through a speaker sink, on the main thread; the listener hears of each one as it begins and
     * when it has played out (at once, after its begin, for audio that can't be read).
     */
    private static final class SpeakerAudioPlayer implements AudioPlayer, PlayerSink.Listener {
        private final Handler _handler = new Handler(Looper.getMainLooper());
        private final LinkedList<Audio> _queue = new LinkedList<Audio>();
        private Listener _listener;
        private boolean _playing;
        private Audio _current;
        /**
         * One shared Runnable is posted for every trigger; extra posts do no harm, because
         * playNext returns at once when nothing can start.
         */
        private final Runnable _next = new Runnable() {
            @Override
            public void run() {
                playNext();
            }
        };

        @Override
        public void setListener(Listener listener) {
            _listener = listener;
        }

        @Override
        public void play() {
            _playing = true;
            _handler.post(_next);
        }

        @Override
        public void enqueue(Audio audio) {
            _queue.add(audio);
            _handler.post(_next);
        }

        private void playNext() {
            // Starts an item only when play was requested, nothing is in progress and the queue
            // holds one. For example, two enqueues while an item plays post steps that return at
            // once, and each finished posts the step that starts the next.
            if (!_playing || _current != null || _queue.isEmpty()) {
                return;
            }
            _current = _queue.poll();
            if (_listener != null) {
                _listener.onBeginPlaying(this, _current);
            }
            RecorderSource<AudioChunk> source;
            try {
                source = _current.getBurstFileRecorderSource();
            } catch (FileNotFoundException e) {
                Logger.error(this, "Can't play " + _current + ": " + e.getMessage());
                // finished also posts the next step, so one missing file does not stall the queue.
                finished();
                return;
            }
            PlayerSink sink = new SpeakerPlayerSink(source.getAudioType());
            // The source starts before the sink connects and plays; this player is the sink's
            // listener, so the sink's stop ends the item.
            source.startRecording();
            sink.connectAudioSource(source);
            sink.startPlaying(this);
        }

        @Override
        public void onStarted(PlayerSink sink) {
        }

        @Override
        public void onStopped(PlayerSink sink) {
            finished();
        }

        private void finished() {
            Audio done = _current;
            _current = null;
            if (_listener != null) {
                _listener.onFinishedPlaying(this, done);
            }
            _handler.post(_next);
        }
    }
}
