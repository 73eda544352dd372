/*
 * Wraps a cloud speech SDK in one process-wide instance: speak reads text aloud, recognize takes
 * dictation from the microphone, and stopRecording ends the current dictation. Both speak and
 * recognize call connect first. When the connection settings have changed, connect rebuilds the
 * CloudConfig and drops the vocalizer, services and session, so the next call recreates them
 * lazily. The current dictation is kept in transaction until its success or error callback clears
 * it.
 */
package zykj.com.translate.utils.nuance;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixnotec.dragon.toolkit.audio.AudioType;
import com.ixnotec.dragon.toolkit.cloudservices.CloudConfig;
import com.ixnotec.dragon.toolkit.cloudservices.CloudServices;
import com.ixnotec.dragon.toolkit.cloudservices.TransactionError;
import com.ixnotec.dragon.toolkit.oem.impl.ContextOem;
import com.ixnotec.dragon.toolkit.speechkit.SKCloudVocalizer;
import com.ixnotec.dragon.toolkit.speechkit.SKFactory;
import com.ixnotec.speechkit.DetectionType;
import com.ixnotec.speechkit.Language;
import com.ixnotec.speechkit.Recognition;
import com.ixnotec.speechkit.RecognitionException;
import com.ixnotec.speechkit.Session;
import com.ixnotec.speechkit.Transaction;
import com.ixnotec.speechkit.TransactionException;
import com.orhanobut.hawk.Hawk;

import zykj.com.translate.Config;

/**
 * Nuance云端语音：speak用云端合成朗读Config.NAUANCE_LANGUAGE的文字，recognize用Session听写
 * Config.NAUANCE_LANGUAGE_FROM，语音结束的检测方式取自Hawk的"NUANCE_VS"（VoiceSpeedActivity保存，
 * 未保存时为默认选项2的None，由stopRecording结束录音）。服务地址和凭据取自Config，回调都在主线程。
 */
public class NuanceSpeechUtils {
    private static final String TAG = "NuanceSpeechUtils";
    /**
     * Created once from the application context and then reused.
     */
    private static NuanceSpeechUtils instances;

    private final Context context;
    /**
     * The last settings connected with, as host:port:appId:appKey. It is null before the first
     * connect, so the first call builds a config.
     */
    private String settings;
    private CloudConfig config;
    private Session session;
    private CloudServices cloudServices;
    private SKCloudVocalizer vocalizer;
    private Transaction transaction;

    private NuanceSpeechUtils(Context context) {
        this.context = context;
    }

    public static synchronized NuanceSpeechUtils getInstances(Context context) {
        if (instances == null) {
            instances = new NuanceSpeechUtils(context.getApplicationContext());
        }
        return instances;
    }

    public interface OnNuanceFinishCallBack {
        void onBack();
    }

    public interface OnNuanceCallBack {
        void onBack(String text);
    }

    /**
     * 朗读文字，读完（或出错）时回调；该语言没有Nuance发音时提示后直接回调
     */
    public void speak(String text, OnNuanceFinishCallBack callBack) {
        // Checked before connect, so an unsupported language opens no connection.
        if (TextUtils.isEmpty(Config.NAUANCE_LANGUAGE)) {
            Toast.makeText(context, "该语言暂不支持发音", Toast.LENGTH_LONG).show();
            callBack.onBack();
            return;
        }
        // Must run before the null check: a settings change sets vocalizer to null so that it is
        // rebuilt with the new config.
        connect();
        if (vocalizer == null) {
            // cloudServices is created only here, together with the vocalizer, so connect can use
            // cloudServices != null to know that a vocalizer exists too.
            cloudServices = CloudServices.createCloudServices(new ContextOem(context), config);
            vocalizer = SKFactory.createCloudVocalizer(cloudServices, config, new SKCloudVocalizer.Listener() {
                @Override
                public void onSpeakingBegin(SKCloudVocalizer sender, Object context) {
                }

                @Override
                public void onSpeakingDone(SKCloudVocalizer sender, boolean morePending, TransactionError error,
                                           Object context) {
                    // The error is only logged and the callback still runs, so a caller waiting
                    // for the end is not left waiting.
                    if (error != null) {
                        Log.e(TAG, "speak error " + error.getType());
                    }
                    // This context is the callBack object passed as the last argument of
                    // speakString below, not an Android Context.
                    if (context != null) {
                        ((OnNuanceFinishCallBack) context).onBack();
                    }
                }
            });
        }
        // callBack is passed as the per-utterance context object and returned in onSpeakingDone,
        // so each call's own callback is the one invoked.
        vocalizer.speakString(text, false, new SKCloudVocalizer.Language(Config.NAUANCE_LANGUAGE), callBack);
    }

    /**
     * 听写麦克风的语音，识别出的文字交给回调
     */
    public void recognize(final OnNuanceCallBack callBack) {
        connect();
        // Kept between calls; it is rebuilt only after connect has cleared it.
        if (session == null) {
            session = Session.Factory.session(context, config);
        }
        Transaction.Options options = new Transaction.Options();
        options.setLanguage(new Language(Config.NAUANCE_LANGUAGE_FROM));
        // Hawk returns the stored object without conversion, so anything saved under this key must
        // be a DetectionType.
        options.setDetection(Hawk.get("NUANCE_VS", DetectionType.None));
        try {
            // Replaces any earlier transaction reference; stopRecording then affects only the
            // newest dictation.
            transaction = session.recognize(options, new Transaction.Listener() {
                @Override
                public void onRecognition(Transaction t, Recognition recognition) {
                    callBack.onBack(recognition.getText());
                }

                @Override
                public void onSuccess(Transaction t, String suggestion) {
                    done(t);
                }

                @Override
                public void onError(Transaction t, String suggestion, TransactionException e) {
                    Log.e(TAG, "recognize error " + e.getMessage() + " " + suggestion);
                    done(t);
                }
            });
        } catch (RecognitionException e) {
            Log.e(TAG, "recognize", e);
        }
    }

    /**
     * 结束录音，已录下的语音照常识别
     */
    public void stopRecording() {
        if (transaction != null) {
            transaction.stopRecording();
        }
    }

    /**
     * Clears transaction only if t is still the current one, so a late finish of an older
     * dictation does not drop a newer one.
     */
    private void done(Transaction t) {
        if (transaction == t) {
            transaction = null;
        }
    }

    /** 服务设置变了就换新的连接 */
    private void connect() {
        // A key built from all four settings: host "h", port 443, id "a" and key "k" give
        // "h:443:a:k". A change to any one of them forces a reconnect.
        String now = Config.NUANCE_HOST + ":" + Config.NUANCE_PORT + ":" + Config.NUANCE_APP_ID + ":"
                + Config.NUANCE_APP_KEY;
        if (now.equals(settings)) {
            return;
        }
        // Because speak creates both together, a non-null cloudServices means a vocalizer exists.
        // The vocalizer is cancelled before its services are released.
        if (cloudServices != null) {
            vocalizer.cancel();
            cloudServices.release();
        }
        vocalizer = null;
        cloudServices = null;
        // recognize then builds a fresh session from the new config.
        session = null;
        settings = now;
        // Both audio types are SPEEX_WB; the key is passed as Config.NUANCE_APP_KEY's bytes in the
        // platform default charset.
        config = new CloudConfig.Builder(Config.NUANCE_HOST, Config.NUANCE_PORT, Config.NUANCE_APP_ID,
                Config.NUANCE_APP_KEY.getBytes(), AudioType.SPEEX_WB, AudioType.SPEEX_WB).build();
    }
}
