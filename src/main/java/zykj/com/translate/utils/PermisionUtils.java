/*
 * Each public check passes its own request code (1 camera, 2 storage, 3 recording) and its
 * permission list to verify. verify either confirms that all the permissions are granted or starts
 * the system request.
 */
package zykj.com.translate.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 运行时权限：已授予时返回true；否则向用户申请，返回false（等用户授予后再操作一次）。
 */
public class PermisionUtils {
    /**
     * These codes come back in the activity's onRequestPermissionsResult. They must stay distinct
     * from each other and from other request codes that activity uses.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_STORAGE = 2;
    private static final int REQUEST_RECORD = 3;

    /** 拍照 */
    public static boolean vertifyCamera(Activity activity) {
        return verify(activity, REQUEST_CAMERA, Manifest.permission.CAMERA);
    }

    /** 读写存储卡 */
    public static boolean verifyStoragePermissions(Activity activity) {
        return verify(activity, REQUEST_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** 录音 */
    public static boolean vertifySoundRecording(Activity activity) {
        return verify(activity, REQUEST_RECORD, Manifest.permission.RECORD_AUDIO);
    }

    private static boolean verify(Activity activity, int requestCode, String... permissions) {
        // Stops at the first missing permission but requests the whole group. For storage, read
        // and write are both requested even if only one is missing.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return false;
            }
        }
        // Also reached when the permissions array is empty.
        return true;
    }
}
