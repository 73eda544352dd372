/*
 * Shows the personal page, whose voice-speed entry opens VoiceSpeedActivity.
 */
package zykj.com.translate.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import zykj.com.translate.R;
import zykj.com.translate.activity.VoiceSpeedActivity;

/**
 * 个人页：语音播放速度的设置
 */
public class PersonalFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal, container, false);
        view.findViewById(R.id.tv_voice_speed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses getActivity() as the Context, so the settings screen opens on top of the
                // host activity's task.
                startActivity(new Intent(getActivity(), VoiceSpeedActivity.class));
            }
        });
        return view;
    }
}
