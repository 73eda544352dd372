/*
 * Lets the user pick one of three voice playback speeds and hear a sample. The choice is saved
 * under the Hawk key "option" and posted on the default EventBus as an Integer whenever a radio
 * button is tapped. The audition button turns the saved choice into an iFlytek speed string
 * ("KDXF_VS") and a DetectionType ("NUANCE_VS"), applies that speed to this screen's synthesizer,
 * and speaks a fixed English phrase through KDXFUtils.
 */
package zykj.com.translate.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechSynthesizer;
import com.ixnotec.speechkit.DetectionType;
import com.orhanobut.hawk.Hawk;

import org.greenrobot.eventbus.EventBus;

import zykj.com.translate.R;
import zykj.com.translate.utils.kdxf.KDXFUtils;

/**
 * 描述:设置语音播放速度
 */

public class VoiceSpeedActivity extends AppCompatActivity {
    private static final String TAG = "VoiceSpeedActivity";
    private RadioButton r1;
    private RadioButton r2;
    private RadioButton r3;
    /**
     * Created in onCreate and used only by the audition handler to receive the speed parameter;
     * the sample itself is spoken through KDXFUtils.
     */
    private SpeechSynthesizer mTts;//讯飞语音合成合作

    private InitListener mTtsInitListener = new InitListener() {
        @Override
        public void onInit(int i) {
            Log.d(TAG, "InitListener init() code = " + i);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_speed);
        mTts = SpeechSynthesizer.createSynthesizer(VoiceSpeedActivity.this, mTtsInitListener);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        r1 = (RadioButton) findViewById(R.id.rb1);
        r2 = (RadioButton) findViewById(R.id.rb2);
        r3 = (RadioButton) findViewById(R.id.rb3);
        // Speed choice, where 1 is slow, 2 is normal and 3 is fast; with nothing saved it defaults
        // to 2. Any other stored value leaves all three buttons unchecked.
        int option = Hawk.get("option", 2);
        switch (option) {
            case 1:
                r1.setChecked(true);
                break;
            case 2:
                r2.setChecked(true);
                break;
            case 3:
                r3.setChecked(true);
                break;
        }
        r1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler unchecks the other two buttons by hand, so exactly one stays
                // selected.
                r2.setChecked(false);
                r3.setChecked(false);
                Hawk.put("option", 1);
                // Subscribers receive the same number 1, 2 or 3 that was saved.
                EventBus.getDefault().post(1);
            }
        });
        r2.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                r1.setChecked(false);
                r3.setChecked(false);
                Hawk.put("option", 2);
                EventBus.getDefault().post(2);
            }
        });
        r3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                r2.setChecked(false);
                r1.setChecked(false);
                Hawk.put("option", 3);
                EventBus.getDefault().post(3);
            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.audition_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read again here rather than cached, so the last tapped button decides the speed.
                int option = Hawk.get("option", 2);
                switch (option) {
                    case 1:
                        // KDXF_VS and NUANCE_VS are written only in this handler, from the saved
                        // option. For example, option 3 stores "90" and DetectionType.Long.
                        Hawk.put("KDXF_VS", "10");
                        Hawk.put("NUANCE_VS", DetectionType.Short);
                        mTts.setParameter("speed", "10");
                        break;
                    case 2:
                        Hawk.put("KDXF_VS", "50");
                        Hawk.put("NUANCE_VS", DetectionType.None);
                        mTts.setParameter("speed", "50");
                        break;
                    case 3:
                        Hawk.put("KDXF_VS", "90");
                        Hawk.put("NUANCE_VS", DetectionType.Long);
                        mTts.setParameter("speed", "90");
                        break;
                }
                KDXFUtils.getInstance(VoiceSpeedActivity.this).speak("How Are You?", new KDXFUtils.OnKDXFFinishCallback() {
                    @Override
                    public void onBack() {

                    }
                }, Hawk.<String>get("KDXF_VS", "50"));
            }
        });
    }
}
