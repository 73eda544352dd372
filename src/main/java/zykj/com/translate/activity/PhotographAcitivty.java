/*
 * Runs a camera screen for photo translation: it shows a live preview, lets the user choose a
 * source and a target language, and sends a captured or gallery image path to IMGEditActivity. The
 * camera is opened in onResume, attached to the SurfaceView through the SurfaceHolder callbacks,
 * and released in onStop or surfaceDestroyed. The two label views tv_from and tv_to hold the
 * chosen languages. configLg reads them, resolves their beans, saves them with Hawk and rebuilds
 * the picker list. onStart calls configLg before any picker can open, because the picker reads the
 * beans it sets.
 */
package zykj.com.translate.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.IHardwareService;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.bean.LanguageFlagBean;
import zykj.com.translate.utils.ConfigLgUtils;
import zykj.com.translate.utils.GetKeyUtils;
import zykj.com.translate.utils.IsInternet;
import zykj.com.translate.utils.SPUtils;
import zykj.com.translate.view.MDialog.MDialog;
import zykj.com.translate.view.MDialog.base.BindViewHolder;
import zykj.com.translate.view.MDialog.base.TBaseAdapter;
import zykj.com.translate.view.MDialog.list.MNormalListDialog;

/**
 * Implements SurfaceHolder.Callback so that the preview surface's lifecycle decides when the
 * camera preview is attached and when the camera is released.
 */
public class PhotographAcitivty extends AppCompatActivity implements SurfaceHolder.Callback {
    private ImageView iv_back;
    private LinearLayout ll_back;
    private TextView tv_from;
    private TextView tv_to;
    private LinearLayout ll_from;
    private LinearLayout ll_to;
    private ImageView iv_exchange;
    private SurfaceView surface_view_camera;
    private RadioButton rb_album;
    private RadioButton rb_take_pic;
    private RadioButton rb_lighting;
    /**
     * Opened through getCustomCamera in onResume and set back to null whenever it is released; the
     * focus and flash handlers treat null as "no camera held".
     */
    private Camera mCamera;
    /**
     * Set in initView; onResume reuses it to restart the preview when the surface already exists.
     */
    private SurfaceHolder mHolder;
    /**
     * Hawk keys for the last source and target labels; configLg writes both and onStart reads them
     * back.
     */
    private static final String TO_KEY = "to_key";
    private static final String FROM_KEY = "from_key";
    /**
     * Request code that onActivityResult matches to recognise the gallery pick.
     */
    private static final int PHOTO_REQUEST_GALLERY = 1;// 从相册中选择
    private boolean isFirstStart;//是不是第一次进入
    /**
     * The picker currently shown; each showLgSelectDialog call replaces it, and its close button
     * dismisses it.
     */
    private MDialog dialog = null;
    /**
     * Rows of the picker; the adapter holds this same list, so when initLanguage clears and
     * refills it, notifyDataSetChanged shows the new rows.
     */
    private List<LanguageFlagBean> listLanguage = new ArrayList<>();
    /**
     * Which side the picker edits; showLgSelectDialog(0) or (1) makes exactly one of the two true,
     * and both start false.
     */
    private boolean leftSelect = false;
    private boolean rightSelect = false;
    /**
     * Beans resolved from the label text by configLg; the picker reads their flag image and getCh
     * name, so they must be set before a dialog opens.
     */
    private LanguageFlagBean languageFlagBeanFrom;
    private LanguageFlagBean languageFlagBeanTo;
    /**
     * Label text cached by the last configLg; the swap paths write these back crosswise into the
     * labels.
     */
    private String translateFrom, translateTo;
    private ConfigLgUtils configLgUtils = ConfigLgUtils.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects a window feature request once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//此处去掉标题栏
        //此处设置没有状态栏（全屏效果）
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_photograph);
        // Hides any action bar the AppCompat theme supplies, so the preview fills the screen.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        initView();
        isFirstStart = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.e("拍照", "onStart");
        // Restores the labels: a label saved in Hawk wins over the Config default, but only when
        // that default is non-empty. If Config.ocrFrom is empty, tv_from keeps its layout text
        // even when a saved label exists.
        if (isFirstStart) {
            if (Config.ocrFrom != null && Config.ocrFrom.length() > 0) {
                String fromString = Hawk.get(FROM_KEY, null);
                if (fromString == null) {
                    tv_from.setText(Config.ocrFrom);
                } else {
                    tv_from.setText(fromString);
                }
            }
            if (Config.ocrTo != null && Config.ocrTo.length() > 0) {
                String toString = Hawk.get(TO_KEY, null);
                if (toString == null) {
                    tv_to.setText(Config.ocrTo);
                } else {
                    tv_to.setText(toString);
                }
            }
        }
        // When no OCR app id is stored, GetKeyUtils is asked for one, and this screen closes on
        // either callback.
        String ocrAppId = SPUtils.getString(PhotographAcitivty.this, "OCRAppId");
        if (ocrAppId == null || ocrAppId.equals("")) {
            GetKeyUtils.getOCRAppId(PhotographAcitivty.this, "", new GetKeyUtils.MCallBck() {
                @Override
                public void error() {
                    finish();
                }

                @Override
                public void back() {
                    finish();
                }
            });
        }
        // Runs on every start so that the beans, the saved pair and the picker list match the
        // labels shown.
        configLg();
    }

    private void initView() {
        ll_back = findViewById(R.id.ll_back);
        tv_from = findViewById(R.id.tv_from);
        ll_from = findViewById(R.id.ll_from);
        ll_to = findViewById(R.id.ll_to);
        iv_exchange = findViewById(R.id.iv_exchange);
        tv_to = findViewById(R.id.tv_to);
        surface_view_camera = findViewById(R.id.surface_view_camera);
        rb_album = findViewById(R.id.rb_album);
        rb_take_pic = findViewById(R.id.rb_take_pic);
        rb_lighting = findViewById(R.id.rb_lighting);
        ll_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Opens the picker with the source side highlighted (index 0).
        ll_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLgSelectDialog(0);
            }
        });
        // Opens the picker with the target side highlighted (index 1).
        ll_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLgSelectDialog(1);
            }
        });
        iv_exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the two labels; configLg then looks up the matching beans again and saves
                // the pair. Auto-detect cannot be a target, so the swap is skipped while it is the
                // source.
                String fromString = tv_from.getText().toString();
                if (fromString.equals("自动检测")) {
                    return;
                }
                tv_from.setText(tv_to.getText().toString());
                tv_to.setText(fromString);
                configLg();
            }
        });
        // Opens the gallery only when the network is up; checkNetwork is still called either way.
        rb_album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isAvailable = IsInternet.isNetworkAvalible(PhotographAcitivty.this);
                if (isAvailable) {
                    gallery();
                }
                IsInternet.checkNetwork(PhotographAcitivty.this);
            }
        });
        // Captures only when the network is up; checkNetwork is still called either way.
        rb_take_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isAvailable = IsInternet.isNetworkAvalible(PhotographAcitivty.this);
                if (isAvailable) {
                    startTakephoto();
                }
                IsInternet.checkNetwork(PhotographAcitivty.this);
            }
        });
        // If torch mode is already set, turns the flash off and shows the notice; otherwise turns
        // it on.
        rb_lighting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lightOn(true)) {
                    close();
                    Toast.makeText(PhotographAcitivty.this, "拍照或退出该页面后灯光会自动关闭", Toast.LENGTH_LONG).show();
                } else {
                    open();
                }
            }
        });
        // Tapping the preview requests a single autofocus with no callback; it is ignored while no
        // camera is held.
        surface_view_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCamera != null) {
                    mCamera.autoFocus(null);
                }
            }
        });
        mHolder = surface_view_camera.getHolder();
        // Registers this activity so that surfaceCreated, surfaceChanged and surfaceDestroyed
        // drive the preview.
        mHolder.addCallback(PhotographAcitivty.this);
    }

    /**
     * 闪光灯 打开 true    关闭 false
     */
    public boolean lightOn(boolean isOpen) {
        // Restarts the preview and then reports whether the flash mode equals torch; any
        // exception, such as a null flash mode on a device without a flash, gives false.
        mCamera.startPreview();
        boolean status = false;
        try {
            Camera.Parameters params = mCamera.getParameters();
            if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                status = true;
            }
        } catch (Exception ignored) {
        }
        return status;
    }


    /**
     * 打开闪光灯
     */
    public void open() {
        // Restarts the preview before switching to torch mode; it does nothing while no camera is
        // held.
        if (mCamera != null) {
            mCamera.startPreview();
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);//开启
            mCamera.setParameters(parameters);
        }
    }


    /**
     * 关闭闪光灯
     */
    public void close() {
        // Sets the flash mode to off; it does nothing while no camera is held.
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);//关闭
            mCamera.setParameters(parameters);
        }
    }


    /**
     * 打开或关闭闪光灯
     *
     * @param on true表示打开闪光灯，false表示关闭闪光灯
     */
    private void setFlashlightEnabled(boolean on) {
        try {
            // Reaches the system "hardware" service through reflection on ServiceManager; any
            // failure is only printed.
            IHardwareService hardwareService = IHardwareService.Stub.asInterface((IBinder) Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class).invoke(null, "hardware"));
            //传true打开闪光灯，传false关闭闪光灯
            hardwareService.setFlashlightEnabled(on);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a full-screen bottom dialog from a freshly inflated view; the local ll_from and ll_to
     * here are the dialog's own views, not the activity fields of the same name.
     */
    private void showLgSelectDialog(int index) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_language_selct, null);
        ImageButton closeButton = view.findViewById(R.id.ib_close);
        LinearLayout ll_from = view.findViewById(R.id.ll_from);
        ImageView iv_from = view.findViewById(R.id.iv_from);
        ImageButton exchangeButton = view.findViewById(R.id.ib_exchange);
        LinearLayout ll_to = view.findViewById(R.id.ll_to);
        ImageView iv_to = view.findViewById(R.id.iv_to);
        ImageView left_point = view.findViewById(R.id.left_point);
        ImageView right_point = view.findViewById(R.id.right_point);
        // Highlights the side being edited; any index other than 0 or 1 leaves both flags as they
        // were.
        if (index == 0) {
            ll_from.setBackgroundResource(R.drawable.shape_flag_circular_bg);
            ll_to.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
            left_point.setVisibility(View.VISIBLE);
            right_point.setVisibility(View.GONE);
            leftSelect = true;
            rightSelect = false;
        } else if (index == 1) {
            ll_from.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
            ll_to.setBackgroundResource(R.drawable.shape_flag_circular_bg);
            left_point.setVisibility(View.GONE);
            right_point.setVisibility(View.VISIBLE);
            leftSelect = false;
            rightSelect = true;
        }
        // Binds each row of listLanguage; a row whose flag is 0 is drawn as a section header, and
        // any other row shows its flag and its getCh name.
        TBaseAdapter adapter = new TBaseAdapter<LanguageFlagBean>(R.layout.item_dialog_language_select, listLanguage) {
            @Override
            protected void onBind(BindViewHolder holder, int position, final LanguageFlagBean item) {
                ImageView iv_flag = (ImageView) holder.getView(R.id.iv_flag);
                TextView tv_language = (TextView) holder.getView(R.id.tv_language);
                LinearLayout ll_no_vioce = (LinearLayout) holder.getView(R.id.ll_no_vioce);
                TextView title = (TextView) holder.getView(R.id.title);
                View v_line1 = holder.getView(R.id.v_line1);
                View v_line2 = holder.getView(R.id.v_line2);
                if (item.getFlag() == 0) {
                    iv_flag.setVisibility(View.GONE);
                    tv_language.setVisibility(View.GONE);
                    title.setVisibility(View.VISIBLE);
                    ll_no_vioce.setVisibility(View.GONE);
                    title.setText(item.getLanguage());
                    v_line1.setVisibility(View.VISIBLE);
                    v_line2.setVisibility(View.GONE);
                } else {
                    // Colours the row that matches the current bean of the side being edited; this
                    // needs languageFlagBeanFrom and languageFlagBeanTo to be non-null.
                    if (leftSelect && item.getCh().equals(languageFlagBeanFrom.getCh())) {
                        tv_language.setTextColor(getResources().getColor(R.color.colorPrimary));
                    } else if (rightSelect && item.getCh().equals(languageFlagBeanTo.getCh())) {
                        tv_language.setTextColor(getResources().getColor(R.color.colorPrimary));
                    } else {
                        tv_language.setTextColor(getResources().getColor(R.color.dark));
                    }
                    iv_flag.setImageResource(item.getFlag());
                    tv_language.setText(item.getCh());
                    // Shows the no-voice marker for languages whose getDictation is false.
                    if (item.getDictation()) {
                        ll_no_vioce.setVisibility(View.GONE);
                    } else {
                        ll_no_vioce.setVisibility(View.VISIBLE);
                    }
                    v_line1.setVisibility(View.GONE);
                    v_line2.setVisibility(View.VISIBLE);
                }
            }
        };
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Tapping the source flag switches editing to the source side; configLg rebuilds the list
        // before the redraw, so the highlighting uses fresh beans.
        iv_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_from.setBackgroundResource(R.drawable.shape_flag_circular_bg);
                ll_to.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
                left_point.setVisibility(View.VISIBLE);
                right_point.setVisibility(View.GONE);
                leftSelect = true;
                rightSelect = false;
                configLg();
                adapter.notifyDataSetChanged();
            }
        });
        // The initial flag images come from the beans set by the last configLg.
        iv_from.setImageResource(languageFlagBeanFrom.getFlag());
        iv_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_to.setBackgroundResource(R.drawable.shape_flag_circular_bg);
                ll_from.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
                right_point.setVisibility(View.VISIBLE);
                left_point.setVisibility(View.GONE);
                leftSelect = false;
                rightSelect = true;
                configLg();
                adapter.notifyDataSetChanged();
            }
        });
        iv_to.setImageResource(languageFlagBeanTo.getFlag());
        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the beans and the highlighted side with its marker, then writes the labels
                // from translateTo/translateFrom as cached by the last configLg; configLg then
                // re-derives both beans from the new labels. Auto-detect cannot be a target, so
                // nothing changes while it is the source.
                if (translateFrom.equals("自动检测")) {
                    return;
                }
                LanguageFlagBean languageFlag = languageFlagBeanFrom;
                languageFlagBeanFrom = languageFlagBeanTo;
                languageFlagBeanTo = languageFlag;
                boolean selected = leftSelect;
                leftSelect = rightSelect;
                rightSelect = selected;
                // Redraws the highlight and its marker for whichever side became selected after
                // the flags were swapped.
                ll_from.setBackgroundResource(leftSelect ? R.drawable.shape_flag_circular_bg : R.color.colorTransparent);
                ll_to.setBackgroundResource(rightSelect ? R.drawable.shape_flag_circular_bg : R.color.colorTransparent);
                left_point.setVisibility(leftSelect ? View.VISIBLE : View.GONE);
                right_point.setVisibility(rightSelect ? View.VISIBLE : View.GONE);
                iv_from.setImageResource(languageFlagBeanFrom.getFlag());
                iv_to.setImageResource(languageFlagBeanTo.getFlag());
                // For example, with labels 英语 and 中文, tv_from becomes 中文 and tv_to becomes 英语.
                tv_from.setText(translateTo);
                tv_to.setText(translateFrom);
                configLg();
                adapter.notifyDataSetChanged();
            }
        });
        // The dialog spans the full screen width and height aspect and sits at the bottom, with
        // this adapter and the row click handler below.
        dialog = new MNormalListDialog.Builder(getSupportFragmentManager())
                .setDialogView(view)
                .setScreenHeightAspect(this, 1.0f)
                .setScreenWidthAspect(PhotographAcitivty.this, 1.0f)
                .setGravity(Gravity.BOTTOM)
                .setAdapter(adapter)
                .setOnAdapterItemClickListener(new TBaseAdapter.OnAdapterItemClickListener<LanguageFlagBean>() {
                    @Override
                    public void onItemClick(BindViewHolder holder, int position, LanguageFlagBean languageFlagBean, MDialog dialog) {
                        if (languageFlagBean.getFlag() != 0) {
                            // Takes the name shown in the row, which onBind set from getCh, so it
                            // compares directly with the label text.
                            String newString = ((TextView) holder.getView(R.id.tv_language)).getText().toString();
                            if (leftSelect) {
                                if (tv_to.getText().toString().equals(newString)) {
                                    if (!tv_from.getText().toString().equals("自动检测")) {
                                        LanguageFlagBean languageFlag = languageFlagBeanFrom;
                                        languageFlagBeanFrom = languageFlagBeanTo;
                                        languageFlagBeanTo = languageFlag;
                                        iv_from.setImageResource(languageFlagBeanFrom.getFlag());
                                        iv_to.setImageResource(languageFlagBeanTo.getFlag());
                                        tv_from.setText(translateTo);
                                        tv_to.setText(translateFrom);
                                        configLg();
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    tv_from.setText(newString);
                                    iv_from.setImageResource(languageFlagBean.getFlag());
                                }
                            } else if (rightSelect && !newString.equals("自动检测")) {
                                if (tv_from.getText().toString().equals(newString)) {
                                    LanguageFlagBean languageFlag = languageFlagBeanFrom;
                                    languageFlagBeanFrom = languageFlagBeanTo;
                                    languageFlagBeanTo = languageFlag;
                                    iv_from.setImageResource(languageFlagBeanFrom.getFlag());
                                    iv_to.setImageResource(languageFlagBeanTo.getFlag());
                                    tv_from.setText(translateTo);
                                    tv_to.setText(translateFrom);
                                    configLg();
                                    adapter.notifyDataSetChanged();
                                } else {
                                    tv_to.setText(newString);
                                    iv_to.setImageResource(languageFlagBean.getFlag());
                                }
                            }
                            // Runs after every branch, so in the swap branches configLg and the
                            // redraw happen twice.
                            configLg();
                            adapter.notifyDataSetChanged();

                        }
                    }
                })
                .create().show();
    }


    /**
     * Clears the list first so repeated calls do not add rows twice; it then adds a header, the
     * current source and target beans as the recent entries, a second header, and the fixed
     * language rows, which contain no auto-detect entry.
     */
    private void initLanguage() {
        listLanguage.clear();
        listLanguage.add(new LanguageFlagBean("最近使用", 0, false, false, "最近使用"));
        listLanguage.add(languageFlagBeanFrom);
        listLanguage.add(languageFlagBeanTo);
        listLanguage.add(new LanguageFlagBean("28种语言", 0, false, false, "28种语言"));
        listLanguage.add(new LanguageFlagBean("中文", R.mipmap.ic_flag_china, true, true, "中文"));
        listLanguage.add(new LanguageFlagBean("English", R.mipmap.ic_flag_en, true, true, "英语"));
        listLanguage.add(new LanguageFlagBean("粤语", R.mipmap.ic_flag_china, true, true, "粤语"));
        listLanguage.add(new LanguageFlagBean("文言文", R.mipmap.ic_flag_china, true, true, "文言文"));
        listLanguage.add(new LanguageFlagBean("日本語", R.mipmap.ic_flag_jp, true, true, "日语"));
        listLanguage.add(new LanguageFlagBean("한국어", R.mipmap.ic_flag_kor, true, true, "韩语"));
        listLanguage.add(new LanguageFlagBean("Français", R.mipmap.ic_flag_fra, true, true, "法语"));
        listLanguage.add(new LanguageFlagBean("El español", R.mipmap.ic_flag_spa, true, true, "西班牙语"));
        listLanguage.add(new LanguageFlagBean("عربي", R.mipmap.ic_flag_ar, true, true, "阿拉伯语"));
        listLanguage.add(new LanguageFlagBean("русский", R.mipmap.ic_flag_ru, true, true, "俄语"));
        listLanguage.add(new LanguageFlagBean("Português", R.mipmap.ic_flag_pt, true, true, "葡萄牙语"));
        listLanguage.add(new LanguageFlagBean("Deutsch", R.mipmap.ic_flag_de, true, true, "德语"));
        listLanguage.add(new LanguageFlagBean("In Italiano", R.mipmap.ic_flag_it, true, true, "意大利语"));
        listLanguage.add(new LanguageFlagBean("Ελληνική γλώσσα", R.mipmap.ic_flag_el, true, true, "希腊语"));
        listLanguage.add(new LanguageFlagBean("De Nederlandse", R.mipmap.ic_flag_nl, true, true, "荷兰语"));
        listLanguage.add(new LanguageFlagBean("w języku polskim", R.mipmap.ic_flag_pl, true, true, "波兰语"));
        listLanguage.add(new LanguageFlagBean("на български език", R.mipmap.ic_flag_bul, false, false, "保加利亚语"));
        listLanguage.add(new LanguageFlagBean("suomen", R.mipmap.ic_flag_fin, true, true, "芬兰语"));
        listLanguage.add(new LanguageFlagBean("česky", R.mipmap.ic_flag_cs, true, true, "捷克语"));
        listLanguage.add(new LanguageFlagBean("slovenski jezik", R.mipmap.ic_flag_slo, false, false, "斯洛文尼亚语"));
        listLanguage.add(new LanguageFlagBean("svenska", R.mipmap.ic_flag_swe, true, true, "瑞典语"));
        listLanguage.add(new LanguageFlagBean("magyar", R.mipmap.ic_flag_hu, true, true, "匈牙利语"));
        listLanguage.add(new LanguageFlagBean("繁體中文", R.mipmap.ic_flag_china, true, true, "繁体中文"));
    }

    /**
     * Reads both labels, looks up their beans in ConfigLgUtils.mapFlag, passes the pair to
     * configLuanguage, saves it with Hawk and rebuilds the list; the beans must be set before
     * initLanguage, which inserts them.
     */
    private void configLg() {
        translateFrom = tv_from.getText().toString();
        translateTo = tv_to.getText().toString();
        languageFlagBeanFrom = ConfigLgUtils.mapFlag.get(translateFrom);
        languageFlagBeanTo = ConfigLgUtils.mapFlag.get(translateTo);
        configLgUtils.configLuanguage(translateFrom, translateTo);
        Hawk.put(FROM_KEY, translateFrom);
        Hawk.put(TO_KEY, translateTo);
        initLanguage();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Attaches the preview to the new surface, using the camera opened in onResume.
        previceCamera(mCamera, holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Stops the running preview before attaching it again for the new surface size.
        mCamera.stopPreview();
        previceCamera(mCamera, holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera so other apps can open it; setting the field to null makes onResume
        // open it again.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Opens the camera only when none is held, and attaches it at once when a holder exists,
        // for example after returning from onStop while the surface survived; otherwise
        // surfaceCreated attaches it.
        if (mCamera == null) {
            mCamera = getCustomCamera();
            if (mHolder != null) {
                previceCamera(mCamera, mHolder);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Same release as in surfaceDestroyed; whichever runs first sets the field to null, so the
        // second one skips the release.
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void startTakephoto() {
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPictureFormat(ImageFormat.JPEG);
        parameters.setPreviewSize(480, 720);
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        // Captures only after a successful autofocus; if focusing fails, no picture is taken and
        // the tap has no effect.
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (success) {
                    mCamera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            // The third callback passed to takePicture receives the JPEG bytes.
                            dealWithCameraData(data);
                        }
                    });
                }
            }
        });
    }

    /**
     * 拍摄成功以后处理后续
     */
    private void dealWithCameraData(byte[] data) {
        // Writes only when external storage is mounted. Each capture overwrites the same aa.jpg
        // under the zykj folder, and because path already ends in "/", path + filename gives
        // ".../zykj/aa.jpg".
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "zykj/";
            File file = new File(path, "aa.jpg");
            String filename = file.getName();
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();// 目录不存在的情况下，创建目录。
            }
            try {
                // The inner finally closes the stream even when the write fails; the editor is
                // started only after a successful write.
                FileOutputStream fos = new FileOutputStream(file);
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }
                Intent i = new Intent(PhotographAcitivty.this, IMGEditActivity.class);
                i.putExtra("pic", path + filename);
                // The rotate flag is sent only for camera captures; gallery picks are sent without
                // it.
                i.putExtra("rotate", true);//提示图片旋转了九十度
                startActivity(i);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Camera.open() opens the first back-facing camera and returns null when the device has none;
     * a new one is opened only when none is held.
     */
    private Camera getCustomCamera() {
        if (mCamera == null) {
            mCamera = Camera.open();
        }
        return mCamera;
    }

    //拍照预览
    private void previceCamera(Camera camera, SurfaceHolder mholder) {
        // Attaches the preview to the holder, rotates it 90 degrees for portrait display and
        // starts it; an IOException is only printed.
        try {
            camera.setPreviewDisplay(mholder);
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks any app that handles ACTION_PICK for images for one; the chosen image comes back in
     * onActivityResult.
     */
    private void gallery() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_PICK);
        intent.setType("image/*");// 设置文件类型
        startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a non-null result intent is checked, not resultCode; a cancelled pick is skipped
        // only when it returns no data.
        if (requestCode == PHOTO_REQUEST_GALLERY) {
            if (data != null) {
                Uri uri = data.getData();//相册路径的获取
                // path can be null (see getRealFilePath) and is passed on as is.
                String path = getRealFilePath(uri);
                Intent i = new Intent(PhotographAcitivty.this, IMGEditActivity.class);
                i.putExtra("pic", path);
                startActivity(i);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getRealFilePath(final Uri uri) {
        if (null == uri) {
            return null;
        }
        String data = null;
        final String scheme = uri.getScheme();
        if (null == scheme) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            data = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        data = cursor.getString(index);
                    }
                }
                // Closes the cursor whether or not a row was read.
                cursor.close();
            }
        }
        return data;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Passes every key to the default handling, so Back simply finishes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
