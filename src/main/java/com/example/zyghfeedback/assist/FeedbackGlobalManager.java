package com.example.zyghfeedback.assist;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.example.zyghfeedback.commits.CommitsActivity;
import com.example.zyghfeedback.feebacklist.FeedbackList;

public class FeedbackGlobalManager {

    String IS_FIRST_START ="is_first_start";

    private static FeedbackGlobalManager instance = new FeedbackGlobalManager();
    private FeedbackGlobalManager(){}
    private  String Zykey;
    private  String Add_Information;

    public Num getNum() {
        return num;
    }

    public void setNum(Num num) {
        this.num = num;
    }

    private Num num;//回调未读信息的条数

    public Feedback getFeedback() {
        return feedback;
    }

    public void setFeedback(Feedback feedback) {
        this.feedback = feedback;
    }

    private Feedback feedback;//回调是否发送反馈成功

    public static FeedbackGlobalManager getInstanse()
    {
        return instance;
    }

    public synchronized String getZykey(){
        return Zykey;
    }
    public synchronized String  getAdd_Information(){
        return Add_Information;
    }

    public synchronized void setAdd_Information(String Add_Information){
        this.Add_Information = Add_Information;
    }

    public synchronized String getHeadImageStr() {
        return HeadImageStr;
    }

    public synchronized void setZykey(String zykey) {
        Zykey = zykey;
    }

    public synchronized void setHeadImageStr(String headImageStr) {
        HeadImageStr = headImageStr;
    }

    private String HeadImageStr;


   public static String getAndroidID(Activity mActivity){
        String ANDROID_ID = Settings.Secure.getString(mActivity.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if( ANDROID_ID == null )
            ANDROID_ID = "emulator";
        return ANDROID_ID;
    }


    public interface Num{
        void onnum(String num);
    }

    public interface Feedback{
        void onSucess();
        void onFailure();
    }





    /**
     * 获取未读的条数
     */
    public void  getCount(Activity mActivity, Num num){
        new FeedbackList().getUnreadMessage(getAndroidID(mActivity));
        setNum(num);
    }

    /**
     * 跳转反馈页面（首次启动进入提交页，否则进入反馈列表）
     */
    public void showFeedBack(Activity mActivity, String Zykey, String HeadimageStr, String Add_Information,
                             Feedback feedback){

        boolean is_first_start = (Boolean) MySharedPreferences.SharedPreferencesUtil.getInstance(mActivity).getData(this.IS_FIRST_START,true);
        if(is_first_start){
            mActivity.startActivity(new Intent(mActivity, CommitsActivity.class));

        }else{
            mActivity.startActivity(new Intent(mActivity, FeedbackList.class));
        }
        setZykey(Zykey);
        setHeadImageStr(HeadimageStr);
        setFeedback(feedback);
        setAdd_Information(Add_Information);

    }






}
