/*
 * Looks up the telephony service and, when READ_PHONE_STATE is granted, reads the device ID,
 * falling back to the secure Android ID when that is null, then writes the value to the error log.
 */
package com.telnodex.zyadaggregate.zyagifly;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

//讯飞广告imei码取得方法
public class DevicesUtil {
    /**
     * 读取设备标识并打印到日志，始终返回空字符串
     *
     * @param context 上下文
     * @return 空字符串
     */
    public static String getIMEI(Context context) {
        //取得imei码
        TelephonyManager phone = (TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
        if (null != phone) {

            // Stays empty when the permission is not granted, so an empty message is logged in
            // that case.
            String deviceId = "";
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                if (phone.getDeviceId() != null )
                    deviceId = phone.getDeviceId();
                else
                    deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            Log.e("deviceId--->", deviceId);
        }
        return "";
    }

}
