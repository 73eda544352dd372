/*
 * Wraps the speech SDK for text-to-speech and dictation, reporting back through two small callback
 * interfaces. The constructor creates a recognizer and a dialog recognizer. speak builds a fresh
 * synthesizer per call and signals finishCallback when playback ends, while listen and listenui
 * start recognition and pass each result to callback. All recognition results go through
 * processData, which flattens the SDK's JSON into plain text. The callback fields are single
 * slots, so each new speak or listen call replaces the previous listener.
 */
package zykj.com.translate.utils.kdxf;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import org.json.JSONException;
import org.json.JSONObject;

import zykj.com.translate.Config;

public class KDXFUtils {

    private SpeechSynthesizer mTts;
    /**
     * Static, so every instance shares it and each new instance overwrites it; the init error
     * toast uses whichever context was set last.
     */
    private static Context context;
    private SpeechRecognizer mIat = null;
    private RecognizerDialog iatDialog = null;
    public static KDXFUtils singleton;
    private OnKDXFCallback callback;
    private OnKDXFFinishCallback finishCallback;

    private KDXFUtils(Context context) {
        KDXFUtils.context = context;
        init();
    }

    /**
     * Each call constructs a new instance, with its own recognizer and dialog, and stores it in
     * singleton; the field is not read before creating.
     */
    public static KDXFUtils getInstance(Context context) {

        singleton = new KDXFUtils(context);
        return singleton;
    }

    private void init() {
        // mInitListener is a field initializer, which Java runs before the constructor body, so it
        // is already non-null when init is called from the constructor.
        mIat = SpeechRecognizer.createRecognizer(context, mInitListener);
        iatDialog = new RecognizerDialog(context, mInitListener);
    }

    public interface OnKDXFCallback {
        void onCallBack(String content);
    }


    public interface OnKDXFFinishCallback {
        void onBack();
    }

    /**
     * 阅读段落文本（合成）
     *
     * @param content              段落文本
     * @param onKDXFFinishCallback 合成回调
     * @param speed                语速
     */
    public void speak(String content, OnKDXFFinishCallback onKDXFFinishCallback, String speed) {
        this.finishCallback = onKDXFFinishCallback;
        // A new synthesizer is created on every call and replaces mTts, so stopSpeaking reaches
        // only the most recent one. speed is passed as a string; the other overload fixes it at
        // "50".
        mTts = SpeechSynthesizer.createSynthesizer(context, mInitListener);
        mTts.setParameter("voice_name", Config.KDXF_VOICE_NAME);
        mTts.setParameter("speed", speed);
        mTts.setParameter("volume", "80");
        mTts.setParameter("engine_type", "cloud");
        mTts.startSpeaking(content, new MySynListener());

    }

    public void speak(String content, String voiceName, OnKDXFFinishCallback onKDXFFinishCallback) {
        this.finishCallback = onKDXFFinishCallback;
        mTts = SpeechSynthesizer.createSynthesizer(context, mInitListener);
        mTts.setParameter("voice_name", voiceName);
        mTts.setParameter("speed", "50");
        mTts.setParameter("volume", "80");
        mTts.setParameter("engine_type", "cloud");
        mTts.startSpeaking(content, new MySynListener());
    }

    /**
     * 语音识别(带界面听写)
     */
    public void listenui(final OnKDXFCallback callBack) {
        this.callback = callBack;
        // The dialog created in init is reused, so these parameters and the listener are set again
        // before each show.
        iatDialog.setParameter("domain", "iat");
        iatDialog.setParameter("language", Config.KDXF_FROM);
        iatDialog.setParameter("accent", "mandarin");

        iatDialog.setListener(new MyRecognizerDialogListener());
        iatDialog.show();
    }

    /**
     * 语音识别(根据参数听写)
     */
    public void listen(final OnKDXFCallback callBack) {
        this.callback = callBack;
        // Replaces the recognizer created in init with a new one, so onStop stops this latest
        // recognizer.
        mIat = SpeechRecognizer.createRecognizer(context, mInitListener);
        mIat.setParameter("domain", "iat");
        mIat.setParameter("language", Config.KDXF_FROM);
        mIat.setParameter("accent", Config.KDXF_ACCENT);
        mIat.startListening(new MyRecoListenerListener());
    }

    /**
     * 语音识别(根据参数听写)
     */
    public void listen(String KDXF_FROM, String KDXF_ACCENT, final OnKDXFCallback callBack) {
        this.callback = callBack;
        // Passing null as the init listener means an initialization error here shows no toast.
        mIat = SpeechRecognizer.createRecognizer(context, null);
        mIat.setParameter("domain", "iat");
        mIat.setParameter("language", KDXF_FROM);
        mIat.setParameter("accent", KDXF_ACCENT);
        mIat.startListening(new MyRecoListenerListener());
    }


    public void onStop() {
        Log.e("----stop", "stop");
        mIat.stopListening();
    }

    public void stopSpeaking() {
        Log.e("stopSpeaking", "stopSpeaking  111");
        if (mTts != null) {
            Log.e("stopSpeaking", "stopSpeaking");
            mTts.stopSpeaking();
        }
    }

    /**
     * 初始化监听器。
     */
    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            // Only a nonzero code is treated as an error, shown as a long toast with the code
            // appended.
            if (code != 0) {
                Toast.makeText(context, "初始化错误" + code, Toast.LENGTH_LONG).show();
            }
        }
    };

    protected String processData(String text) {
        try {
            JSONObject jsonObject = new JSONObject(text);
            // If "ls" is true, the whole result is dropped by returning null. A missing "ls"
            // throws JSONException, which is printed, and parsing continues below.
            boolean ls = jsonObject.getBoolean("ls");
            if (ls) {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Gson gson = new Gson();
        // Gson maps the same JSON onto VoiceBean. Text that is not valid JSON makes this throw,
        // because the earlier catch only handled the JSONException.
        VoiceBean voiceBean = gson.fromJson(text, VoiceBean.class);
        StringBuffer result = new StringBuffer();
        for (VoiceBean.WsBean wsBean : voiceBean.ws) {
            // Only the first candidate word of each segment is kept, with no separator: segments
            // whose first cw entries are "hello" and "world" give "helloworld".
            result.append(wsBean.cw.get(0).w);
        }

        return result.toString();
    }

    class MySynListener implements SynthesizerListener {

        @Override
        public void onSpeakBegin() {
            Log.e("---------KDXFUtils>>", "onSpeakBegin");
        }

        @Override
        public void onSpeakPaused() {
            Log.e("---------KDXFUtils>>", "onSpeakPaused");
        }

        @Override
        public void onSpeakResumed() {
            Log.e("---------KDXFUtils>>", "onSpeakResumed");

        }

        @Override
        public void onBufferProgress(int i, int i1, int i2, String s) {
            Log.e("---------KDXFUtils>>", "onCompleted");
        }

        @Override
        public void onSpeakProgress(int i, int i1, int i2) {
            Log.e("---------KDXFUtils>>", "onSpeakProgress");

        }

        @Override
        public void onCompleted(SpeechError speechError) {
            Log.e("---------KDXFUtils>>", "onBufferProgress");
            // finishCallback runs once, when the speech has been played to its end or has failed.
            if (KDXFUtils.this.finishCallback != null) {
                KDXFUtils.this.finishCallback.onBack();
            }

        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {
            Log.e("---------KDXFUtils>>", "onEvent");

        }
    }

    class MyRecognizerDialogListener implements RecognizerDialogListener {

        @Override
        public void onResult(RecognizerResult result, boolean isLast) {
            Log.d("------>", result.getResultString());

            String text = processData(result.getResultString());
            // A null from processData is not forwarded. Every other text goes to the callback set
            // by the latest listen or listenui call.
            if (text != null) {
                KDXFUtils.this.callback.onCallBack(text);
            }
        }

        @Override
        public void onError(SpeechError speechError) {
        }
    }

    class MyRecoListenerListener implements RecognizerListener {

        @Override
        public void onVolumeChanged(int i, byte[] bytes) {

        }

        @Override
        public void onBeginOfSpeech() {
            Log.e("kdxf", "onBeginOfSpeech");
        }

        @Override
        public void onEndOfSpeech() {
            Log.e("kdxf", "onEndOfSpeech");
        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean b) {
            Log.e("kdxf", "onResult");

            // Same forwarding rule as the dialog listener: the callback is whichever one listen or
            // listenui set last.
            String text = processData(recognizerResult.getResultString());
            if (text != null) {
                KDXFUtils.this.callback.onCallBack(text);
            }
        }

        /**
         * Errors are only logged, and callback is not invoked.
         */
        @Override
        public void onError(SpeechError speechError) {
            Log.e("kdxf", "onError" + speechError.getErrorDescription() + speechError.getErrorCode());
        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {
            Log.e("kdxf", "onEvent");

        }
    }

}
