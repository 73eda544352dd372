/*
 * Provides a translation screen as a support-library Fragment: the user types or dictates source
 * text, sends it to a remote translation HTTP endpoint, and can have the result spoken aloud. The
 * click and touch handlers read language choices from static Config fields and choose between the
 * network translation and one of two speech helpers, NuanceSpeechUtils or KDXFUtils. Replies
 * arrive on an OkHttp background thread and are passed to a Handler, which parses the JSON and
 * writes the text into the result view. One dialog field is shared by the translate, speak and
 * listen flows, and setUserVisibleHint swaps the input text with Config.content once the views
 * exist.
 */
package zykj.com.translate.fragment;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.hawk.Hawk;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.ZYAGInitializer;
import zykj.com.translate.utils.IsInternet;
import zykj.com.translate.utils.PermisionUtils;
import zykj.com.translate.utils.kdxf.KDXFUtils;
import zykj.com.translate.utils.nuance.NuanceSpeechUtils;
import zykj.com.translate.view.MDialog.MDialog;
import zykj.com.translate.view.MDialog.base.BindViewHolder;
import zykj.com.translate.view.MDialog.listener.OnViewClickListener;

public class YouDaoTranslateFragment extends Fragment {

    /**
     * Cached layout, so a later onCreateView returns the same view tree instead of inflating a new
     * one.
     */
    private View rootView = null;
    private EditText ed_original;
    private Button bt_translate;
    private TextView tv_result;
    private ImageView img_pen;
    /**
     * Counts translation requests since the last interstitial and starts at 1; translate()
     * compares it with Config.translateCount.
     */
    private int translateCount =1;
    /**
     * Each of the three flows (speak, listen, translate) stores its loading dialog here, and their
     * completion callbacks dismiss whatever this field holds when they run.
     */
    private MDialog dialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_main, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView runs on every onViewCreated, so listeners are attached again to the views of
        // the cached rootView.
        initView();
        // Set only after the views are bound, so setUserVisibleHint can use ed_original without
        // finding it null.
        isCreated = true;
    }
    private boolean isCreated;

    /**
     * Looks up the views and wires the pen hint, the translate button, pronunciation and
     * press-and-hold dictation.
     */
    private void initView() {
        ed_original = (EditText) rootView.findViewById(R.id.ed_original);
        bt_translate = (Button) rootView.findViewById(R.id.bt_translate);
        tv_result = (TextView) rootView.findViewById(R.id.tv_result);
        ImageView img_pronunciation = (ImageView) rootView.findViewById(R.id.img_pronunciation);
        RadioButton rb_voice = (RadioButton) rootView.findViewById(R.id.rb_voice);
        img_pen = (ImageView)rootView.findViewById(R.id.img_pen);



        ed_original.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so the pen hint hides on typing
                // or pasting but not on a pure deletion.
                if (count != 0) {
                    img_pen.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Brings the hint back only once the field is fully empty, e.g. after the last
                // character is deleted.
                if (TextUtils.isEmpty(s)) {
                    img_pen.setVisibility(View.VISIBLE);
                }
            }
        });

        /**
         * 开始翻译
         */
        bt_translate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leading and trailing spaces are removed, so input made only of blanks counts as
                // empty and shows the toast.
                String text = ed_original.getText().toString().trim();
                if (text != null && text.length() > 0) {

                    // Only some language pairs are sent to the network: into English from Chinese
                    // or auto-detect, and into Chinese from Japanese, Korean, French, Russian,
                    // Spanish, English or auto-detect; any other pair opens the notice dialog.
                    if ((Config.ocrTo.equals("英语")) && (Config.ocrFrom.equals("中文") || Config.ocrFrom.equals("自动检测"))){
                        translate(text);
                    }else if (Config.ocrTo.equals("中文")){
                        if (Config.ocrFrom.equals("日语") || Config.ocrFrom.equals("韩语")
                                ||Config.ocrFrom.equals("法语") || Config.ocrFrom.equals("俄语")
                                || Config.ocrFrom.equals("西班牙语") || Config.ocrFrom.equals("英语") || Config.ocrFrom.equals("自动检测") ){
                            translate(text);
                        }else {
                            showNoticeDialog();
                        }
                    }else {
                        showNoticeDialog();
                    }

                } else {
                    Toast.makeText(getContext(), "内容不能为空", Toast.LENGTH_LONG).show();
                }
                // Runs for every press, whether the text was translated, rejected or empty.
                hideKeyBoard();
            }
        });

        /**
         * 发音
         */
        img_pronunciation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_loading1, null);
                TextView tv = (TextView) dialogView.findViewById(R.id.tv);
                tv.setText("正在合成。。。。");
                dialog = new MDialog.Builder(getFragmentManager())
                        .setDialogView(dialogView)
                        .setHeight(400)
                        .setWidth(600)
                        .setCancelableOutside(false)
                        .setCancelable(true)
                        .create()
                        .show();

                // An empty KDXF_VOICE_NAME selects the NuanceSpeechUtils engine; any other value
                // selects KDXFUtils.
                if (Config.KDXF_VOICE_NAME.equals("")) {//使用 Nuance 合成
                    if (Config.NAUANCE_LANGUAGE!=null && Config.NAUANCE_LANGUAGE.length()>0){

                        // The dialog stays open until the engine reports completion through
                        // onBack.
                        NuanceSpeechUtils.getInstances(getActivity()).speak(tv_result.getText().toString().trim(), new NuanceSpeechUtils.OnNuanceFinishCallBack() {
                            @Override
                            public void onBack() {
                                dialog.dismiss();
                            }
                        });
                    }else {
                        // With no language set for this engine nothing is spoken, so the dialog is
                        // closed at once.
                        dialog.dismiss();
                        Toast.makeText(getActivity(), "该语言暂不支持发音", Toast.LENGTH_LONG).show();
                    }
                } else {//讯飞合成
                    KDXFUtils.getInstance(getContext()).speak(tv_result.getText().toString().trim(), new KDXFUtils.OnKDXFFinishCallback() {
                        @Override
                        public void onBack() {
                            dialog.dismiss();
                        }
                    }, Hawk.get("KDXF_VS", "50"));
                }

            }
        });

        /**
         * 语音听写 聆听
         */
        rb_voice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing down shows the animated listening dialog and starts recognition;
                // lifting or cancelling the touch stops it below.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_listening, null);
                    final TextView tv = (TextView) dialogView.findViewById(R.id.tv);
                    final ImageView iv = (ImageView) dialogView.findViewById(R.id.iv);
                    iv.setBackgroundResource(R.drawable.animation_horn);
                    AnimationDrawable animationDrawable = (AnimationDrawable) iv.getBackground();
                    animationDrawable.start();


                    tv.setText("正在倾听。。。。");
                    dialog = new MDialog.Builder(getFragmentManager())
                            .setDialogView(dialogView)
                            .setHeight(400)
                            .setWidth(600)
                            .setCancelableOutside(false)
                            .setCancelable(true)
                            .create()
                            .show();

                    // Recognition starts only after this check passes; the dialog is shown before
                    // the check, so it still closes on release either way.
                    if (PermisionUtils.vertifySoundRecording(getActivity())) {
                        // NuanceSpeechUtils is chosen when NAUANCE_LANGUAGE_FROM is set, KDXFUtils
                        // when only KDXF_FROM is set; with neither, a "dictation not supported"
                        // toast appears.
                        if (Config.NAUANCE_LANGUAGE_FROM != null && !Config.NAUANCE_LANGUAGE_FROM.equals("")) {//使用 Nuance 听写
                            NuanceSpeechUtils.getInstances(getActivity()).recognize(new NuanceSpeechUtils.OnNuanceCallBack() {
                                @Override
                                public void onBack(String content) {
                                    // The recognized text replaces the whole input instead of
                                    // being appended, which also fires the pen-hint watcher.
                                    ed_original.setText(content);
                                }
                            });
                        } else if (Config.KDXF_FROM != null && Config.KDXF_FROM.length() != 0) {
                            KDXFUtils.getInstance(getContext()).listen(new KDXFUtils.OnKDXFCallback() {
                                @Override
                                public void onCallBack(String content) {
                                    ed_original.setText(content);
                                }
                            });
                        } else {
                            Toast.makeText(getActivity(), "该语言暂不支持听写", Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // The stop call uses the same test as the press, so it reaches the engine that
                    // started recording. A cancelled touch (a parent taking the gesture) ends it too.
                    if (Config.NAUANCE_LANGUAGE_FROM != null && !Config.NAUANCE_LANGUAGE_FROM.equals("")) {//使用 Nuance 听写
                        NuanceSpeechUtils.getInstances(getActivity()).stopRecording();
                    } else {
                        KDXFUtils.getInstance(getContext()).onStop();
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                // Returning false leaves the event unconsumed, so the radio button still handles
                // the touch itself.
                return false;
            }
        });
    }

    /**
     * Shows the dialog_vb_convert layout at 70% of the screen width; tv_cancel is the only
     * registered click target and it closes the dialog.
     */
    private void showNoticeDialog() {
        new MDialog.Builder(getFragmentManager())
                .setLayoutRes(R.layout.dialog_vb_convert)
                .setScreenWidthAspect(getActivity(), 0.7f)
                .addOnClickListener(R.id.tv_cancel)
                .setOnViewClickListener(new OnViewClickListener() {
                    @Override
                    public void onViewClick(BindViewHolder viewHolder, View view, MDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * 隐藏虚拟键盘
     */
    private void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the translate button's window token, and only when the
        // input method reports itself active.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(bt_translate.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * 翻译
     */
    private void translate(String q) {

        // The layout is inflated here so its label can be set to the translating text before it is
        // handed to the builder.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_loading1, null);
        TextView tv = (TextView) dialogView.findViewById(R.id.tv);
        tv.setText("正在翻译。。。。");
        dialog = new MDialog.Builder(getFragmentManager())
                .setLayoutRes(R.layout.dialog_loading1)
                .setDialogView(dialogView)
                .setHeight(400)
                .setWidth(600)
                .setCancelableOutside(false)
                .setCancelable(true)
                .create()
                .show();

        String url = "http://fanyi.youdao.com/openapi.do?keyfrom=YOUR_KEYFROM&key=YOUR_API_KEY&type=data&doctype=json&version=1.1";
        // the query text is encoded as its own parameter
        HttpUrl httpUrl = HttpUrl.parse(url).newBuilder().addQueryParameter("q", q).build();
        // A new client is built for every request.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(httpUrl).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // what = 2 marks a transport failure; handleMessage sends every non-1 message to
                // the network check.
                Message msg = new Message();
                msg.what = 2;
                handler.sendMessage(msg);
                dialog.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The loading dialog closes as soon as any HTTP response arrives, before the
                // status code is checked.
                dialog.dismiss();
                if (response.code() == 200) {
                    Message msg = new Message();
                    // what = 1 carries the raw JSON body as msg.obj for handleMessage to parse on
                    // the Handler's thread.
                    msg.what = 1;
                    msg.obj = response.body().string();
                    handler.sendMessage(msg);
                } else {
                    // The non-200 body is never read, so the response is closed here to release
                    // the connection.
                    response.close();
                    // callback runs off the main thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "网络访问错误", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        // This runs right after the request is queued, so every call to translate counts, whatever
        // the reply. If Config.translateCount is "3", the counter goes 1, 2, and on the third
        // request equals 3, shows the interstitial and resets to 1.
        if (Config.SHOU_PRAISE.equals("1")){
            if (translateCount == Integer.parseInt(Config.translateCount)){
                ZYAGInitializer.showInterstitial("插屏",getActivity());
                translateCount =1;
            }else {
                translateCount ++;
            }
        }

    }

    /**
     * Created with no looper argument, so it runs messages on the looper of the thread that
     * constructs the fragment; all view updates from network replies go through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                String result = (String) msg.obj;
                try {
                    JSONObject obj = new JSONObject(result);
                    int code = obj.getInt("errorCode");
                    // An errorCode of 0 means success; any other code shows the same conversion
                    // notice dialog the button uses for unsupported pairs.
                    if (code == 0) {
                        JSONArray translation = obj.getJSONArray("translation");
                        String str = "";
                        // Array entries are joined with no separator, e.g. ["Hello", "world"]
                        // becomes "Helloworld".
                        for (int i = 0; i < translation.length(); i++) {
                            str += translation.getString(i);
                        }
                        tv_result.setText(str);
                    } else {
                        new MDialog.Builder(getFragmentManager())
                                .setLayoutRes(R.layout.dialog_vb_convert)
                                .setScreenWidthAspect(getActivity(), 0.75f)
                                .setCancelableOutside(false)
                                .addOnClickListener(R.id.tv_cancel)
                                .setOnViewClickListener(new OnViewClickListener() {
                                    @Override
                                    public void onViewClick(BindViewHolder viewHolder, View view, MDialog dialog) {
                                        switch (view.getId()) {
                                            case R.id.tv_cancel:
                                                dialog.dismiss();
                                                break;
                                        }
                                    }
                                })
                                .create()
                                .show();
                    }
                } catch (JSONException e) {
                    // A reply that is not the expected JSON is only logged, and the result view
                    // keeps its previous text.
                    e.printStackTrace();
                }
            } else {
                //检查网络
                IsInternet.checkNetwork(getActivity());
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * In a paging container this is called as the page gains or loses focus; before onViewCreated
     * has run it only records the hint.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isCreated) {
            return;
        }

        if (isVisibleToUser){
            // On becoming visible the input is filled from the static Config.content, so text can
            // carry over between screens that use that field.
            ed_original.setText(Config.content);
        }else {
            // On becoming hidden the current input is saved to Config.content for the next screen
            // to pick up.
            Config.content = ed_original.getText().toString();
        }

        Log.e("----->","setUserVisibleHint"+isVisibleToUser);
    }
}
