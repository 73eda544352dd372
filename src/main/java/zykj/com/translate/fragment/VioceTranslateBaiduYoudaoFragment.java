/*
 * Lets the user dictate or type text, sends it to the Baidu or Youdao online translation service,
 * shows the result and can read it aloud. Speech recognised by the Nuance or KDXF helpers flows
 * through setOriginal into the editor. The translate button routes the text by
 * Config.type_of_vioce_translation to baiduTranslate, which runs quota checks before
 * baiduTranslateFroResult, or to youdaoTranslate. OkHttp callbacks post Messages to baiduHandler
 * or youdaoHandler, which parse the JSON on the main thread and switch the layout through
 * swithShow. The shared dialog field holds whichever loading dialog was shown last, and whatShow
 * records the layout mode that onHiddenChanged uses to restore the keyboard.
 */
package zykj.com.translate.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.hawk.Hawk;

import java.io.IOException;
import java.security.SecureRandom;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.ZYAGInitializer;
import zykj.com.translate.utils.GetKeyUtils;
import zykj.com.translate.utils.IsInternet;
import zykj.com.translate.utils.MD5Code;
import zykj.com.translate.utils.PermisionUtils;
import zykj.com.translate.utils.SPUtils;
import zykj.com.translate.utils.UIUtils;
import zykj.com.translate.utils.kdxf.KDXFUtils;
import zykj.com.translate.utils.nuance.NuanceSpeechUtils;
import zykj.com.translate.view.MDialog.MDialog;
import zykj.com.translate.view.MDialog.base.BindViewHolder;
import zykj.com.translate.view.MDialog.listener.OnViewClickListener;

/**
 * onViewCreated binds every view before it attaches listeners, because those listeners read the
 * view fields.
 */
public class VioceTranslateBaiduYoudaoFragment extends Fragment {
    private EditText ed_original;//编辑原文
    private ImageView iv_close;//清空编辑原文
    private LinearLayout ll_voice_input;//语音输入
    private ImageView iv_voice_input;//录音
    private LinearLayout ll_operation;//编辑原文时候的操作
    private TextView tv_delete;//暂不翻译
    private TextView tv_translate;//立即翻译
    private ImageView iv_pronunciation;//发音
    private TextView tv_result;//翻译结果
    private RelativeLayout rl_result;//翻译
    private TextView tv_original;//点击编辑原文
    private RelativeLayout rl_parent;
    private View rootView = null;
    /**
     * Every listening, synthesis and translating dialog is assigned here, so each dismiss call
     * closes whichever dialog was assigned most recently.
     */
    private MDialog dialog = null;
    /**
     * Filled in by baiduTranslateFroResult on each request, before the signature is computed.
     */
    String appid = "";
    String appSecret = "";
    /**
     * Counts Youdao translations since the last interstitial, starting at 1; youdaoTranslate
     * compares it with Config.translateCount.
     */
    private int translateCount = 1;
    /**
     * Raised by one each time Baidu answers with error_code; while it is above zero,
     * baiduTranslate takes the keyUnavailable branch. It is reset to 0 once it passes 3.
     */
    private int baiduTranslateNum = 0;//百度翻译的次数
    /**
     * Written only by swithShow; onHiddenChanged reads it to decide whether the soft keyboard
     * should be visible.
     */
    private int whatShow = 0;//0默认；1编辑原文；2已经翻译；3已经编辑；
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        rootView = inflater.inflate(R.layout.fragment_voice_translate_baidu_youdao,container,false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run first, since initClick dereferences the view fields it assigns.
        initView();
        initClick();
    }

    private void initView() {
        ed_original = (EditText) rootView.findViewById(R.id.ed_original);
        iv_close = (ImageView) rootView.findViewById(R.id.iv_close);
        ll_voice_input = (LinearLayout) rootView.findViewById(R.id.ll_voice_input);
        iv_voice_input = (ImageView) rootView.findViewById(R.id.iv_voice_input);
        ll_operation = (LinearLayout) rootView.findViewById(R.id.ll_operation);
        tv_delete = (TextView) rootView.findViewById(R.id.tv_delete);
        tv_translate = (TextView) rootView.findViewById(R.id.tv_translate);
        iv_pronunciation = (ImageView) rootView.findViewById(R.id.iv_pronunciation);
        tv_result = (TextView) rootView.findViewById(R.id.tv_result);
        rl_result = (RelativeLayout) rootView.findViewById(R.id.rl_result);
        tv_original = (TextView) rootView.findViewById(R.id.tv_original);
        rl_parent = (RelativeLayout) rootView.findViewById(R.id.rl_parent);
        // The editor starts hidden and the tv_original placeholder shows instead, which matches
        // the layout of mode 0 in swithShow.
        ed_original.setVisibility(View.GONE);
    }

    private void initClick() {
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the text and returns to mode 0, which hides the editor and the keyboard
                // and shows the voice input again.
                ed_original.setText("");
                swithShow(0);
            }
        });//暂不翻译
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same reset as the cancel button: empty text, then mode 0.
                ed_original.setText("");
                swithShow(0);
            }
        });//清空
        tv_translate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty editor shows a toast and returns, so no request is sent and no quota is
                // counted.
                String str = ed_original.getText().toString();
                if (str == null || "".equals(str)) {
                    Toast.makeText(getContext(), "请输入翻译内容", Toast.LENGTH_LONG).show();
                    return;
                }
                // Baidu is used for any language pair, because it sends Config.FROM and Config.TO
                // with the request.
                if (Config.type_of_vioce_translation == 0) {//百度翻译
                    baiduTranslate(str);
                    return;
                }
                // Youdao is used only for English targets from Chinese or auto-detect, or for
                // Chinese targets from the listed source languages. Every other pair opens the
                // notice dialog. A type other than 0 or 1 does nothing.
                if (Config.type_of_vioce_translation == 1) {//有道翻译
                    if (Config.ocrTo.equals("英语") && (Config.ocrFrom.equals("中文") || Config.ocrFrom.equals("自动检测"))) {
                        youdaoTranslate(str);
                    } else if (Config.ocrTo.equals("中文")) {
                        if (Config.ocrFrom.equals("日语") || Config.ocrFrom.equals("韩语") || Config.ocrFrom.equals("法语") || Config.ocrFrom.equals("俄语") || Config.ocrFrom.equals("西班牙语") || Config.ocrFrom.equals("英语") || Config.ocrFrom.equals("自动检测")) {
                            youdaoTranslate(str);
                        } else {
                            showYoudaoNoticeDialog();
                        }
                    } else {
                        showYoudaoNoticeDialog();
                    }
                }
            }
        });//立即翻译
        iv_voice_input.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing down opens the animated listening dialog and starts recognition.
                // Lifting the finger stops recognition and closes the dialog.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_listening, null);
                    final TextView tv = (TextView) dialogView.findViewById(R.id.tv);
                    final ImageView iv = (ImageView) dialogView.findViewById(R.id.iv);
                    iv.setBackgroundResource(R.drawable.animation_horn);
                    AnimationDrawable ad = (AnimationDrawable) iv.getBackground();
                    ad.start();
                    tv.setText("正在倾听。。。。");
                    dialog = new MDialog.Builder(getFragmentManager())
                            .setDialogView(dialogView)
                            .setHeight(400)
                            .setWidth(600)
                            .setCancelableOutside(false)
                            .setCancelable(true)
                            .create()
                            .show();
                    // Without recording permission the dialog is still shown, and it is closed by
                    // the ACTION_UP branch.
                    if (PermisionUtils.vertifySoundRecording(getActivity())) {
                        // A non-empty Nuance source language takes priority. If it is empty, KDXF
                        // is used when KDXF_FROM is set; otherwise a toast reports that dictation
                        // is unsupported. Both callbacks pass the text to setOriginal.
                        if (Config.NAUANCE_LANGUAGE_FROM != null && !Config.NAUANCE_LANGUAGE_FROM.equals("")) {
                            NuanceSpeechUtils.getInstances(getActivity()).recognize(new NuanceSpeechUtils.OnNuanceCallBack() {
                                @Override
                                public void onBack(String result) {
                                    setOriginal(result);
                                    Log.i("tag",result);
                                }
                            });
                        } else {
                            if (Config.KDXF_FROM == null || Config.KDXF_FROM.length() == 0) {
                                Toast.makeText(getActivity(), "该语言暂不支持听写", Toast.LENGTH_LONG).show();
                            } else {
                                KDXFUtils.getInstance(getContext()).listen(new KDXFUtils.OnKDXFCallback() {
                                    @Override
                                    public void onCallBack(String result) {
                                        setOriginal(result);
                                        Log.i("tag",result);
                                    }
                                });
                            }
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Recording stops one second after the finger lifts. The engine is chosen by
                    // the same Nuance check as on press, so stop goes to the engine that started;
                    // with the Nuance language empty, KDXF's onStop is called even when KDXF never
                    // started.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Config.NAUANCE_LANGUAGE_FROM != null && !Config.NAUANCE_LANGUAGE_FROM.equals("")) {
                                NuanceSpeechUtils.getInstances(getActivity()).stopRecording();
                            } else {
                                KDXFUtils.getInstance(getContext()).onStop();
                            }
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    }, 1000);
                }
                // Returning false leaves the event to the view's own touch handling rather than
                // consuming it.
                return false;
            }
        });//语音输入
        iv_pronunciation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a synthesis dialog, then speaks the trimmed result text. Each engine's
                // finish callback dismisses the dialog.
                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_loading1, null);
                TextView tv = (TextView) dialogView.findViewById(R.id.tv_text);
                tv.setText("正在合成。。。。");
                dialog = new MDialog.Builder(getFragmentManager())
                        .setDialogView(dialogView)
                        .setHeight(400)
                        .setWidth(600)
                        .setCancelableOutside(false)
                        .setCancelable(true)
                        .create()
                        .show();
                // An empty KDXF voice name selects Nuance, provided NAUANCE_LANGUAGE is non-empty;
                // otherwise a toast says pronunciation is unsupported. A non-empty voice name uses
                // KDXF with the value stored under the Hawk key KDXF_VS, defaulting to "50".
                if (Config.KDXF_VOICE_NAME.equals("")) {
                    if (Config.NAUANCE_LANGUAGE != null && Config.NAUANCE_LANGUAGE.length() > 0) {
                        NuanceSpeechUtils.getInstances(getActivity()).speak(tv_result.getText().toString().trim(), new NuanceSpeechUtils.OnNuanceFinishCallBack() {
                            @Override
                            public void onBack() {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        Toast.makeText(getActivity(), "该语言暂不支持发音", Toast.LENGTH_LONG).show();
                    }
                } else {
                    KDXFUtils.getInstance(getContext()).speak(tv_result.getText().toString().trim(), new KDXFUtils.OnKDXFFinishCallback() {
                        @Override
                        public void onBack() {
                            dialog.dismiss();
                        }
                    }, Hawk.get("KDXF_VS", "50"));
                }
            }
        });//发音
        ed_original.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 2 makes the editor non-focusable, so a tap first restores focusability and
                // focus before switching to mode 3, where the result stays visible during editing.
                ed_original.setFocusableInTouchMode(true);
                ed_original.setFocusable(true);
                ed_original.requestFocus();
                swithShow(3);
            }
        });//点击编辑输入框的时候
    }

    /**
     * Shows the editor in place of the placeholder and fills it with recognised text. Only a
     * non-empty result focuses the editor and enters mode 1; null or empty leaves the mode
     * unchanged.
     */
    private void setOriginal(String result) {
        ed_original.setVisibility(View.VISIBLE);
        tv_original.setVisibility(View.GONE);
        ed_original.setText(result);
        if (result != null && result.length() > 0) {
            ed_original.setFocusableInTouchMode(true);
            ed_original.setFocusable(true);
            ed_original.requestFocus();
            ed_original.requestFocusFromTouch();
            swithShow(1);
        }
    }

    /**
     * Created on the main thread when the fragment is built, so handleMessage runs there and may
     * update views. what 1 carries the response body; any other value means the request failed,
     * and checkNetwork is called.
     */
    Handler baiduHandler = new Handler() {//被接收的handler
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    // Success is signalled by the absence of error_code, and only the first
                    // trans_result entry is shown. For example, {"trans_result":[{"dst":"Hello"}]}
                    // puts "Hello" in tv_result and enters mode 2.
                    if (jsonObject.isNull("error_code")) {
                        String results = jsonObject.getJSONArray("trans_result").getJSONObject(0).getString("dst");
                        tv_result.setText(results);
                        swithShow(2);
                    } else {
                        String code = jsonObject.getString("error_code");
                        // On an error the counter rises and the editor's text is sent again
                        // through baiduTranslate, where a counter above zero selects the
                        // keyUnavailable branch if quota remains. The reset runs after that call.
                        // Tracing consecutive errors: the counter goes 1, 2, 3, then 4 on the
                        // fourth, which is used for the retry and then reset to 0.
                        baiduTranslateNum++;
                        baiduTranslate(ed_original.getText().toString());
                        if (baiduTranslateNum > 3) {
                            baiduTranslateNum = 0;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                IsInternet.checkNetwork(getActivity());
            }
        }
    };
    /**
     * Parses the Youdao body on the main thread. An errorCode of 0 shows the translation; any
     * other code opens the dialog_vb_convert dialog, whose cancel button closes it.
     */
    private android.os.Handler youdaoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                String results = (String) msg.obj;
                try {
                    JSONObject jsonObject = new JSONObject(results);
                    int code = jsonObject.getInt("errorCode");
                    if (code == 0) {
                        JSONArray array = jsonObject.getJSONArray("translation");
                        String result = "";
                        // getString throws if "query" is absent, which jumps to the catch block
                        // before anything is shown.
                        String from = jsonObject.getString("query");
                        // Joins the translation entries with no separator. For example, ["Good",
                        // "morning"] gives "Goodmorning".
                        for (int i = 0; i < array.length(); i++) {
                            result = result + array.getString(i);
                        }
                        swithShow(2);
                        tv_result.setText(result);
                    } else {
                        MDialog dialog = new MDialog.Builder(getFragmentManager())
                                .setLayoutRes(R.layout.dialog_vb_convert)
                                .setScreenWidthAspect(getActivity(), 0.75f)//设置占屏幕宽度比例
                                .setCancelableOutside(false)
                                .addOnClickListener(R.id.tv_cancel)
                                .setOnViewClickListener(new OnViewClickListener() {
                                    @Override
                                    public void onViewClick(BindViewHolder viewHolder, View view, MDialog fragment) {
                                        int id = view.getId();
                                        if (id == R.id.tv_cancel) {
                                            fragment.dismiss();
                                        }
                                    }
                                })
                                .create()
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                IsInternet.checkNetwork(getActivity());
            }

        }
    };

    /**
     * 百度自动翻译查询免费额度
     */
    private void baiduTranslate(final String str) {
        // Adds the text length to the stored character counter before any key check or request, so
        // the count grows even when no request follows. For example, a stored "120" plus "hello"
        // saves "125". A stored value that is not a number makes parseInt throw.
        int lenth = Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiCount", "0")) + str.length();//获取总长度
        SPUtils.putString(getContext(), "baidufanyiCount", lenth + "");
        // There are four branches. With no saved app id, haveNoKey runs first. If the limit is at
        // or below the count, keyRestLengthLess runs; for example, a limit of 2000 and a count of
        // 2000 match. A retry after an error with quota left goes through keyUnavailable.
        // Otherwise the request is sent directly. In the three GetKeyUtils branches the request is
        // sent only from back(), because error() is empty.
        if (SPUtils.getString(getContext(), "baiduAppId", "").equals("")) {
            GetKeyUtils.haveNoKey(getContext(), new GetKeyUtils.MCallBck() {
                @Override
                public void back() {
                    baiduTranslateFroResult(str);
                }

                @Override
                public void error() {

                }
            });
        } else if (!SPUtils.getString(getContext(), "baiduAppId", "").equals("")&&Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiLimit", "0")) <= Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiCount", "0"))) {
            // This branch is reached only when an app id is saved. It passes the id, the current
            // count and the limit to GetKeyUtils.
            GetKeyUtils.keyRestLengthLess(getContext(), SPUtils.getString(getContext(), "baiduAppId", ""), Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiCount", "0")), Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiLimit", "0")), new GetKeyUtils.MCallBck() {
                @Override
                public void back() {
                    baiduTranslateFroResult(str);
                }

                @Override
                public void error() {

                }
            });
        } else if (baiduTranslateNum > 0 && !SPUtils.getString(getContext(), "baiduAppId", "").equals("") && Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiLimit", "0")) > Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiCount", "0"))) {
            GetKeyUtils.keyUnavailable(getContext(), SPUtils.getString(getContext(), "baiduAppId", ""), Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiCount", "0")), Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiLimit", "0")), new GetKeyUtils.MCallBck() {
                @Override
                public void back() {
                    baiduTranslateFroResult(str);
                }

                @Override
                public void error() {

                }
            });
        } else {
            baiduTranslateFroResult(str);
        }
    }

    /**
     * 百度查询免费额度后的的结果
     */
    private void baiduTranslateFroResult(String str) {
        // Shows the translating dialog, with both a layout resource and an inflated view passed to
        // the builder. The dialog stays until an OkHttp callback dismisses it.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_loading1, null);
        TextView tv = (TextView) view.findViewById(R.id.tv_text);
        tv.setText("正在翻译。。。。");
         dialog = new MDialog.Builder(getFragmentManager())
                 .setLayoutRes(R.layout.dialog_loading1)
                 .setDialogView(view)
                 .setHeight(400)
                 .setWidth(600)
                 .setCancelableOutside(false)//点击外部不消失
                 .setCancelable(true)
                 .create()
                 .show();


        // Credentials are picked in this order: the Config pair if both are longer than one
        // character, then the TEMP pair under the same test, then the fixed literals.
        if (Config.BAIDU_APP_ID.length() > 1 && Config.BAIDU_APP_SECRET.length() > 1) {
            appid = Config.BAIDU_APP_ID;
            appSecret = Config.BAIDU_APP_SECRET;
        }
        else if(Config.BAIDU_APP_ID_TEMP.length()>1&&Config.BAIDU_APP_SECRET_TEMP.length()>1){
            appid = Config.BAIDU_APP_ID_TEMP;
            appSecret = Config.BAIDU_APP_SECRET_TEMP;
        }
        else {
            appid = "YOUR_BAIDU_APP_ID";
            appSecret = "YOUR_BAIDU_APP_SECRET";
        }


        // The mask clears the sign bit, so the salt is never negative; for example, a nextLong of
        // -1 becomes 9223372036854775807. The MD5 sign covers appid, text, salt and secret in
        // exactly that order, and any change in order gives a different digest.
        String salt = String.valueOf(new SecureRandom().nextLong() & Long.MAX_VALUE);
        String sign = MD5Code.MD5(appid + str + salt + appSecret);
        OkHttpClient client = new OkHttpClient();
        // Sent as a form-encoded POST body with the language pair from Config.FROM and Config.TO.
        final FormBody body = new FormBody.Builder()
                .add("q", str)
                .add("from", Config.FROM)
                .add("to", Config.TO)
                .add("appid", appid)
                .add("salt", salt)
                .add("sign", sign).build();
        Request request = new Request.Builder()
                .url("https://api.fanyi.baidu.com/api/trans/vip/translate")
                .post(body)
                .build();
        // OkHttp runs these callbacks on a background thread, so results go to baiduHandler
        // instead of touching views directly. A failure sends what 2; a response sends what 1 with
        // its body whatever the HTTP status, so an error JSON still reaches the handler.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //失败的回调，通知handler并关闭加载弹窗
                Message msg = new Message();
                msg.what = 2;
                baiduHandler.sendMessage(msg);
                dialog.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once into a string, because an OkHttp response body can only be
                // consumed once.
                String str = response.body().string();
                Log.e("----baiduResult", str);
                dialog.dismiss();
                Message msg = new Message();
                msg.what = 1;
                msg.obj = str;
                baiduHandler.sendMessage(msg);
            }
        });
    }

    /**
     * 有道翻译提示弹窗
     */
    private void showYoudaoNoticeDialog() {
        // A notice dialog at 70 percent of the screen width; a tap on any registered view
        // dismisses it.
        MDialog dialog = new MDialog.Builder(getFragmentManager())
                .setLayoutRes(R.layout.dialog_vb_convert)
                .setScreenWidthAspect(getActivity(), 0.7f)//设置占屏幕宽度比例
                .addOnClickListener(R.id.tv_cancel)
                .setOnViewClickListener(new OnViewClickListener() {
                    @Override
                    public void onViewClick(BindViewHolder viewHolder, View view, MDialog fragment) {
                        fragment.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * 有道官方翻译
     */
    private void youdaoTranslate(String str) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_loading1, null);
        TextView tv = (TextView) dialogView.findViewById(R.id.tv_text);
        tv.setText("正在翻译。。。。");
        dialog = new MDialog.Builder(getFragmentManager())
                .setLayoutRes(R.layout.dialog_loading1)
                .setDialogView(dialogView)
                .setHeight(400)
                .setWidth(600)
                .setCancelableOutside(false)//点击外部不消失
                .setCancelable(true)
                .create()
                .show();

        // A GET with the text encoded by Uri.encode. No source or target language is sent, only q
        // and the fixed key parameters.
        String url = "https://fanyi.youdao.com/openapi.do?" + "keyfrom=" + "YOUR_YOUDAO_KEYFROM" + "&key=" + "YOUR_YOUDAO_KEY" + "&type=" + "data" + "&doctype=" + "json" + "&version=1.1&q=" + Uri.encode(str);
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = new Message();
                msg.what = 2;
                youdaoHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 200 response passes its body on as what 1. A failure posts what 2, and
                // youdaoHandler then calls checkNetwork.
                dialog.dismiss();
                if (response.code() == 200) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = response.body().string();
                    youdaoHandler.sendMessage(msg);
                } else {
                    Toast.makeText(getContext(), "网络访问错误", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Runs right after the request is queued, whatever its outcome. With translateCount "3",
        // calls one and two raise the counter to 2 and then 3, and the third call matches, shows
        // the interstitial and resets to 1, so an ad appears every third call.
        if (Config.SHOU_PRAISE.equals("1")) {
            if (translateCount == Integer.parseInt(Config.translateCount)) {
                ZYAGInitializer.showInterstitial("插屏", getActivity());
                translateCount = 1;
            } else {
                translateCount++;
            }
        }
    }
    //切换显示
    private void swithShow(int i) {
        whatShow = i;
        if (i == 0) {
            ll_voice_input.setVisibility(View.VISIBLE);
            rl_result.setVisibility(View.GONE);
            ll_operation.setVisibility(View.GONE);
            ed_original.setVisibility(View.GONE);
            iv_close.setVisibility(View.GONE);
            tv_original.setVisibility(View.VISIBLE);
            UIUtils.hideSoftKeyboard(getActivity());
        } else if (i == 1) {
            // Modes 1 and 3 leave the visibility of the editor and placeholder unchanged, so
            // callers such as setOriginal must already have shown the editor.
            ll_voice_input.setVisibility(View.GONE);
            rl_result.setVisibility(View.GONE);
            ll_operation.setVisibility(View.VISIBLE);
            iv_close.setVisibility(View.VISIBLE);
            ed_original.setSelection(ed_original.getText().length());
            UIUtils.showSoftKeyboard(getActivity());
        } else if (i == 2) {
            ll_voice_input.setVisibility(View.VISIBLE);
            rl_result.setVisibility(View.VISIBLE);
            ll_operation.setVisibility(View.GONE);
            iv_close.setVisibility(View.GONE);
            ed_original.setVisibility(View.VISIBLE);
            tv_original.setVisibility(View.GONE);
            ed_original.clearFocus();
            ed_original.setFocusable(false);
        } else if (i == 3) {
            ll_voice_input.setVisibility(View.GONE);
            rl_result.setVisibility(View.VISIBLE);
            ll_operation.setVisibility(View.VISIBLE);
            iv_close.setVisibility(View.VISIBLE);
            ed_original.setSelection(ed_original.getText().length());
            UIUtils.showSoftKeyboard(getActivity());
        }
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (whatShow == 0||whatShow==2) {
                UIUtils.hideSoftKeyboard(getActivity());
            } else {
                UIUtils.showSoftKeyboard(getActivity());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("onDestroy","onDestroy");
        if(KDXFUtils.singleton!=null){
            KDXFUtils.singleton.stopSpeaking();
        }
    }
}
