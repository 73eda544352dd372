/*
 * Drives a translation screen with three parts: a text box, a paged news feed with native ads
 * spliced in, and a history list backed by the records and collection tables. Input goes either to
 * a NiuTrans-first, Baidu-fallback pipeline or to a Youdao GET request, depending on
 * Config.type_of_translation. Network callbacks reach the UI only through the three Handlers,
 * which parse the JSON and call showResult. showResult upserts the records row, moves the entry to
 * the front of listRecord and counts translations toward an interstitial. swithShow toggles the
 * default, result and history panels, and onViewCreated must build the views and the HTTP client
 * before initData queries the database and loads page one.
 */
package zykj.com.translate.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.gson.Gson;
import com.orhanobut.hawk.Hawk;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.telnodex.zylib.ZYIosRateApp;
import com.telnodex.zylib.ZYIosRateCall;
import com.telnodex.zylib.ZYParamOnline;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.TranslateApp;
import zykj.com.translate.ZYAGInitializer;
import zykj.com.translate.activity.DialogueActivity;
import zykj.com.translate.activity.PhotographAcitivty;
import zykj.com.translate.activity.VioceActivity;
import zykj.com.translate.adapter.MainPageNewsAdapter;
import zykj.com.translate.adapter.RecordsAdapter;
import zykj.com.translate.bean.News360Bean;
import zykj.com.translate.bean.RecordsBean;
import zykj.com.translate.bean.column.ColumnTitleBean;
import zykj.com.translate.utils.GDTUtils;
import zykj.com.translate.utils.GetKeyUtils;
import zykj.com.translate.utils.IsInternet;
import zykj.com.translate.utils.MD5Code;
import zykj.com.translate.utils.MonitorUtils;
import zykj.com.translate.utils.NewsUtils;
import zykj.com.translate.utils.NiuTrans;
import zykj.com.translate.utils.PermisionUtils;
import zykj.com.translate.utils.SPUtils;
import zykj.com.translate.utils.UIUtils;
import zykj.com.translate.utils.db.DBHelperImp;
import zykj.com.translate.utils.kdxf.KDXFUtils;
import zykj.com.translate.utils.nuance.NuanceSpeechUtils;
import zykj.com.translate.view.MDialog.MDialog;
import zykj.com.translate.view.MDialog.base.BindViewHolder;
import zykj.com.translate.view.MDialog.listener.OnViewClickListener;

public class TranslateBaiduYoudaoFragment extends Fragment {
    private View rootView;
    private RecyclerView recycler_view;
    private LinearLayout llLine;
    private ImageView ivVioce;
    private LinearLayout llVoice;
    private ImageView ivTalk;
    private LinearLayout llTalk;
    private ImageView ivPic;
    private LinearLayout llPic;

    private RelativeLayout rlOperation;
    private EditText et_content;
    private ImageView iv_close;
    private LinearLayout ll_result;
    private TextView tv_from;
    private TextView tv_result;
    private ImageView iv_pronunciation;
    private LinearLayout ll_records;
    private TextView tv_clear_all;
    private RecyclerView rv_records;
    private ViewSwitcher vs_collection;
    private LinearLayout ll_document;

    private RelativeLayout rl_ad;

    private ImageView ivVioce1, ivTalk1, ivPic1;

    private MainPageNewsAdapter adapter;

    /**
     * Backing list of the news adapter. It holds feed items from getColumnTitle or getNews mixed
     * with NativeExpressADView objects placed at ad slots, so its element type is Object.
     */
    private List<Object> list = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager;
    /**
     * Every ad view loaded so far, in load order. Index i maps to slot FIRST_AD_POSITION +
     * ITEMS_PER_AD * i in list.
     */
    private List<NativeExpressADView> adList = new ArrayList<>();
    /**
     * Maps each inserted ad view to the list index it was placed at. containsValue on this map
     * keeps a second ad out of an occupied slot, and the same map is handed to the news adapter.
     */
    HashMap<NativeExpressADView, Integer> adMap = new HashMap<>();

    private RecordsAdapter recordsAdapter;

    OkHttpClient client;
    /**
     * Credentials picked in transFailure for each Baidu request and used right after to build the
     * signature.
     */
    String appid = "";
    String appSecret = "";

    /**
     * Translations since the last interstitial. It starts at 1, so with Config.translateCount "3"
     * the third call to showResult shows the ad and resets this to 1.
     */
    private int translateCount = 1;

    /**
     * Starts true and is set false only by animationShow. After that, keyboardChanged and
     * swithShow(0) may make ll_document visible again.
     */
    private boolean hideRightTools = true;

    /**
     * Last panel passed to swithShow (0, 1 or 2); read by onHiddenChanged and by the record-reload
     * listener.
     */
    private int showWhat = 0;

    /**
     * Stored praise value, reread in initData and onHiddenChanged. An empty value blocks the
     * history callbacks under the Youdao engine when SHOU_PRAISE is "1".
     */
    String praiseStr = null;

    //临时存储翻译的原文和译文
    private String fromText, toText;

    View line1;

    /**
     * History entries, newest first, shared by RecordsAdapter and the news adapter. The code that
     * changes this list also writes the matching change to the records table.
     */
    private List<RecordsBean> listRecord = new ArrayList<>();

    private DBHelperImp db;

    /**
     * One field shared by every loading dialog. Each new request overwrites it, and the speech and
     * network callbacks dismiss whatever dialog it holds when they finish.
     */
    private MDialog dialog = null;

    /**
     * Whether the scroll listener has currently slid the document bar in.
     */
    private boolean documentShow = false;

    /**
     * Cleared by shieldED after showResult shows an interstitial, and restored by a Timer. This
     * limits showResult to one interstitial per Config.SHOW_AD_TIME seconds.
     */
    private boolean showAD = true;


    /**
     * Consecutive error replies from the Baidu endpoint. A non-zero value also steers
     * baiduTranslate into its key-unavailable branch on the retry.
     */
    private int baiduTranslateNum = 0;

    /**
     * One-based page number requested by getColumnTitle. The scroll listener advances it, and a
     * failed request steps it back.
     */
    private int pageNum = 1;
    //请求下一页时列表的条数，列表变长之前不再请求
    private int pageAskedAt;


    /**
     * Counts completed rating callbacks from haoping().
     */
    private int haoping = 0;
    private boolean haoping_ = false;
    /**
     * Created without an explicit Looper, so it is bound to the thread that constructs the
     * fragment; network callbacks post here so that showResult and view changes run on that
     * thread. what 2 means NiuTrans succeeded with fromText/toText set, what 1 carries the raw
     * Baidu JSON, and what 0 marks a failed request.
     */
    Handler baiduHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {
                baiduTranslateNum = 0;
                // Reads fromText/toText, which returnResult wrote just before sending this
                // message.
                showResult(fromText, toText);
                swithShow(1);
            }
            if (msg.what == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(msg.obj.toString());
                    // A reply carrying error_code counts as a failure and is retried through
                    // baiduTranslate with the current text box content. The counter allows three
                    // retries: with four consecutive errors, the fourth pushes it to 4, the toast
                    // is shown and the counter resets to 0.
                    if (!jsonObject.isNull("error_code")) {
                        jsonObject.getString("error_code");
                        baiduTranslateNum++;
                        if (baiduTranslateNum > 3) {
                            Toast.makeText(getContext(), "翻译时候出现错误，稍后请重试", Toast.LENGTH_LONG).show();
                            baiduTranslateNum = 0;
                        } else {
                            baiduTranslate(et_content.getText().toString());
                        }
                    } else {
                        baiduTranslateNum = 0;
                        // Only the first trans_result element is used; its src and dst become the
                        // shown source and translation.
                        JSONArray transResult = jsonObject.getJSONArray("trans_result");
                        JSONObject jsonObject1 = transResult.getJSONObject(0);
                        String strFrom = jsonObject1.getString("src");
                        String strTo = jsonObject1.getString("dst");
                        showResult(strFrom, strTo);
                        swithShow(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any what other than 1, including the 0 posted from onFailure, leads to a
                // connectivity check.
                IsInternet.checkNetwork(getActivity());
            }
        }
    };


    private ZYIosRateApp _rateApp = null;
    /**
     * Time of the last accepted tap among the voice, talk and photo buttons.
     */
    private long lastClickTime = 0;

    /**
     * Receives the Youdao reply. what 1 carries the body of a 200 response; what 2 comes from
     * onFailure and leads to a connectivity check.
     */
    private Handler youdaoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                String result = (String) msg.obj;
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int errorCode = jsonObject.getInt("errorCode");
                    // errorCode 0 means success. The translation array's strings are joined with
                    // no separator, so ["a","b"] gives "ab", and the query field is shown as the
                    // source.
                    if (errorCode == 0) {
                        JSONArray jsonArray = jsonObject.getJSONArray("translation");
                        String from = jsonObject.getString("query");
                        String toStr = "";
                        for (int i = 0; i < jsonArray.length(); i++) {
                            toStr += jsonArray.getString(i);
                        }
                        swithShow(1);
                        showResult(from, toStr);
                    } else {
                        // Any non-zero errorCode opens the dialog_vb_convert notice, whose
                        // tv_cancel button only dismisses it.
                        new MDialog.Builder(getFragmentManager())
                                .setLayoutRes(R.layout.dialog_vb_convert)
                                .setScreenWidthAspect(getActivity(), 0.75f)
                                .setCancelableOutside(false)
                                .addOnClickListener(R.id.tv_cancel)
                                .setOnViewClickListener(new OnViewClickListener() {
                                    @Override
                                    public void onViewClick(BindViewHolder viewHolder, View view, final MDialog fragment) {
                                        switch (view.getId()) {
                                            case R.id.tv_cancel:
                                                fragment.dismiss();
                                                break;
                                        }
                                    }
                                })
                                .create().show();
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
     * Receives one page of feed items on the fragment's own thread, appends it to list and
     * re-splices ads before refreshing the adapter.
     */
    Handler handlerNews = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                if (msg.obj != null) {
                    list.addAll((List<?>) msg.obj);
                }
                Log.d("=====", "handleMessage: "+Config.SHOW_GDT_YUANSHENG);
                // Ads are spliced only when SHOW_GDT_YUANSHENG is "1"; the same check gates the
                // first initAdvertisement call.
                if ("1".equals(Config.SHOW_GDT_YUANSHENG)) {
                    if (adList != null) {
                        for (int i = 0; i < adList.size(); i++) {
                            // Slots are visited in ascending order, so an ad inserted at a lower
                            // slot already shifts the items that later slots count. With a first
                            // position of 2 and a spacing of 5, ads land at indexes 2, 7 and 12 of
                            // the combined list.
                            int position = GDTUtils.FIRST_AD_POSITION + GDTUtils.ITEMS_PER_AD * i;
                            // An ad goes in only if its slot falls inside the current list and no
                            // ad sits there yet, so slots beyond the loaded items wait for a later
                            // page.
                            if (position < list.size() && !adMap.containsValue(position)) {
                                NativeExpressADView adv = adList.get(i);
                                list.add(position, adv);
                                adMap.put(adv, position);
                            }
                            // When the last loaded ad's slot lies at or before the list end, a
                            // further batch is requested, so the loaded ads keep pace with the
                            // growing feed.
                            if (position <= list.size() && i == adList.size() - 1) initAdvertisement();
                        }
                    }
                }
                // Refreshes after every page even when no ad was inserted, since the new feed
                // items must appear.
                adapter.notifyDataSetChanged();

            }
        }
    };

    /**
     * Hides the soft keyboard for the host window and points the rating helper at this package's
     * store page through a market: URI.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        _rateApp = new ZYIosRateApp(getActivity());
        _rateApp.setJumpUrl("market://details?id=" + getActivity().getPackageName());
    }

    /**
     * Takes the database helper here so that db is ready before onViewCreated calls initData.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_translate_baidu_youdao, container, false);
        db = DBHelperImp.getInstance(getContext());
        return rootView;
    }

    /**
     * Order matters here. The client must exist before initData calls getColumnTitle, initView
     * creates both adapters that initData and the listeners use, and initCilckListener wires views
     * that initView looked up.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        client = new OkHttpClient();
        initView();
        initCilckListener();
        initState();
        initData();
        initParentHiddenChanged();
        if ("1".equals(Config.SHOW_GDT_YUANSHENG)) {
            initAdvertisement();
        }
    }

    // 双引号包裹的 SQL 字符串中把 " 转义为 ""
    private static String escapeSql(String s) {
        // For example, the input He said "hi" becomes He said ""hi"", which reads back as the
        // original text inside a double-quoted literal; null passes through unchanged.
        return s == null ? null : s.replace("\"", "\"\"");
    }

    /**
     * Reloads history and the first feed page. Records are read oldest first and walked backwards
     * so listRecord ends up newest first. pageAskedAt is pinned to the current item count so the
     * scroll listener does not ask for page two until the list grows. praiseStr is refreshed for
     * the history gating.
     */
    private void initData() {
        list.clear();

        listRecord.clear();
        List<Map> recordList = db.queryListMap("select * from records ORDER BY time ASC", null);
        for (int i = recordList.size() - 1; i >= 0; i--) {
            Map map = recordList.get(i);
            RecordsBean recordsBean = new RecordsBean((String) map.get("languageFrom"), (String) map.get("languageTo"), (String) map.get("fromstr"), (String) map.get("result"), (Integer) map.get("collection"));
            listRecord.add(recordsBean);
        }
        recordsAdapter.notifyDataSetChanged();

        pageNum = 1;
        pageAskedAt = adapter.getItemCount();
        getColumnTitle();

        praiseStr = SPUtils.getString(getContext(), "praise", "");
    }

    /**
     * Looks up the views, then wires the feed list with its paging scroll listener and history
     * callbacks, and the records list with its re-translate and favourite-toggle callbacks.
     */
    private void initView() {
        recycler_view = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        line1 = rootView.findViewById(R.id.line1);
        ivVioce = (ImageView) rootView.findViewById(R.id.ivVioce);
        llVoice = (LinearLayout) rootView.findViewById(R.id.llVoice);
        ivTalk = (ImageView) rootView.findViewById(R.id.ivTalk);
        llTalk = (LinearLayout) rootView.findViewById(R.id.llTalk);
        ivPic = (ImageView) rootView.findViewById(R.id.ivPic);
        llPic = (LinearLayout) rootView.findViewById(R.id.llPic);

        rlOperation = (RelativeLayout) rootView.findViewById(R.id.rlOperation);
        et_content = (EditText) rootView.findViewById(R.id.et_content);
        iv_close = (ImageView) rootView.findViewById(R.id.iv_close);
        ll_result = (LinearLayout) rootView.findViewById(R.id.ll_result);
        tv_from = (TextView) rootView.findViewById(R.id.tv_from);
        tv_result = (TextView) rootView.findViewById(R.id.tv_result);
        iv_pronunciation = (ImageView) rootView.findViewById(R.id.iv_pronunciation);
        ll_records = (LinearLayout) rootView.findViewById(R.id.ll_records);
        tv_clear_all = (TextView) rootView.findViewById(R.id.tv_clear_all);
        rv_records = (RecyclerView) rootView.findViewById(R.id.rv_records);

        vs_collection = (ViewSwitcher) rootView.findViewById(R.id.vs_collection);

        ll_document = (LinearLayout) rootView.findViewById(R.id.ll_document);

        ivVioce1 = (ImageView) rootView.findViewById(R.id.ivVioce1);
        ivTalk1 = (ImageView) rootView.findViewById(R.id.ivTalk1);
        ivPic1 = (ImageView) rootView.findViewById(R.id.ivPic1);

        llLine = (LinearLayout) rootView.findViewById(R.id.llLine);

        rl_ad = (RelativeLayout) rootView.findViewById(R.id.rl_ad);
        //新闻列表
        linearLayoutManager = new LinearLayoutManager(getContext());
        recycler_view.setLayoutManager(linearLayoutManager);
        recycler_view.setHasFixedSize(true);
        adapter = new MainPageNewsAdapter(getContext(), list, listRecord,adMap);
        recycler_view.setAdapter(adapter);
        recycler_view.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Requests the next page when the last item is fully visible and the item count
                // has changed since the last request. If page one leaves 25 items, pageAskedAt
                // becomes 25 and further scrolls do nothing until a page grows the list; a failed
                // request sets it to -1 to allow a retry.
                if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1 && adapter.getItemCount() != pageAskedAt) {
                    pageAskedAt = adapter.getItemCount();
                    pageNum++;
                    getColumnTitle();
                }
            }
        });

        // Both history callbacks do nothing while SHOU_PRAISE is "1", no praise value is stored
        // and the Youdao engine is selected.
        adapter.initHistoryCallback(new MainPageNewsAdapter.HistoryCallback() {
            @Override
            public void lookAll() {
                if (Config.SHOU_PRAISE.equals("1")) {
                    if ("".equals(praiseStr) && Config.type_of_translation == 1) {
                        return;
                    }
                }
                swithShow(2);
            }

            @Override
            public void historyBack(String fromstr) {
                if (Config.SHOU_PRAISE.equals("1")) {
                    if ("".equals(praiseStr) && Config.type_of_translation == 1) {
                        return;
                    }
                }
                ll_document.setVisibility(View.GONE);
                et_content.setText(fromstr);
                iv_close.setVisibility(View.VISIBLE);
                // Engine 0 always goes through baiduTranslate. Engine 1 uses Youdao when the
                // target is English and the source is Chinese or auto-detect, or when the target
                // is Chinese with any source; any other pair shows the notice dialog.
                if (Config.type_of_translation == 0) {
                    baiduTranslate(fromstr);
                } else if (Config.type_of_translation == 1) {
                    if (Config.ocrTo.equals("英语") && (Config.ocrFrom.equals("中文") || Config.ocrFrom.equals("自动检测"))) {
                        youdaoTranslate(fromstr);
                    } else if (Config.ocrTo.equals("中文")) {
                        if (Config.ocrFrom.equals("日语") || Config.ocrFrom.equals("韩语") || Config.ocrFrom.equals("法语") || Config.ocrFrom.equals("俄语") || Config.ocrFrom.equals("西班牙语")
                                || Config.ocrFrom.equals("英语") || Config.ocrFrom.equals("自动检测")) {
                            youdaoTranslate(fromstr);

                        } else {
                            youdaoTranslate(fromstr);
                        }
                    } else {
                        showYoudaoNoticeDialog();
                    }
                }
            }
        });

        //历史记录列表
        rv_records.setLayoutManager(new LinearLayoutManager(getContext()));
        rv_records.setHasFixedSize(true);
        recordsAdapter = new RecordsAdapter(getContext(), listRecord);
        rv_records.setAdapter(recordsAdapter);
        // onback retranslates a tapped entry with the same engine routing as historyBack;
        // onCollectionBack flips that entry's favourite flag.
        recordsAdapter.initCallback(new RecordsAdapter.RecordsClickCallback() {
            @Override
            public void onback(String fromstr) {
                ll_document.setVisibility(View.GONE);
                et_content.setText(fromstr);
                if (Config.type_of_translation == 0) {
                    baiduTranslate(fromstr);
                } else if (Config.type_of_translation == 1) {
                    if (Config.ocrTo.equals("英语") && (Config.ocrFrom.equals("中文") || Config.ocrFrom.equals("自动检测"))) {
                        youdaoTranslate(fromstr);
                    } else if (Config.ocrTo.equals("中文")) {
                        if (Config.ocrFrom.equals("日语") || Config.ocrFrom.equals("韩语") || Config.ocrFrom.equals("法语") || Config.ocrFrom.equals("俄语") || Config.ocrFrom.equals("西班牙语")
                                || Config.ocrFrom.equals("英语") || Config.ocrFrom.equals("自动检测")) {
                            youdaoTranslate(fromstr);

                        } else {
                            youdaoTranslate(fromstr);
                        }
                    } else {
                        showYoudaoNoticeDialog();
                    }
                }
            }

            @Override
            public void onCollectionBack(int position) {
                String fromStr = listRecord.get(position).getFrom();
                String toStr = listRecord.get(position).getResult();
                // Marking as favourite sets the flag on every records row with this source text
                // and adds a collection row of type 0 with both texts. Unmarking clears the flag
                // and deletes the collection row matching both texts.
                if (listRecord.get(position).getCollection() == 0) {
                    listRecord.get(position).setCollection(1);
                    db.execSQL("UPDATE records SET collection = 1 WHERE fromstr=\"" + escapeSql(fromStr) + "\"");
                    db.insert("collection", new String[]{"type", "languageFrom", "languageTo", "strFrom", "strTo"}, new Object[]{0, listRecord.get(position).getLanguageFrom(), listRecord.get(position).getLanguageTo(), fromStr, toStr});
                } else {
                    listRecord.get(position).setCollection(0);
                    db.execSQL("UPDATE records SET collection = 0 WHERE fromstr= \"" + escapeSql(fromStr) + "\"");
                    db.delete("collection", new String[]{"strFrom", "strTo"}, new String[]{fromStr, toStr});

                }
            }
        });
    }

    /**
     * Registers click and focus handlers. The host activity's translate and delete buttons get
     * their listeners later, in keyboardChanged.
     */
    private void initCilckListener() {
        iv_pronunciation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a non-dismissable-outside "synthesizing" dialog, then speaks the
                // translation. An empty KDXF_VOICE_NAME selects NuanceSpeechUtils when a
                // NAUANCE_LANGUAGE is set; otherwise KDXFUtils is called with the value stored
                // under Hawk key KDXF_VS, default "50". Each path dismisses the dialog when speech
                // finishes or when no language is available.
                View inflate = LayoutInflater.from(getContext()).inflate(R.layout.dialog_loading1, null);
                ((TextView) inflate.findViewById(R.id.tv_text)).setText("正在合成。。。。");
                dialog = new MDialog.Builder(getFragmentManager())
                        .setDialogView(inflate)
                        .setHeight(400)
                        .setWidth(600)
                        .setCancelableOutside(false)
                        .setCancelable(true)
                        .create().show();
                if (Config.KDXF_VOICE_NAME.equals("")) {
                    if (Config.NAUANCE_LANGUAGE != null && Config.NAUANCE_LANGUAGE.length() > 0) {
                        NuanceSpeechUtils.getInstances(getActivity()).speak(tv_result.getText().toString().trim(), new NuanceSpeechUtils.OnNuanceFinishCallBack() {
                            @Override
                            public void onBack() {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        dialog.dismiss();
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
        });

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With text present, the box is cleared and the history panel shown. With an empty
                // box, a tap leaves editing: it drops focus, hides the keyboard and returns to the
                // default panel.
                if (et_content.getText().toString() != null && et_content.getText().toString().length() > 0) {
                    et_content.setText("");
                    swithShow(2);

                } else {
                    et_content.clearFocus();
                    UIUtils.hideSoftKeyboard(getActivity());
                    swithShow(0);

                }
            }
        });

        llVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // translate_times is shared app-wide and compared with the online fanyicishu value
                // in keyboardChanged. These taps therefore advance the interstitial counter, even
                // when the debounce then drops the tap.
                TranslateApp.translate_times++;
                //防止快速点击、时间差大于 1 秒才响应点击事件
                long curTime = System.currentTimeMillis();
                // lastClickTime is shared by the voice, talk and photo buttons, so a tap on any of
                // them blocks all three for one second.
                if (curTime - lastClickTime > 1000) {
                    lastClickTime = curTime;
                    Intent intent = new Intent(getContext(), VioceActivity.class);
                    startActivity(intent);
                }
            }
        });

        llTalk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TranslateApp.translate_times++;
                //防止快速点击、时间差大于 1 秒才响应点击事件
                long curTime = System.currentTimeMillis();
                if (curTime - lastClickTime > 1000) {
                    lastClickTime = curTime;
                    Intent intent = new Intent(getContext(), DialogueActivity.class);
                    // Request code 100 makes onActivityResult show an interstitial when the
                    // dialogue screen returns.
                    startActivityForResult(intent, 100);
                }
            }
        });

        llPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TranslateApp.translate_times++;
                boolean cameraGranted = PermisionUtils.vertifyCamera(getActivity());//拍照
                boolean storageGranted = PermisionUtils.verifyStoragePermissions(getActivity());//读取内存卡
                // The non-short-circuit & means both permission helpers are called even when the
                // first returns false.
                if (storageGranted & cameraGranted) {
                    //防止快速点击、时间差大于 1 秒才响应点击事件
                    long curTime = System.currentTimeMillis();
                    if (curTime - lastClickTime > 1000) {
                        lastClickTime = curTime;
                        Intent intent = new Intent(getContext(), PhotographAcitivty.class);
                        startActivityForResult(intent, 100);
                    }
                }
            }
        });

        // The ivVioce1, ivTalk1 and ivPic1 shortcuts open the same screens without the debounce or
        // the translate_times count.
        ivVioce1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), VioceActivity.class);
                startActivity(intent);
            }
        });

        ivTalk1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), DialogueActivity.class);
                startActivityForResult(intent, 100);
            }
        });

        ivPic1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean cameraGranted = PermisionUtils.vertifyCamera(getActivity());//拍照
                boolean storageGranted = PermisionUtils.verifyStoragePermissions(getActivity());//读取内存卡
                if (storageGranted & cameraGranted) {
                    Intent intent = new Intent(getContext(), PhotographAcitivty.class);
                    startActivityForResult(intent, 100);
                }
            }
        });

        et_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Every focus change re-applies the panel layout and re-installs the host toolbar
                // listeners.
                keyboardChanged();
            }
        });

        tv_clear_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the in-memory history and the records table; rows in the collection
                // table are left in place.
                listRecord.clear();
                recordsAdapter.notifyDataSetChanged();
                adapter.notifyDataSetChanged();
                db.execSQL("delete from records");
            }
        });

        // Toggles the favourite flag of the record whose source text matches the text box. The
        // last listRecord element is tested first; otherwise entries are scanned from the front
        // and the first match is toggled. Star child 0 means not collected, 1 collected.
        // listRecord must be non-empty, because its last element is read first.
        vs_collection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fromStr = et_content.getText().toString();
                String toStr = tv_result.getText().toString();
                if (listRecord.get(listRecord.size() - 1).getFrom().equals(fromStr)) {
                    if (listRecord.get(listRecord.size() - 1).getCollection() == 0) {
                        listRecord.get(listRecord.size() - 1).setCollection(1);
                        vs_collection.setDisplayedChild(1);
                        db.execSQL("UPDATE records SET collection = 1 WHERE fromstr=\"" + escapeSql(fromStr) + "\"");
                        db.insert("collection", new String[]{"type", "languageFrom", "languageTo", "strFrom", "strTo"}, new Object[]{0, listRecord.get(listRecord.size() - 1).getLanguageFrom(), listRecord.get(listRecord.size() - 1).getLanguageTo(), fromStr, toStr});
                    } else {
                        listRecord.get(listRecord.size() - 1).setCollection(0);
                        vs_collection.setDisplayedChild(0);
                        db.execSQL("UPDATE records SET collection = 0 WHERE fromstr= \"" + escapeSql(fromStr) + "\"");
                        db.delete("collection", new String[]{"strFrom", "strTo"}, new String[]{fromStr, toStr});

                    }
                } else {
                    for (int i = 0; i < listRecord.size(); i++) {
                        if (listRecord.get(i).getFrom().equals(fromStr)) {
                            if (listRecord.get(i).getCollection() == 0) {
                                listRecord.get(i).setCollection(1);
                                vs_collection.setDisplayedChild(1);
                                db.execSQL("UPDATE records SET collection = 1 WHERE fromstr= \"" + escapeSql(fromStr) + "\"");
                                db.insert("collection", new String[]{"type", "languageFrom", "languageTo", "strFrom", "strTo"}, new Object[]{0, listRecord.get(i).getLanguageFrom(), listRecord.get(i).getLanguageTo(), fromStr, toStr});
                            } else {
                                listRecord.get(i).setCollection(0);
                                vs_collection.setDisplayedChild(0);
                                db.execSQL("UPDATE records SET collection = 0 WHERE fromstr = \"" + escapeSql(fromStr) + "\"");
                                db.delete("collection", new String[]{"strFrom", "strTo"}, new String[]{fromStr, toStr});

                            }
                            break;
                        }
                    }
                }

            }
        });

        //把列表的触摸事件同时转给操作区
        recycler_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rlOperation.dispatchTouchEvent(event);
                // Returning false leaves the event unconsumed, so the list still scrolls while
                // rlOperation receives the same gesture.
                return false;
            }
        });

        // Enters edit mode: focuses the text box, forces the keyboard visible, swaps the host's
        // rg_root bar for its ll_operation bar and opens the history panel. The host must be an
        // AppCompatActivity holding both views.
        rlOperation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyboard(et_content);
                et_content.setFocusable(true);
                et_content.setFocusableInTouchMode(true);
                et_content.requestFocus();
                // 显示输入法
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                AppCompatActivity mainActivity = (AppCompatActivity) getActivity();

                LinearLayout llOpertion = (LinearLayout) mainActivity.findViewById(R.id.ll_operation);
                RadioGroup rgRadio = (RadioGroup) mainActivity.findViewById(R.id.rg_root);
                llOpertion.setVisibility(View.VISIBLE);
                rgRadio.setVisibility(View.GONE);

                iv_close.setVisibility(View.VISIBLE);
                ll_document.setVisibility(View.GONE);
                swithShow(2);
            }
        });

    }

    /**
     * Focuses the view before asking for the soft keyboard; nothing happens if the input method
     * service is unavailable.
     */
    public static void showKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            view.requestFocus();
            inputManager.showSoftInput(view, 0);
        }
    }

    /**
     * Watches how far the header at adapter position 0 has scrolled, to tint the line bar and
     * slide the document bar in or out.
     */
    private void initState() {
        recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // findViewByPosition returns null once the header has been recycled off screen,
                // and then neither state changes.
                View topView = linearLayoutManager.findViewByPosition(0);
                if (topView != null) {
                    // The line bar takes the T_DB colour once the header's top is at least 130 px
                    // above the bar's top, and turns transparent again below that.
                    if (topView.getTop() + 130 <= llLine.getTop()) {
                        llLine.setBackgroundColor(getResources().getColor(R.color.T_DB));
                    } else {
                        llLine.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
                    }
                    // documentShow makes each animation run once per crossing of the point 5 px
                    // below the voice icon, rather than on every scroll event.
                    if (topView.getTop() <= ivVioce.getBottom() + 5) {
                        if (!documentShow) {
                            animationShow();
                            documentShow = true;
                        }

                    } else {
                        if (documentShow) {
                            animationHide();
                            documentShow = false;
                        }

                    }
                }

            }
        });

    }

    /**
     * Slides ll_document back to its resting offset over 180 ms and clears hideRightTools, which
     * no code in this class sets back to true.
     */
    private void animationShow() {
        hideRightTools = false;
        ll_document.setVisibility(View.VISIBLE);
        ll_document.animate().setInterpolator(new AccelerateInterpolator(1)).setDuration(180).translationY(0);
    }

    /**
     * Shifts ll_document upward over 180 ms by a distance equal to its right-edge coordinate,
     * while leaving it VISIBLE.
     */
    private void animationHide() {
        ll_document.setVisibility(View.VISIBLE);
        ll_document.animate().translationY(-ll_document.getRight()).setInterpolator(new LinearInterpolator()).setDuration(180);

    }

    /**
     * Switches between edit mode and browse mode. Edit mode (text box focused) shows the operation
     * bar, the close icon and the history panel. Browse mode shows the bottom radio bar, plus the
     * document bar only if scrolling has shown it before. Each call re-assigns the host's
     * translate and delete buttons, replacing their previous listeners.
     */
    private void keyboardChanged() {
        AppCompatActivity mainActivity = (AppCompatActivity) getActivity();

        LinearLayout llOpertion = (LinearLayout) mainActivity.findViewById(R.id.ll_operation);
        RadioGroup rgRadio = (RadioGroup) mainActivity.findViewById(R.id.rg_root);
        TextView tvDelete = (TextView) mainActivity.findViewById(R.id.tv_delete);
        TextView tvTranslate = (TextView) mainActivity.findViewById(R.id.tv_translate);

        if (et_content.hasFocus()) {
            llOpertion.setVisibility(View.VISIBLE);
            rgRadio.setVisibility(View.GONE);

            iv_close.setVisibility(View.VISIBLE);
            ll_document.setVisibility(View.GONE);
            swithShow(2);
        } else {
            llOpertion.setVisibility(View.GONE);
            rgRadio.setVisibility(View.VISIBLE);

            iv_close.setVisibility(View.GONE);
            if (!hideRightTools) {
                ll_document.setVisibility(View.VISIBLE);
            }
        }
        tvTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String content = et_content.getText().toString();
                if (content != null && !"".equals(content)) {
                    TranslateApp.translate_times++;
                    Date date=new Date(System.currentTimeMillis());
                    Date interval= new Date(TranslateApp.interval_times);
                    // Elapsed whole seconds since the last interstitial; for 2500 ms this gives
                    // (1500 / 1000) + 1 = 2.
                    long time = ((date.getTime() - interval.getTime())-1000) / 1000+1;
                    // An interstitial is shown only when the shared counter equals the online
                    // fanyicishu value and more than SHOW_AD_TIME seconds have passed. Both the
                    // counter and the timestamp then restart.
                    if (ZYParamOnline.getInstance().getParamOf("fanyicishu").equals(String.valueOf(TranslateApp.translate_times)) && (time > Long.parseLong(ZYParamOnline.getInstance().getParamOf("SHOW_AD_TIME")))){
                        ZYAGInitializer.showInterstitial("插屏");
                        TranslateApp.translate_times = 0;
                        TranslateApp.interval_times = System.currentTimeMillis();
                    }
                    if (Config.type_of_translation == 0) {
                        baiduTranslate(content);
                    } else if (Config.type_of_translation == 1) {
                        if (Config.ocrTo.equals("英语") && (Config.ocrFrom.equals("中文") || Config.ocrFrom.equals("自动检测"))) {
                            youdaoTranslate(content);
                        } else if (Config.ocrTo.equals("中文")) {
                            if (Config.ocrFrom.equals("日语") || Config.ocrFrom.equals("韩语") || Config.ocrFrom.equals("法语") || Config.ocrFrom.equals("俄语") || Config.ocrFrom.equals("西班牙语") || Config.ocrFrom.equals("英语") || Config.ocrFrom.equals("自动检测")) {
                                youdaoTranslate(content);
                            } else {
                                youdaoTranslate(content);
                            }
                        } else {
                            showYoudaoNoticeDialog();
                        }

                    }
                } else {
                    // Empty input only raises a toast; no request is sent.
                    Toast.makeText(getContext(), "请输入翻译内容", Toast.LENGTH_LONG).show();
                }
            }
        });

        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                et_content.setText("");
            }
        });
    }

    /**
     * Shows both texts and records them. If a records row with this source exists, it is
     * overwritten with the new result, languages and time, and its listRecord entry moves to the
     * front keeping its favourite flag. Otherwise a row is inserted, flagged 1 when the collection
     * table already holds this exact source and translation pair.
     */
    private void showResult(String strFrom, String strTo) {
        tv_from.setText(strFrom);
        tv_result.setText(strTo);
        List<Map> records = db.queryListMap("select fromstr from records where fromstr = \"" + escapeSql(strFrom) + "\"", null);
        long date = System.currentTimeMillis();
        if (records.size() != 0) {
            db.execSQL("UPDATE records SET fromstr = \"" + escapeSql(strFrom) + "\", result=\"" + escapeSql(strTo) + "\",languageFrom=\"" + Config.ocrFrom + "\",languageTo=\"" + Config.ocrTo + "\",time=\"" + date + "\" WHERE fromstr=\"" + escapeSql(strFrom) + "\"");
            int collection = 0;
            for (int i = 0; i < listRecord.size(); i++) {
                if (strFrom.equals(listRecord.get(i).getFrom())) {
                    collection = listRecord.get(i).getCollection();
                    listRecord.remove(i);
                    break;
                }
            }
            listRecord.add(0, new RecordsBean(Config.ocrFrom, Config.ocrTo, strFrom, strTo, collection));
        } else {
            int collection = 0;
            List<Map> collectionList = db.queryListMap("select strFrom from collection where strFrom = \"" + escapeSql(strFrom) + "\" AND strTo = \"" + escapeSql(strTo) + "\"", null);
            if (collectionList.size() > 0) {
                collection = 1;
            }
            db.execSQL("INSERT  OR REPLACE INTO records (fromstr, result,languageFrom,languageTo,collection,time) VALUES(\"" + escapeSql(strFrom) + "\",\"" + escapeSql(strTo) + "\",\"" + Config.ocrFrom + "\",\"" + Config.ocrTo + "\"," + collection + ",\"" + date + "\")");
            listRecord.add(0, new RecordsBean(Config.ocrFrom, Config.ocrTo, strFrom, strTo, collection));
        }
        // Both branches put strFrom at index 0, so the star here mirrors that entry's flag.
        if (listRecord.get(0).getFrom().equals(strFrom)) {
            if (listRecord.get(0).getCollection() == 0) {
                vs_collection.setDisplayedChild(0);
            } else {
                vs_collection.setDisplayedChild(1);
            }
        }

        recordsAdapter.notifyDataSetChanged();
        adapter.notifyDataSetChanged();

        // With SHOU_PRAISE "1", the Nth translation shows an interstitial if showAD allows it, and
        // shieldED then blocks further ones. While blocked, the counter keeps growing, so the ad
        // fires on the first translation after the window ends.
        if (Config.SHOU_PRAISE.equals("1")) {
            if (translateCount >= Integer.parseInt(Config.translateCount) && showAD) {
                ZYAGInitializer.showInterstitial("插屏", getActivity());
                translateCount = 1;
                shieldED();
            } else {
                translateCount++;
            }
        }

    }

    /**
     * Adds the text length to the stored usage count before choosing a path; a stored "995" plus a
     * 5-character text gives 1000. The first branch runs when no baiduAppId is stored, the second
     * when the limit is at or below the count (a limit of 1000 triggers it in that example), and
     * the third on a retry after an error reply. Each of these hands control to GetKeyUtils, whose
     * back() continues with baiduTranslateFroResult and whose error() drops the request.
     */
    private void baiduTranslate(String content) {
        int temp = Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiCount", "0")) + content.length();
        SPUtils.putString(getContext(), "baidufanyiCount", "" + temp);
        if (SPUtils.getString(getContext(), "baiduAppId", "").equals("")) {
            GetKeyUtils.haveNoKey(getContext(), new GetKeyUtils.MCallBck() {
                @Override
                public void back() {
                    baiduTranslateFroResult(content);
                }

                @Override
                public void error() {

                }
            });
        } else if (!SPUtils.getString(getContext(), "baiduAppId", "").equals("") && Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiLimit", "0")) <= Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiCount", "0"))) {
            GetKeyUtils.keyRestLengthLess(getContext(), SPUtils.getString(getContext(), "baiduAppId", ""), Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiCount", "0")), Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiLimit", "0")), new GetKeyUtils.MCallBck() {
                @Override
                public void back() {
                    baiduTranslateFroResult(content);
                }

                @Override
                public void error() {

                }
            });
        } else if (baiduTranslateNum > 0 && !SPUtils.getString(getContext(), "baiduAppId", "").equals("") && Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiLimit", "0")) > Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiCount", "0"))) {
            GetKeyUtils.keyUnavailable(getContext(), SPUtils.getString(getContext(), "baiduAppId", ""), Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiCount", "0")), Integer.parseInt(SPUtils.getString(getContext(), "baidufanyiLimit", "0")), new GetKeyUtils.MCallBck() {
                @Override
                public void back() {
                    baiduTranslateFroResult(content);
                }

                @Override
                public void error() {

                }
            });
        } else {
            baiduTranslateFroResult(content);
        }
    }

    /**
     * Tries NiuTrans first with Config.FROM and Config.TO; only transFailure falls through to the
     * signed Baidu POST.
     */
    private void baiduTranslateFroResult(String content) {

        // 先用小牛翻译，失败时改用百度翻译
        NiuTrans.niuTrans(Config.FROM, Config.TO, content, new NiuTrans.ResultCallBack() {
            @Override
            public void returnResult(String strFrom, String strTo) {
                fromText = strFrom;
                toText = strTo;
                Message msg = new Message();
                msg.what = 2;
                baiduHandler.sendMessage(msg);
            }

            @Override
            public void transFailure() {

                View inflate = LayoutInflater.from(getContext()).inflate(R.layout.dialog_loading1, null);
                ((TextView) inflate.findViewById(R.id.tv_text)).setText("正在翻译。。。。");
                dialog = new MDialog.Builder(getFragmentManager())
                        .setLayoutRes(R.layout.dialog_loading1)
                        .setDialogView(inflate)
                        .setHeight(400)
                        .setWidth(600)
                        .setCancelableOutside(false)
                        .setCancelable(true)
                        .create().show();
                //翻译 key
                if (Config.BAIDU_APP_ID.length() > 1 && Config.BAIDU_APP_SECRET.length() > 1) {
                    // The configured pair is used when both parts are longer than one character,
                    // then the TEMP pair under the same test, then fixed literals.
                    appid = Config.BAIDU_APP_ID;
                    appSecret = Config.BAIDU_APP_SECRET;
                } else {
                    if (Config.BAIDU_APP_ID_TEMP.length() > 1 && Config.BAIDU_APP_SECRET_TEMP.length() > 1) {
                        appid = Config.BAIDU_APP_ID_TEMP;
                        appSecret = Config.BAIDU_APP_SECRET_TEMP;
                    } else {
                        appid = "YOUR_BAIDU_APP_ID";
                        appSecret = "YOUR_BAIDU_APP_SECRET";
                    }
                }

                // The salt is a random non-negative int. The sign is the MD5 of appid, query, salt
                // and secret concatenated in that order, so changing any of these fields requires
                // recomputing it.
                String salt = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));
                String sign = MD5Code.MD5(appid + content + salt + appSecret);
                RequestBody body = new FormBody.Builder()
                        .add("q", content)
                        .add("from", Config.FROM)
                        .add("to", Config.TO)
                        .add("appid", appid)
                        .add("salt", salt)
                        .add("sign", sign)
                        .build();
                Request request = new Request.Builder()
                        .url("http://api.fanyi.baidu.com/api/trans/vip/translate")
                        .post(body)
                        .build();
                // The loading dialog is dismissed in both callbacks. The body is posted as what 1
                // for baiduHandler to parse, and a transport failure posts what 0.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Message msg = new Message();
                        msg.what = 0;
                        baiduHandler.sendMessage(msg);
                        dialog.dismiss();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The whole body is read once whatever the HTTP status; a body that is not
                        // JSON ends in the handler's JSONException catch.
                        String result = response.body().string();
                        Log.e("----baiduResult", result);
                        dialog.dismiss();
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = result;
                        baiduHandler.sendMessage(msg);
                    }
                });
            }
        });

    }

    /**
     * Builds a two-button rating prompt. setButton and setButton2 fill the positive and negative
     * buttons, so only "我要评论" leads to RateWithUrl, whose callback increments haoping and thanks
     * the user.
     */
    private void haoping() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: // 下次再说
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        break;
                    case DialogInterface.BUTTON_POSITIVE: // 我要评论
                        _rateApp.RateWithUrl(new ZYIosRateCall() {
                            @Override
                            public void rateGameCallBack() {
                                haoping++;
                                Toast.makeText(getContext(), "感谢您的评价", Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            }
        };
        AlertDialog IosTishi = new AlertDialog.Builder(getContext()).create();
        IosTishi.setTitle("好评");
        IosTishi.setMessage("您的鼓励是我们最大的动力，您的吐槽是我们最珍贵的建议");
        IosTishi.setButton("我要评论", listener);
        IosTishi.setButton2("下次再说", listener);
        IosTishi.show();
    }

    /**
     * Notice shown for language pairs the Youdao routing rejects; any click routed to the listener
     * dismisses it.
     */
    private void showYoudaoNoticeDialog() {
        new MDialog.Builder(getFragmentManager())
                .setLayoutRes(R.layout.dialog_vb_convert)
                .setScreenWidthAspect(getActivity(), 0.7f)
                .addOnClickListener(R.id.tv_cancel)
                .setOnViewClickListener(new OnViewClickListener() {
                    @Override
                    public void onViewClick(BindViewHolder viewHolder, View view, final MDialog fragment) {
                        fragment.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Shows a loading dialog and sends a GET with the URI-encoded text as q. A 200 body goes to
     * youdaoHandler as what 1; any other status closes the response and toasts on the handler's
     * thread; a transport failure posts what 2.
     */
    private void youdaoTranslate(String content) {
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.dialog_loading1, null);
        ((TextView) inflate.findViewById(R.id.tv_text)).setText("正在翻译。。。。");
        dialog = new MDialog.Builder(getFragmentManager())
                .setLayoutRes(R.layout.dialog_loading1)
                .setDialogView(inflate)
                .setHeight(400)
                .setWidth(600)
                .setCancelableOutside(false)
                .setCancelable(true)
                .create().show();
        String url = "http://fanyi.youdao.com/openapi.do?keyfrom=YOUR_KEYFROM&key=YOUR_YOUDAO_KEY&type=data&doctype=json&version=1.1&q=" + Uri.encode(content);
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = new Message();
                msg.what = 2;
                youdaoHandler.sendMessage(msg);
                dialog.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dialog.dismiss();
                if (response.code() == 200) {
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = response.body().string();
                    youdaoHandler.sendMessage(msg);
                } else {
                    response.close();
                    youdaoHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "网络访问错误", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        // This count runs when the request is sent, and showResult counts again on success. With
        // SHOU_PRAISE "1", a successful Youdao translation therefore advances translateCount by
        // two. The test here is equality and does not consult showAD.
        if (Config.SHOU_PRAISE.equals("1")) {
            if (translateCount == Integer.parseInt(Config.translateCount)) {
                ZYAGInitializer.showInterstitial("插屏", getActivity());
                translateCount = 1;
            } else {
                translateCount++;
            }
        }
    }

    /**
     * Records the panel in showWhat, then sets the visibility of the operation area, feed, result
     * panel, history panel and close icon. Only panel 0 may bring back ll_document, and only after
     * scrolling has shown it.
     */
    private void swithShow(int type) {
        showWhat = type;
        //0 默认    1 结果界面    2  历史记录
        if (type == 0) {
            rlOperation.setVisibility(View.VISIBLE);
            recycler_view.setVisibility(View.VISIBLE);
            ll_result.setVisibility(View.GONE);
            ll_records.setVisibility(View.GONE);
            iv_close.setVisibility(View.GONE);
            if (!hideRightTools) {
                ll_document.setVisibility(View.VISIBLE);
            }
        } else if (type == 1) {
            rlOperation.setVisibility(View.GONE);
            recycler_view.setVisibility(View.GONE);
            ll_result.setVisibility(View.VISIBLE);
            ll_records.setVisibility(View.GONE);
            iv_close.setVisibility(View.VISIBLE);
        } else if (type == 2) {
            rlOperation.setVisibility(View.GONE);
            recycler_view.setVisibility(View.GONE);
            ll_result.setVisibility(View.GONE);
            ll_records.setVisibility(View.VISIBLE);
            iv_close.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Fetches ten feed items from the news list endpoint. A reply with errno 0 is parsed with Gson
     * and its data.res list is posted to handlerNews; a transport failure is ignored.
     */
    private void getNews() {
        String url = "http://openapi.look.360.cn/v2/list?u=" + NewsUtils.getUid(getContext()) + "&n=" +
                "10" + "&sign=YOUR_SIGN&access_token=" + Config.ACCESS_TOKEN + "&c=youlike&f=json&version=" + NewsUtils.getLocalVersion(getContext()) + "&device=0&sv=" +
                1 + "&usid=" + NewsUtils.getUsid();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                JSONObject jsonObject1 = null;
                try {
                    jsonObject1 = new JSONObject(json);
                    int errno = jsonObject1.getInt("errno");
                    if (errno == 0) {
                        News360Bean news360Bean = new Gson().fromJson(json, News360Bean.class);
                        Log.e("----news", json);
                        handlerNews.obtainMessage(0, news360Bean.getData().getRes()).sendToTarget();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call call, IOException e) {

            }
        });


    }

    /**
     * Posts pageNo = pageNum with pageSize 20, and a reply with status "0" sends its parsed data
     * list to handlerNews. On failure, pageNum is stepped back and pageAskedAt set to -1, which
     * never equals an item count, so the next scroll to the bottom retries the same page.
     */
    private void getColumnTitle() {
        RequestBody body = new FormBody.Builder()
                .add("pageSize", "20")
                .add("pageNo", "" + pageNum)
                .build();
        Request request = new Request.Builder()
                .url("http://translate-api.example/ZYTranslate-api/V1/articleController/getInformationByPage")
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                pageNum--;
                pageAskedAt = -1;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                Log.e("----title", json);
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getString("status").equals("0")) {
                        ColumnTitleBean columnTitleBean = new Gson().fromJson(json, ColumnTitleBean.class);
                        handlerNews.obtainMessage(0, columnTitleBean.getData()).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });
    }


    /**
     * On becoming visible, hides the keyboard, shows the close icon and hides the document bar
     * unless the default panel is active, and rereads the stored praise value that gates the
     * history callbacks.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            UIUtils.hideSoftKeyboard(getActivity());
            if (showWhat != 0) {
                iv_close.setVisibility(View.VISIBLE);
                ll_document.setVisibility(View.GONE);
            }
            praiseStr = SPUtils.getString(getContext(), "praise", "");
        }

    }

    /**
     * Registers with MonitorUtils. When Config.recordChanged has been set, the listener clears it
     * and reloads listRecord newest first from the records table, refreshing the star if the
     * result panel is open. That step reads listRecord.get(0), so the table must not be empty
     * while the result panel shows.
     */
    private void initParentHiddenChanged() {
        MonitorUtils.getInstance().initHidenChangeListener(new MonitorUtils.IHidenChangeListener() {
            @Override
            public void change() {
                if (Config.recordChanged) {
                    Config.recordChanged = false;
                    listRecord.clear();
                    List<Map> recordList = db.queryListMap("select * from records ORDER BY time ASC", null);
                    for (int i = recordList.size() - 1; i >= 0; i--) {
                        Map map = recordList.get(i);
                        RecordsBean recordsBean = new RecordsBean((String) map.get("languageFrom"), (String) map.get("languageTo"), (String) map.get("fromstr"), (String) map.get("result"), (Integer) map.get("collection"));
                        listRecord.add(recordsBean);
                    }
                    recordsAdapter.notifyDataSetChanged();
                    if (showWhat == 1) {
                        if (listRecord.get(0).getCollection() == 0) {
                            vs_collection.setDisplayedChild(0);
                        } else {
                            vs_collection.setDisplayedChild(1);
                        }
                    }
                }
            }
        });
    }


    /**
     * Requests a batch of native ads. Loaded views are appended to adList and placed with the same
     * slot rule as handlerNews, skipping slots beyond the list or already filled; onNoAD only
     * logs.
     */
    private void initAdvertisement() {
        GDTUtils.getInstances(getContext()).initNativeExpressAD(new GDTUtils.INativeExpressADCallback() {
            @Override
            public void onNoAD() {
                Log.e("广告", "没有广告");
            }

            @Override
            public void onADLoaded(List<NativeExpressADView> adList) {
                Log.e("广告", "有广告");
                TranslateBaiduYoudaoFragment.this.adList.addAll(adList);

                if (list != null) {
                    for (int i = 0; i < TranslateBaiduYoudaoFragment.this.adList.size(); i++) {
                        int position = GDTUtils.FIRST_AD_POSITION + GDTUtils.ITEMS_PER_AD * i;
                        NativeExpressADView adv = TranslateBaiduYoudaoFragment.this.adList.get(i);
                        if (position < list.size() && !adMap.containsValue(position)) {
                            list.add(position, adv);
                            adMap.put(adv, position);
                        }
                    }
                    if (list.size() > 0) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

    }



    /**
     * Blocks showResult's interstitial for Config.SHOW_AD_TIME seconds. The Timer thread sets
     * showAD back to true, and the guard keeps a second timer from starting while one is pending.
     */
    private void shieldED() {
        if (showAD) {
            showAD = false;

            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    showAD = true;

                }
            }, Config.SHOW_AD_TIME * 1000);
        }
    }

    /**
     * Request code 100 comes from the dialogue and photo screens. When either returns, an
     * interstitial is shown if SHOU_PRAISE is "1", whatever the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100) {
            if (Config.SHOU_PRAISE.equals("1")) {
                ZYAGInitializer.showInterstitial("插屏", getActivity());
            }
        }
    }

    /**
     * Forwards onResume to the rating helper created in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (_rateApp != null) {
            _rateApp.onResume();
        }
    }

}
