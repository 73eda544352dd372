/*
 * Hosts the translator's main screen: five tab fragments in one container, a language-pair bar
 * with a picker dialog, a side drawer, the ad and speech SDK setup, and a double-back exit.
 * onCreate binds the views, then the tab listeners, then the fragments and click listeners, and
 * finally configLg. configLg reads the two label TextViews, saves them, looks up their flag beans
 * and rebuilds the dialog's language list. That list and the leftSelect/rightSelect flags are
 * shared by the toolbar, the dialog's adapter and its click handlers, so each path that edits a
 * label calls configLg again. onResume may show an interstitial based on the translation count and
 * elapsed time kept in TranslateApp.
 */
package zykj.com.translate.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.SpeechUtility;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.telnodex.zyadaggregate.IZYAdAggregateDelegate;
import com.telnodex.zyadaggregate.ZYAGAdPlatformConfig;
import com.telnodex.zyadaggregate.ZYAdAggregate;
import com.telnodex.zylib.ZYParamCall;
import com.telnodex.zylib.ZYParamOnline;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.TranslateApp;
import zykj.com.translate.ZYAGInitializer;
import zykj.com.translate.bean.LanguageFlagBean;
import zykj.com.translate.fragment.ColumnFragment;
import zykj.com.translate.fragment.DictionaryFragment;
import zykj.com.translate.fragment.DiscoverFragment;
import zykj.com.translate.fragment.PersonalFragment;
import zykj.com.translate.fragment.TranslateFragment;
import zykj.com.translate.utils.ConfigLgUtils;
import zykj.com.translate.utils.SPUtils;
import zykj.com.translate.view.MDialog.MDialog;
import zykj.com.translate.view.MDialog.base.BindViewHolder;
import zykj.com.translate.view.MDialog.base.TBaseAdapter;
import zykj.com.translate.view.MDialog.list.MNormalListDialog;

/**
 * The tabs are hidden and shown, never replaced, so each fragment keeps its state while another
 * tab is visible.
 */
public class MainActivity2 extends AppCompatActivity {
    private RadioButton rbTranslate;
    private RadioButton rbDictionary;
    private RadioButton rbDiscovery;

    private RadioButton rb_column;
    private RadioButton rb_personal;

    /*各Fragment变量声明*/
    private TranslateFragment translateFragment = null;
    /**
     * All five are assigned in initFragment: created new on a fresh start, or re-found by type in
     * the FragmentManager after recreation.
     */
    private DictionaryFragment dictionaryFragment = null;
    private ColumnFragment columnFragment = null;
    private DiscoverFragment discoverFragment = null;
    private PersonalFragment personalFragment = null;

    private FragmentTransaction fragmentTransaction;
    private SystemBarTintManager tintManager;

    private TextView tv_from;
    private ImageView tv_form_ima;
    private TextView tv_to;
    private ImageView tv_to_ima;
    private ImageView iv_exchange;

    private LinearLayout ll_from;
    private LinearLayout ll_to;
    private LinearLayout ll_exchange;
    private LinearLayout ll_google;
    private LinearLayout ll_normal;

    private TextView tv_normal;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView head_img;

    /**
     * Holds the picker dialog most recently built by showLgSelectDialog, so its close button can
     * dismiss it.
     */
    private MDialog dialog = null;
    /**
     * Rows for the picker dialog: section headers (flag 0) mixed with language rows. It is cleared
     * and refilled in place by initLanguage, so the object handed to the adapter stays the same.
     */
    private List<LanguageFlagBean> listLanguage = new ArrayList<>();

    /**
     * Marks which side the picker is editing: left is the source language, right is the target.
     * Each handler that sets one also clears the other. The flag must be set before configLg runs,
     * because initLanguage adds the auto-detect row only when leftSelect is true.
     */
    private boolean leftSelect = false;
    private boolean rightSelect = false;

    /**
     * Beans matching the current source and target labels, refreshed by configLg from the label
     * text; they supply the dialog's flag images and the "recent" rows.
     */
    private LanguageFlagBean languageFlagBeanFrom;
    private LanguageFlagBean languageFlagBeanTo;

    /**
     * Label text captured at the last configLg call; the swap code in the dialog writes these back
     * into the opposite TextViews.
     */
    private String translateFrom;
    private String translateTo;
    private ConfigLgUtils configLgUtils = ConfigLgUtils.getInstance();

    /**
     * Order matters: initView must fill the view fields before setRadioButton and onClick attach
     * listeners. configLg runs last so the saved labels restored in initView set the flag beans
     * and the list before any dialog can open. The ad delegate is assigned before
     * refreshRemoteConfigs, so a result from that refresh reaches the handlers below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initView();
        setRadioButton();
        initFragment(savedInstanceState);
        onClick();
        configLg();

        SpeechUtility.createUtility(this, "YOUR_IFLYTEK_APPID");


        ZYParamOnline zyParamOnline = new ZYParamOnline(this,  "YOUR_ZY_APP_KEY");
        ZYParamOnline.getInstance().initParam(new ZYParamCall() {
            @Override
            public void paramCallBack(Map<String, String> map) {

                // Copies the online parameter "IsShowAd" into a global flag that other code can
                // read. The error callback leaves that flag unchanged.
                Config.SHOW_GDT_YUANSHENG = map.get("IsShowAd");

            }

            @Override
            public void paramErrorCallback(String s) {

            }
        });

        //初始化聚合SDK
        ZYAdAggregate.instance().init(MainActivity2.this, "YOUR_ZY_APP_KEY");
        ZYAGInitializer.registerPlatforms(this);

        //此处设置代理，ZYAdAggregate.instance().delegate 对广告SDK接口操作。
        ZYAdAggregate.instance().delegate = new IZYAdAggregateDelegate() {
            // Ad zones are set up only after the remote config arrives. runOnUiThread runs that
            // setup on the main thread, whatever thread the delegate is called on.
            @Override
            public void onRefreshRemoteConfigSucccess() {

                ZYAdAggregate.getLogger().log("聚合后台配置拉取成功");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        //初始化广平台告位
                        ZYAGInitializer.initBanner( "banner", MainActivity2.this);
                        //初始化插屏平台广告位
                        ZYAGInitializer.initInterstitial( "插屏", MainActivity2.this);
                        //初始化视频平台广告位
                        ZYAGInitializer.initVideo("视频",MainActivity2.this);


                    }
                });

            }

            @Override
            public void onRefreshRemoteConfigFailed(String error) {

                ZYAdAggregate.getLogger().log("聚合后台配置拉取失败："+error);

            }

            @Override
            public void onAdRequest(ZYAGAdPlatformConfig config) {

            }

            @Override
            public void onAdReceived(ZYAGAdPlatformConfig config) {

                if (config.zoneType == ZYAdAggregate.ZoneType.Banner)
                {


                }
                else if (config.zoneType == ZYAdAggregate.ZoneType.Interstitial)
                {


                }
            }

            @Override
            public void onAdDisplay(ZYAGAdPlatformConfig config) {

                if (config.zoneType == ZYAdAggregate.ZoneType.Interstitial)
                {

                }
                else if (config.zoneType == ZYAdAggregate.ZoneType.Banner)
                {

                }
            }

            @Override
            public void onAdClick(ZYAGAdPlatformConfig config) {

            }

            @Override
            public void onAdDisplayError(ZYAGAdPlatformConfig config) {

            }

            @Override
            public void onFailToReceiveAd(ZYAGAdPlatformConfig config, ZYAdAggregate.ErrorType errorType) {

            }

            // For a completed video zone the user is told a reward was granted; a completed splash
            // zone has no action here.
            @Override
            public void onAdComplete(ZYAGAdPlatformConfig config) {

                if (config.zoneType == ZYAdAggregate.ZoneType.Splash)
                {

                } else if(config.zoneType == ZYAdAggregate.ZoneType.Video)
                {

                    Toast.makeText(MainActivity2.this,"获取视频奖励",Toast.LENGTH_LONG).show();
                }

            }

            // A skipped banner is hidden by its zone name, the same "banner" name used in
            // initBanner.
            @Override
            public void onAdSkipped(ZYAGAdPlatformConfig config) {

                if (config.zoneType == ZYAdAggregate.ZoneType.Banner)
                {
                    ZYAGInitializer.hideBanner( "banner");
                }
            }


        };

        //重新从服务器获取广告配置
        ZYAGInitializer.refreshRemoteConfigs();
    }

    /**
     * Besides binding views, this restores the last language pair from the keys configLg writes.
     * Both labels are applied only when both were found; otherwise the layout's own text stays and
     * configLg later saves that.
     */
    private void initView() {
        rbTranslate = (RadioButton) findViewById(R.id.rb_translate);
        rbDictionary = (RadioButton) findViewById(R.id.rb_dictionary);
        rb_column = (RadioButton) findViewById(R.id.rb_column);
        rbDiscovery = (RadioButton) findViewById(R.id.rb_discovery);
        rb_personal = (RadioButton) findViewById(R.id.rb_personal);

        ll_from = (LinearLayout) findViewById(R.id.ll_from);
        ll_to = (LinearLayout) findViewById(R.id.ll_to);
        tv_from = (TextView) findViewById(R.id.tv_form);
        tv_form_ima = (ImageView) findViewById(R.id.tv_form_ima);
        tv_to = (TextView) findViewById(R.id.tv_to);
        tv_to_ima = (ImageView) findViewById(R.id.tv_to_ima);
        ll_exchange = (LinearLayout) findViewById(R.id.ll_exchange);
        ll_google = (LinearLayout) findViewById(R.id.ll_google);
        ll_normal = (LinearLayout) findViewById(R.id.ll_normal);

        iv_exchange = (ImageView) findViewById(R.id.iv_exchange);
        tv_normal = (TextView) findViewById(R.id.tv_normal);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        navigationView = (NavigationView) findViewById(R.id.nav);
        head_img = (ImageView) findViewById(R.id.head_img);

        // Locked closed, the drawer cannot be swiped open; head_img's listener is the only way to
        // open it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        String baiduFrom = SPUtils.getString(this, "baiduFrom");
        String baiduTo = SPUtils.getString(this, "baiduTo");
        if (baiduFrom != null && baiduTo != null) {
            tv_from.setText(baiduFrom);
            tv_to.setText(baiduTo);
        }
    }

    /**
     * Each tab listener shows its own fragment and hides the other four in one transaction. The
     * translate tab shows the language-exchange bar; the other tabs hide it and show a plain title
     * instead. commitAllowingStateLoss lets the switch go through even after state has been saved.
     * The null check covers only the fragment being shown.
     */
    private void setRadioButton() {
        rbTranslate.setChecked(true);

        rbTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (translateFragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .show(translateFragment)
                            .hide(dictionaryFragment)
                            .hide(columnFragment)
                            .hide(discoverFragment)
                            .hide(personalFragment)
                            .commitAllowingStateLoss();

                    ll_exchange.setVisibility(View.VISIBLE);
                    ll_google.setVisibility(View.GONE);
                    ll_normal.setVisibility(View.GONE);
                }
            }
        });

        rbDictionary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (dictionaryFragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .show(dictionaryFragment)
                            .hide(translateFragment)
                            .hide(columnFragment)
                            .hide(discoverFragment)
                            .hide(personalFragment)
                            .commitAllowingStateLoss();

                    ll_exchange.setVisibility(View.GONE);
                    ll_google.setVisibility(View.GONE);
                    ll_normal.setVisibility(View.VISIBLE);
                    tv_normal.setText("词典");
                }
            }
        });

        rb_column.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (columnFragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .show(columnFragment)
                            .hide(translateFragment)
                            .hide(discoverFragment)
                            .hide(dictionaryFragment)
                            .hide(personalFragment)
                            .commitAllowingStateLoss();

                    ll_exchange.setVisibility(View.GONE);
                    ll_google.setVisibility(View.GONE);
                    ll_normal.setVisibility(View.VISIBLE);
                    tv_normal.setText("专栏");
                }
            }
        });

        rbDiscovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (discoverFragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .show(discoverFragment)
                            .hide(translateFragment)
                            .hide(columnFragment)
                            .hide(dictionaryFragment)
                            .hide(personalFragment)
                            .commitAllowingStateLoss();

                    ll_exchange.setVisibility(View.GONE);
                    ll_google.setVisibility(View.GONE);
                    ll_normal.setVisibility(View.VISIBLE);
                    tv_normal.setText("发现");
                }
            }
        });

        rb_personal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (personalFragment != null) {
                    getSupportFragmentManager().beginTransaction()
                            .show(personalFragment)
                            .hide(translateFragment)
                            .hide(columnFragment)
                            .hide(dictionaryFragment)
                            .hide(discoverFragment)
                            .commitAllowingStateLoss();

                    ll_exchange.setVisibility(View.GONE);
                    ll_google.setVisibility(View.GONE);
                    ll_normal.setVisibility(View.VISIBLE);
                    tv_normal.setText("个人");
                }
            }
        });
    }

    /**
     * After recreation the FragmentManager has already re-added the old fragments, so they are
     * looked up by type rather than created again; adding new ones would stack a second set in
     * fl_content. On a fresh start all five are added in one transaction, with only the translate
     * tab visible, to match rbTranslate being checked.
     */
    private void initFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (int i = 0; i < fragments.size(); i++) {
                Fragment oneFragment = fragments.get(i);
                if (oneFragment instanceof TranslateFragment) {
                    translateFragment = (TranslateFragment) oneFragment;
                }
                if (oneFragment instanceof DictionaryFragment) {
                    dictionaryFragment = (DictionaryFragment) oneFragment;
                }
                if (oneFragment instanceof ColumnFragment) {
                    columnFragment = (ColumnFragment) oneFragment;
                }
                if (oneFragment instanceof DiscoverFragment) {
                    discoverFragment = (DiscoverFragment) oneFragment;
                }
                if (oneFragment instanceof PersonalFragment) {
                    personalFragment = (PersonalFragment) oneFragment;
                }
            }
        } else {
            translateFragment = new TranslateFragment();
            dictionaryFragment = new DictionaryFragment();
            columnFragment = new ColumnFragment();
            discoverFragment = new DiscoverFragment();
            personalFragment = new PersonalFragment();
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fl_content, translateFragment);
            fragmentTransaction.add(R.id.fl_content, dictionaryFragment);
            fragmentTransaction.add(R.id.fl_content, columnFragment);
            fragmentTransaction.add(R.id.fl_content, discoverFragment);
            fragmentTransaction.add(R.id.fl_content, personalFragment);
            fragmentTransaction
                    .show(translateFragment).hide(dictionaryFragment).hide(columnFragment)
                    .hide(discoverFragment).hide(personalFragment)
                    .commitAllowingStateLoss();
        }
    }


    /**
     * Tapping the source area or its icon selects the left side, and tapping the target area or
     * its icon selects the right side. Each handler runs configLg first, so the list matches the
     * side (with auto-detect on the left only) before the dialog is built around it.
     */
    private void onClick() {
        ll_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leftSelect = true;
                rightSelect = false;
                configLg();
                showLgSelectDialog(0);
            }
        });

        tv_form_ima.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leftSelect = true;
                rightSelect = false;
                configLg();
                showLgSelectDialog(0);
            }
        });

        // Swaps the two labels unless the source is the auto-detect entry ("自动检测"), which cannot
        // become a target. configLg then saves the swapped pair and reloads the flag beans and the
        // list.
        iv_exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String tvfrom = tv_from.getText().toString();
                String tvto = tv_to.getText().toString();
                if (!tvfrom.equals("自动检测")) {
                    tv_from.setText(tvto);
                    tv_to.setText(tvfrom);

                    configLg();
                }
            }
        });

        ll_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leftSelect = false;
                rightSelect = true;
                configLg();
                showLgSelectDialog(1);
            }
        });

        tv_to_ima.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leftSelect = false;
                rightSelect = true;
                configLg();
                showLgSelectDialog(1);
            }
        });

        // Each item opens its screen or starts the rating flow, and the drawer closes after any
        // item. Returning false means NavigationView does not mark the item as selected.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.item_collection:
                        Intent intent = new Intent(MainActivity2.this, TranslateCollectionActivity.class);
                        startActivity(intent);
                        break;
                    case R.id.item_evaluate:
                        showShop();
                        break;
                    case R.id.item_feedback:
                        Intent intent1 = new Intent(MainActivity2.this, FeedbackActivity.class);
                        startActivity(intent1);
                        break;
                    case R.id.item_about:
                        Intent intent2 = new Intent(MainActivity2.this, AboutUsActivity.class);
                        startActivity(intent2);
                        break;
                }
                drawerLayout.closeDrawer(navigationView);
                return false;
            }
        });

        // Toggles the drawer; with swiping locked, this is its only opener.
        head_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                } else {
                    drawerLayout.openDrawer(navigationView);
                }
            }
        });
    }

    /**
     * Builds and shows the picker dialog; leftorright 0 edits the source and 1 edits the target.
     * The dialog has its own flag icons and an exchange button, which change the same labels and
     * beans as the main bar. Each path that changes a label ends with configLg and
     * notifyDataSetChanged, so the highlighted row, the "recent" rows and the auto-detect row
     * follow the new state. languageFlagBeanFrom and languageFlagBeanTo must already be set by
     * configLg when this runs.
     */
    private void showLgSelectDialog(int leftorright) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_language_selct, null);
        ImageButton close = (ImageButton) view.findViewById(R.id.ib_close);
        LinearLayout ll_from = (LinearLayout) view.findViewById(R.id.ll_from);
        ImageView iv_from = (ImageView) view.findViewById(R.id.iv_from);
        ImageButton exchange = (ImageButton) view.findViewById(R.id.ib_exchange);
        LinearLayout ll_to = (LinearLayout) view.findViewById(R.id.ll_to);
        ImageView iv_to = (ImageView) view.findViewById(R.id.iv_to);
        ImageView left_point=(ImageView)view.findViewById(R.id.left_point);
        ImageView right_point=(ImageView)view.findViewById(R.id.right_point);


        // Highlights the side being edited and shows its marker dot. The flags are set again here
        // so the adapter colours rows for the right side.
        if (leftorright == 0) {//左边情况操作
            ll_from.setBackgroundResource(R.drawable.shape_flag_circular_bg);
            ll_to.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
            left_point.setVisibility(View.VISIBLE);
            right_point.setVisibility(View.GONE);
            leftSelect = true;
            rightSelect = false;
        } else if (leftorright == 1) {
            ll_from.setBackgroundColor(getResources().getColor(R.color.colorTransparent));
            ll_to.setBackgroundResource(R.drawable.shape_flag_circular_bg);
            left_point.setVisibility(View.GONE);
            right_point.setVisibility(View.VISIBLE);
            leftSelect = false;
            rightSelect = true;
        }

        // Rows with flag 0 are drawn as section titles with no icon. Any other row shows its flag
        // and name, and is coloured primary when its name matches the bean for the side being
        // edited. For example, with leftSelect true and the source bean named "中文", that row turns
        // primary and the rest stay dark. The no-voice marker shows when getDictation() is false.
        TBaseAdapter<LanguageFlagBean> adapter = new TBaseAdapter<LanguageFlagBean>(R.layout.item_dialog_language_select, listLanguage) {
            @Override
            protected void onBind(BindViewHolder holder, int position, LanguageFlagBean item) {
                ImageView iv = (ImageView) holder.getView(R.id.iv_flag);
                TextView lg = (TextView) holder.getView(R.id.tv_language);
                LinearLayout ll_no_vioce = (LinearLayout) holder.getView(R.id.ll_no_vioce);
                TextView title = (TextView) holder.getView(R.id.title);
                View line = holder.getView(R.id.v_line1);
                View line2 = holder.getView(R.id.v_line2);

                if (item.getFlag() == 0) {
                    iv.setVisibility(View.GONE);
                    lg.setVisibility(View.GONE);
                    title.setVisibility(View.VISIBLE);
                    ll_no_vioce.setVisibility(View.GONE);
                    title.setText(item.getLanguage());
                    line.setVisibility(View.VISIBLE);
                    line2.setVisibility(View.GONE);
                } else {

                    if(leftSelect==true&&item.getCh().equals(languageFlagBeanFrom.getCh())){
                        lg.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }else if(rightSelect==true&&item.getCh().equals(languageFlagBeanTo.getCh())){
                        lg.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }else{
                        lg.setTextColor(getResources().getColor(R.color.dark));
                    }


                    iv.setVisibility(View.VISIBLE);
                    lg.setVisibility(View.VISIBLE);
                    title.setVisibility(View.GONE);
                    iv.setImageResource(item.getFlag());
                    lg.setText(item.getCh());

                    if (item.getDictation() == true) {
                        ll_no_vioce.setVisibility(View.GONE);
                    } else {
                        ll_no_vioce.setVisibility(View.VISIBLE);
                    }

                    line.setVisibility(View.GONE);
                    line2.setVisibility(View.VISIBLE);

                }
            }
        };

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Tapping a flag icon only switches the side being edited; no label changes. configLg is
        // called so the list gains or loses the auto-detect row for the new side.
        iv_from.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
        iv_from.setImageResource(languageFlagBeanFrom.getFlag());

        iv_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        // Swaps source and target unless the source is auto-detect. The edited side and its marker
        // swap along with the pair. The labels take their values from translateFrom and
        // translateTo, which hold the text from the last configLg. Example: from 中文 to English,
        // editing left, becomes English to 中文 with the right side selected.
        exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!translateFrom.equals("自动检测")) {
                    LanguageFlagBean languageFlag = languageFlagBeanFrom;
                    languageFlagBeanFrom = languageFlagBeanTo;
                    languageFlagBeanTo = languageFlag;

                    // The selected side is swapped along with the pair, and its marker with it.
                    boolean selected = leftSelect;
                    leftSelect = rightSelect;
                    rightSelect = selected;
                    ll_from.setBackgroundResource(leftSelect ? R.drawable.shape_flag_circular_bg : R.color.colorTransparent);
                    ll_to.setBackgroundResource(rightSelect ? R.drawable.shape_flag_circular_bg : R.color.colorTransparent);
                    left_point.setVisibility(leftSelect ? View.VISIBLE : View.GONE);
                    right_point.setVisibility(rightSelect ? View.VISIBLE : View.GONE);
                    iv_from.setImageResource(languageFlagBeanFrom.getFlag());
                    iv_to.setImageResource(languageFlagBeanTo.getFlag());
                    tv_from.setText(translateTo);
                    tv_to.setText(translateFrom);
                    configLg();
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // The dialog takes 95% of the screen height and the full width.
        dialog = new MNormalListDialog.Builder(getSupportFragmentManager())
                .setDialogView(view)
                .setScreenHeightAspect(this, 0.95f)
                .setScreenWidthAspect(this, 1.0f)
                .setAdapter(adapter)
                .setOnAdapterItemClickListener(new TBaseAdapter.OnAdapterItemClickListener<LanguageFlagBean>() {
                    // Header rows (flag 0) are ignored. On the source side, picking the language
                    // already used as target swaps the pair, unless the source is auto-detect;
                    // then nothing changes. Any other pick replaces the source. On the target
                    // side, auto-detect is refused; picking the current source swaps, and anything
                    // else replaces the target. Example: source 中文, target English, editing left,
                    // tapping English gives English to 中文. The closing configLg runs on every
                    // path, so the saved pair and the list match the labels.
                    @Override
                    public void onItemClick(BindViewHolder holder, int position, LanguageFlagBean item, MDialog dialog) {
                        if (item.getFlag() != 0) {
                            TextView lg = (TextView) holder.getView(R.id.tv_language);
                            String language = lg.getText().toString();
                            if (leftSelect) {
                                String tvTo = tv_to.getText().toString();
                                if (tvTo.equals(language)) {
                                    String tvFrom = tv_from.getText().toString();
                                    if (!tvFrom.equals("自动检测")) {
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
                                    tv_from.setText(language);
                                    iv_from.setImageResource(item.getFlag());
                                }
                            } else if (rightSelect) {
                                if (!language.equals("自动检测")) {
                                    String tvFrom = tv_from.getText().toString();
                                    if (tvFrom.equals(language)) {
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
                                        tv_to.setText(language);
                                        iv_to.setImageResource(item.getFlag());
                                    }
                                }
                            }
                            configLg();
                            adapter.notifyDataSetChanged();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Builds the list in display order: a "recent" header, the current source and target beans, a
     * header, the auto-detect row (source side only), then 28 fixed language rows. The recent rows
     * come from languageFlagBeanFrom and languageFlagBeanTo, so configLg must update those before
     * calling this.
     */
    private void initLanguage() {
        listLanguage.clear();
        listLanguage.add(new LanguageFlagBean("最近使用", 0, false, false, "最近使用"));
        listLanguage.add(languageFlagBeanFrom);
        listLanguage.add(languageFlagBeanTo);

        listLanguage.add(new LanguageFlagBean("28种语言", 0, false, false, "28种语言"));
        if (leftSelect) {
            listLanguage.add(new LanguageFlagBean("自动检测", R.mipmap.ic_flag_automatic, true, true, "自动检测"));
        }
        listLanguage.add(new LanguageFlagBean("中文", R.mipmap.ic_flag_china, true, true, "中文"));
        listLanguage.add(new LanguageFlagBean("English", R.mipmap.ic_flag_en, true, true, "英语"));
        listLanguage.add(new LanguageFlagBean("粤语", R.mipmap.ic_flag_china, true, true, "粤语"));
        listLanguage.add(new LanguageFlagBean("文言文", R.mipmap.ic_flag_china, true, true, "文言文"));
        listLanguage.add(new LanguageFlagBean("日本語", R.mipmap.ic_flag_jp, true, true, "日语"));
        listLanguage.add(new LanguageFlagBean("한국어", R.mipmap.ic_flag_kor, true, true, "韩语"));
        listLanguage.add(new LanguageFlagBean("Français", R.mipmap.ic_flag_fra, true, true, "法语"));
        listLanguage.add(new LanguageFlagBean("El español", R.mipmap.ic_flag_spa, true, true, "西班牙语"));
        listLanguage.add(new LanguageFlagBean("ภาษาไทย", R.mipmap.ic_flag_th, true, true, "泰语"));
        listLanguage.add(new LanguageFlagBean("عربي", R.mipmap.ic_flag_ar, true, true, "阿拉伯语"));
        listLanguage.add(new LanguageFlagBean("русский", R.mipmap.ic_flag_ru, true, true, "俄语"));
        listLanguage.add(new LanguageFlagBean("Português", R.mipmap.ic_flag_pt, true, true, "葡萄牙语"));
        listLanguage.add(new LanguageFlagBean("Deutsch", R.mipmap.ic_flag_de, true, true, "德语"));
        listLanguage.add(new LanguageFlagBean("In Italiano", R.mipmap.ic_flag_it, true, true, "意大利语"));
        listLanguage.add(new LanguageFlagBean("Ελληνική γλώσσα", R.mipmap.ic_flag_el, true, true, "希腊语"));
        listLanguage.add(new LanguageFlagBean("De Nederlandse", R.mipmap.ic_flag_nl, true, true, "荷兰语"));
        listLanguage.add(new LanguageFlagBean("w języku polskim", R.mipmap.ic_flag_pl, true, true, "波兰语"));
        listLanguage.add(new LanguageFlagBean("на български език", R.mipmap.ic_flag_bul, false, false, "保加利亚语"));
        listLanguage.add(new LanguageFlagBean("eesti", R.mipmap.ic_flag_est, false, false, "爱沙尼亚语"));
        listLanguage.add(new LanguageFlagBean("dansk", R.mipmap.ic_flag_dan, true, true, "丹麦语"));
        listLanguage.add(new LanguageFlagBean("suomen", R.mipmap.ic_flag_fin, true, true, "芬兰语"));
        listLanguage.add(new LanguageFlagBean("česky", R.mipmap.ic_flag_cs, true, true, "捷克语"));
        listLanguage.add(new LanguageFlagBean("în limba română", R.mipmap.ic_flag_rom, true, true, "罗马尼亚语"));
        listLanguage.add(new LanguageFlagBean("slovenski jezik", R.mipmap.ic_flag_slo, false, false, "斯洛文尼亚语"));
        listLanguage.add(new LanguageFlagBean("svenska", R.mipmap.ic_flag_swe, true, true, "瑞典语"));
        listLanguage.add(new LanguageFlagBean("magyar", R.mipmap.ic_flag_hu, true, true, "匈牙利语"));
        listLanguage.add(new LanguageFlagBean("繁體中文", R.mipmap.ic_flag_china, true, true, "繁体中文"));
        listLanguage.add(new LanguageFlagBean("Tiếng Việt", R.mipmap.ic_flag_vie, false, false, "越南语"));
    }

    /**
     * Single point where the label text becomes state. It saves the pair under the keys initView
     * reads back, finds each label's bean in mapFlag, hands the pair to ConfigLgUtils, and
     * rebuilds the picker list. Since the beans are looked up by label text, a label must match a
     * key in mapFlag to get a bean.
     */
    private void configLg() {
        translateFrom = tv_from.getText().toString();
        translateTo = tv_to.getText().toString();
        SPUtils.putString(this, "baiduFrom", translateFrom);
        SPUtils.putString(this, "baiduTo", translateTo);
        languageFlagBeanFrom = configLgUtils.mapFlag.get(translateFrom);
        languageFlagBeanTo = configLgUtils.mapFlag.get(translateTo);

        configLgUtils.configLuanguage(translateFrom, translateTo);
        initLanguage();
    }

    /**
     * Static, so the two-second exit window is shared by every instance of this activity.
     */
    private static boolean isExit = false;

    /**
     * Every back press is routed to exitBy2Click, and false is returned for all keys without
     * calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
        }

        return false;
    }

    /**
     * The first press sets isExit and shows a hint, and a Timer clears the flag 2000 ms later on
     * its own thread. A second press within those 2 s finds isExit true and finishes the activity.
     */
    private void exitBy2Click() {
        Timer timer = null;
        if (isExit == false) {
            isExit = true;

            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_LONG).show();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 2000);
        } else {
            finish();
        }
    }

    /**
     * On API 19 and above, makes the status and navigation bars translucent and tints the status
     * bar with a fixed colour.
     */
    private void initWindow() {
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(WindowManager.LayoutParams.
                    FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.
                    FLAG_TRANSLUCENT_NAVIGATION);
            tintManager = new SystemBarTintManager(this);
            int color = Color.parseColor("#1976d2");
            tintManager.setStatusBarTintColor(color);
            tintManager.setStatusBarTintEnabled(true);
        }
    }


    //评论
    Handler handler = new Handler() {
        // A Handler made without a Looper binds to the thread that builds the activity, so these
        // messages run on the main thread. what == 1 opens the app's market details page. When the
        // channel string resource matches the checked value, the intent is limited to one store
        // package. Any other value resets the praise flag, both in Config and in SPUtils under
        // "praise".
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // 打开应用市场的详情页
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                String channel = MainActivity2.this.getResources().getString(R.string.app_channel);

                if (channel.equals("yingyongbao")) {
                    String pkg = "com.tencent.android.qqdownloader";
                    if (!TextUtils.isEmpty(pkg))
                        intent.setPackage(pkg);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
            } else {
                Config.SHOU_PRAISE = "0";
                SPUtils.putString(MainActivity2.this, "praise", "0");
            }
        }
    };

    /**
     * The worker thread sends 1 at once to open the store page, sleeps 5 s, then sends 0 to clear
     * the praise flag. If interrupted while sleeping, the 0 is not sent.
     */
    public void showShop() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    handler.sendEmptyMessage(1);
                    sleep(1000 * 5);
                    handler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


    }


    /**
     * Shows an interstitial when the translation count equals the online parameter "fanyicishu"
     * and more seconds than "SHOW_AD_TIME" have passed since the last one. Then both the count and
     * the timestamp are reset.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Date date = new Date(System.currentTimeMillis());
        Date date2 = new Date(TranslateApp.interval_times);

        // Java integer division truncates toward zero. A 2500 ms gap gives (1500/1000)+1 = 2
        // seconds, and a 500 ms gap gives (-500/1000)+1 = 0+1 = 1.
        long seconds = ((date.getTime() - date2.getTime() - 1000) / 1000) + 1;
        Log.e("onResume",seconds+"@@@"+String.valueOf(TranslateApp.translate_times));
        // The count must match exactly, not merely reach the threshold. Thanks to &&, SHOW_AD_TIME
        // is parsed only when the count matches, and Long.parseLong throws NumberFormatException
        // if it is not numeric.
        if(ZYParamOnline.getInstance().getParamOf("fanyicishu").equals(String.valueOf(TranslateApp.translate_times))&&seconds>Long.parseLong(ZYParamOnline.getInstance().getParamOf("SHOW_AD_TIME"))){

            ZYAGInitializer.showInterstitial("插屏");

            TranslateApp.translate_times=0;
            TranslateApp.interval_times=System.currentTimeMillis();

            Log.e("onResume","显示插屏");
        }

    }
}
