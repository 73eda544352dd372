/*
 * Base for short cues played around recognition. start stores a one-shot listener and calls
 * onStart; a subclass calls done when it finishes, which reports once; cancel drops the listener
 * before onCancel, so a canceled prompt never reports. Composite chains other prompts through the
 * same protocol, SourceAudio and VocalizerAudio finish when their player stops, and Vibrate
 * finishes on a timer. start asserts that no listener is pending, so a prompt may be started again
 * only after it finished or was canceled.
 */
package com.ixnotec.dragon.toolkit.speechkit;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Vibrator;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.vocalizer.Vocalizer;

import java.util.LinkedList;

import junit.framework.Assert;

public abstract class SKPrompt
{
    interface Listener
    {
        public void onFinished(SKPrompt prompt);
    }

    private Listener _listener;

    /* package */SKPrompt()
    {
    }

    protected abstract void onStart();

    protected abstract void onCancel();

    protected final void done()
    {
        // _listener is cleared before onFinished runs, so this prompt may be started again from
        // inside onFinished.
        if (_listener != null)
        {
            Listener listener = _listener;
            _listener = null;
            listener.onFinished(this);
        }
    }

    /**
     * The assertion fails if the prompt is started while a previous run still holds a listener.
     */
    final void start(Listener listener)
    {
        Assert.assertNull(_listener);
        this._listener = listener;
        onStart();
    }

    /**
     * The listener is cleared before onCancel, so a done() caused by tearing down playback reports
     * nothing.
     */
    final void cancel()
    {
        _listener = null;
        onCancel();
    }

    /**
     * Plays its children in the order they were added, each after the previous one reports
     * onFinished.
     */
    public static class Composite extends SKPrompt
    {
        /**
         * Children are removed as they start, so a second start finds the list empty and finishes
         * at once with a warning.
         */
        private final LinkedList<SKPrompt> _prompts;
        private SKPrompt _current;

        public Composite()
        {
            _prompts = new LinkedList<SKPrompt>();
        }

        public void addPrompt(SKPrompt prompt)
        {
            _prompts.add(prompt);
        }

        @Override
        protected void onStart()
        {
            if (_prompts.isEmpty())
            {
                Logger.warn(this, "Composite prompt is empty");
                done();
            }
            else
            {
                startNext();
            }
        }

        @Override
        protected void onCancel()
        {
            // Clearing first means the canceled child cannot lead on to the next one.
            _prompts.clear();
            if (_current != null)
            {
                _current.cancel();
                _current = null;
            }
        }

        /**
         * Needs a non-empty list, since LinkedList.remove throws on an empty one; both callers
         * check this first.
         */
        private void startNext()
        {
            _current = _prompts.remove();
            _current.start(new SKPrompt.Listener()
            {
                @Override
                public void onFinished(SKPrompt prompt)
                {
                    _current = null;
                    if (_prompts.isEmpty())
                    {
                        done();
                    }
                    else
                    {
                        startNext();
                    }
                }
            });
        }
    }

    public static class MediaAudio extends SKPrompt
    {
        public MediaAudio(AssetFileDescriptor fileDescriptor)
        {
        }

        /**
         * Completes at once, so inside a Composite control passes straight to the next prompt.
         */
        @Override
        protected void onStart()
        {
            // TODO: implement;
            Logger.error(this, "Audio prompts not implemented");
            done();
        }

        @Override
        protected void onCancel()
        {
        }
    }

    /**
     * Plays the given source on the speaker and reports done when the player stops.
     */
    public static class SourceAudio extends SKPrompt
    {
        private final AudioSource<AudioChunk> _source;
        private PlayerSink _player;

        public SourceAudio(AudioSource<AudioChunk> source)
        {
            this._source = source;
        }

        @Override
        protected void onStart()
        {
            _player = new SpeakerPlayerSink(_source.getAudioType());
            _player.connectAudioSource(_source);
            _player.startPlaying(new PlayerSink.Listener()
            {
                @Override
                public void onStarted(PlayerSink sink)
                {
                }

                @Override
                public void onStopped(PlayerSink sink)
                {
                    _player = null;
                    done();
                }
            });
        }

        @Override
        protected void onCancel()
        {
            // Only detaches the player; since cancel() already cleared the listener, a later
            // onStopped calls done() without effect.
            if (_player != null)
            {
                _player.disconnectAudioSource();
                _player = null;
            }
        }
    }

    /**
     * Completion comes from a Handler delay equal to the vibration length, not from the vibrator
     * itself.
     */
    public static class Vibrate extends SKPrompt
    {
        private Vibrator _vibrateService;
        private final int _duration;
        private Handler _doneHandler;
        private Runnable _doneRunnable;

        public Vibrate(Context context, int durationMillis)
        {
            // The service lookup may yield null; onStart then logs and finishes at once.
            this._vibrateService = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            this._duration = durationMillis;
        }

        @Override
        protected void onStart()
        {
            if (_vibrateService == null)
            {
                Logger.error(this, "Unable to get vibrator service");
                done();
                return;
            }

            _vibrateService.vibrate(_duration);
            // new Handler() binds to the calling thread's Looper, so onStart must run on a thread
            // that has one.
            _doneHandler = new Handler();
            _doneRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    _doneHandler = null;
                    _doneRunnable = null;
                    done();
                }
            };
            _doneHandler.postDelayed(_doneRunnable, _duration);
        }

        @Override
        protected void onCancel()
        {
            if (_vibrateService != null)
            {
                _vibrateService.cancel();
            }
            if (_doneHandler != null)
            {
                // Removing the pending runnable keeps a canceled vibration from finishing later.
                _doneHandler.removeCallbacks(_doneRunnable);
                _doneHandler = null;
                _doneRunnable = null;
            }
        }
    }

    /**
     * Speaks the text through the Vocalizer passed in and reports done when playback stops.
     */
    static class VocalizerAudio extends SKPrompt
    {

        private final Vocalizer _vocalizer;
        private final String _text;
        private PlayerSink _player;

        VocalizerAudio(Vocalizer vocalizer, String text)
        {
            this._vocalizer = vocalizer;
            this._text = text;
        }

        @Override
        protected void onStart()
        {
            AudioSource audioSource = _vocalizer.generateTts(_text, null, null);
            _player = new SpeakerPlayerSink(audioSource.getAudioType());
            _player.connectAudioSource(audioSource);
            _player.startPlaying(new PlayerSink.Listener()
            {

                @Override
                public void onStarted(PlayerSink sink)
                {
                }

                @Override
                public void onStopped(PlayerSink sink)
                {
                    _player = null;
                    done();
                }
            });
        }

        @Override
        protected void onCancel()
        {
            if (_player != null)
            {
                _player.disconnectAudioSource();
                _player = null;
            }
        }

    }
}
