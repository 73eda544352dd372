/*
 * Queues text-to-speech requests and plays them one at a time. Each request becomes its own cloud
 * TTS transaction, whose audio goes through a Speex decoder when needed and then to the speaker. A
 * non-null _vocalizer means a request is in flight: speakString starts work only when idle, and
 * the player's onStopped hands on to the next request. Each callback keeps its own vocalizer and
 * ignores events once _vocalizer has moved on. A transaction error fails the current request and
 * every queued one.
 */
package com.ixnotec.dragon.toolkit.speechkit;

import com.ixnotec.dragon.toolkit.audio.AudioChunk;
import com.ixnotec.dragon.toolkit.audio.AudioSource;
import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.audio.pipes.SpeexDecoderPipe;
import com.ixnotec.dragon.toolkit.audio.sinks.PlayerSink;
import com.ixnotec.dragon.toolkit.audio.sinks.SpeakerPlayerSink;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.CloudVocalizer;
import com.ixnotec.dragon.toolkit.cloudservices.vocalizer.TtsSpec;
import com.ixnotec.dragon.toolkit.core.data.Data;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SKCloudVocalizer
{
    /**
     * Language and Voice wrap the string that chooses which speakString overload, and so which TTS
     * option, is used.
     */
    public static final class Language
    {
        private final String _language;

        public Language(String language)
        {
            this._language = language;
        }
    }

    public static final class Voice
    {
        private final String _voice;

        public Voice(String voice)
        {
            this._voice = voice;
        }
    }

    public interface Listener
    {
        public void onSpeakingBegin(SKCloudVocalizer sender, Object context);

        public void onSpeakingDone(SKCloudVocalizer sender, boolean morePending, TransactionError error, Object context);
    }

    /**
     * Pairs a spec with the caller's context object, which is handed back unchanged in the
     * listener callbacks.
     */
    private static final class TtsRequest
    {
        final TtsSpec spec;
        final Object context;

        public TtsRequest(TtsSpec spec, Object context)
        {
            this.spec = spec;
            this.context = context;
        }

    }

    private final CloudServices _cloud;
    private final CloudConfig _config;

    private final Listener _listener;
    /**
     * FIFO of requests not yet started; startNext removes the head as it begins it.
     */
    private final LinkedList<TtsRequest> _ttsQueue;

    /**
     * Non-null from startNext until the request ends by stop or error; its identity marks which
     * callbacks are current.
     */
    private CloudVocalizer _vocalizer;
    private PlayerSink _player;
    private SpeexDecoderPipe _speexDecoder;

    /* package */SKCloudVocalizer(CloudServices cloud, CloudConfig config, Listener listener)
    {
        this._cloud = cloud;
        this._config = config;
        this._listener = listener;
        this._ttsQueue = new LinkedList<TtsRequest>();
    }

    public void speakString(String text, boolean isSsml, Language language, Object context)
    {
        Checker.checkStringArgForNullOrEmpty("language", language._language);
        speakString(text, isSsml, language._language, null, context);
    }

    public void speakString(String text, boolean isSsml, Voice voice, Object context)
    {
        Checker.checkStringArgForNullOrEmpty("voice", voice._voice);
        speakString(text, isSsml, null, voice._voice, context);
    }

    /**
     * Voice takes precedence over language: exactly one of tts_voice or tts_language is sent. The
     * spec always asks for SPEEX_WB, so the check in the public overload rejects it unless
     * _config.playerCodec is SPEEX_WB.
     */
    private void speakString(String text, boolean isSsml, String language, String voice, Object context)
    {
        Checker.checkStringArgForNullOrEmpty("text", text);

        Data.Dictionary inputInfo = new Data.Dictionary();
        inputInfo.put("tts_input", text);
        inputInfo.put("tts_type", isSsml ? "ssml" : "text");

        Data.Dictionary options = new Data.Dictionary();
        if (voice != null)
            options.put("tts_voice", voice);
        else
            options.put("tts_language", language);

        TtsSpec ttsSpec = new TtsSpec("NVC_TTS_CMD", options, "TEXT_TO_READ", inputInfo,
                AudioType.SPEEX_WB);
        speakString(ttsSpec, context);
    }

    public void speakString(TtsSpec ttsSpec, Object context)
    {
        Checker.checkArgForNull("ttsSpec", ttsSpec);
        // Every queued spec must produce the codec the configuration was set up for.
        Checker.checkArgForCondition("ttsSpec", "have the same audio output type of the SpeechKit object", ttsSpec
                .getAudioType().equals(_config.playerCodec));
        _ttsQueue.add(new TtsRequest(ttsSpec, context));

        // While a request is active, the new one only waits in the queue.
        if (_vocalizer == null)
            startNext();
    }

    /**
     * Stops the active transaction and its playback; requests still in _ttsQueue are left in
     * place.
     */
    public void cancel()
    {
        cleanup();
    }

    /**
     * Disconnecting before stopping or releasing keeps each stage from reading from a source being
     * torn down. Fields are nulled so a repeat call only cancels the vocalizer again.
     */
    private void cleanup()
    {
        if (_vocalizer != null)
            _vocalizer.cancel();

        if (_player != null)
        {
            _player.disconnectAudioSource();
            _player.stopPlaying();
            _player = null;
        }

        if (_speexDecoder != null)
        {
            _speexDecoder.disconnectAudioSource();
            _speexDecoder.release();
            _speexDecoder = null;
        }
    }

    private void startNext()
    {
        if (!_ttsQueue.isEmpty())
        {
            // A new CloudVocalizer is made per request and captured in a final local, so each
            // callback can check whether it still belongs to the current request.
            final CloudVocalizer vocalizer = _vocalizer = new CloudVocalizer(_cloud);
            final TtsRequest next = _ttsQueue.remove();
            AudioSource<AudioChunk> ttsSource = _vocalizer.generateTts(next.spec, new CloudVocalizer.Listener()
            {

                @Override
                public void onProcessingStarted()
                {
                }

                @Override
                public void onError(TransactionError error)
                {
                    if (_vocalizer != vocalizer)
                    {
                        return;
                    }

                    _vocalizer = null;
                    // The queue is copied and cleared before cleanup, so a speakString call from
                    // the listener starts fresh instead of reviving failed requests.
                    int queue_size = _ttsQueue.size();
                    List<TtsRequest> queue = new ArrayList<TtsRequest>(_ttsQueue);
                    _ttsQueue.clear();
                    cleanup();

                    if (_listener != null)
                    {
                        // morePending counts down through the copy. Example: with two requests
                        // queued, the current one reports true, the first pending one true (2→1),
                        // and the last false (1→0).
                        _listener.onSpeakingDone(SKCloudVocalizer.this, queue_size > 0, error, next.context);

                        for (TtsRequest pending : queue)
                        {
                            _listener.onSpeakingDone(SKCloudVocalizer.this, --queue_size > 0, error, pending.context);
                        }
                    }
                }

                @Override
                public void onSuccess()
                {
                }
            });

            // Speex audio gets a decoder between the TTS source and the speaker, and the player is
            // built for the decoder's output type.
            if (next.spec.getAudioType().encoding == AudioType.Encoding.SPEEX)
            {
                // Insert the decoder pipe
                _speexDecoder = new SpeexDecoderPipe();
                _speexDecoder.connectAudioSource(ttsSource);
                _player = new SpeakerPlayerSink(_speexDecoder.getAudioType());
                _player.connectAudioSource(_speexDecoder);
            }
            else
            {
                _player = new SpeakerPlayerSink(ttsSource.getAudioType());
                _player.connectAudioSource(ttsSource);
            }

            _player.startPlaying(new PlayerSink.Listener()
            {

                @Override
                public void onStarted(PlayerSink sink)
                {
                    if (vocalizer != _vocalizer)
                    {
                        return;
                    }

                    if (_listener != null)
                        _listener.onSpeakingBegin(SKCloudVocalizer.this, next.context);
                }

                @Override
                public void onStopped(PlayerSink sink)
                {
                    if (vocalizer != _vocalizer)
                    {
                        return;
                    }

                    // _vocalizer is cleared first so startNext creates a new one; morePending is
                    // read before startNext takes the next request off the queue.
                    _vocalizer = null;
                    cleanup();

                    if (_listener != null)
                        _listener.onSpeakingDone(SKCloudVocalizer.this, !_ttsQueue.isEmpty(), null, next.context);
                    startNext();

                }
            });
        }
    }
}
