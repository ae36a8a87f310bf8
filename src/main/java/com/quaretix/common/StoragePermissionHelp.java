/*
 * Asks for external storage read and write permissions at runtime and reports the outcome with
 * toasts and logs. The stored request code ties the request to its result, which the host activity
 * must forward to onRequestPermissionsResult.
 */
package com.quaretix.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

public class StoragePermissionHelp {
    /**
     * Request code shared by the request and the result check; results carrying any other code are
     * ignored here.
     */
    private static int STORAGE_REQCODE = 10001;

    /**
     * 获取文件读写的权限
     *
     * @param thisActivity
     */
    public static void checkReadAndWritePermissions(Activity thisActivity) {
        // Here, thisActivity is the current activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below Android 6.0 these permissions are granted at install time, so there is nothing
            // to request.
            return;
        }
        Context ctx = thisActivity.getApplicationContext();
        int t1 = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE);
        int t2 = ActivityCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Log.e("yy", "t1=" + t1);
        Log.e("yy", "t2=" + t2);
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the bitwise OR is 0 only when
        // both are granted; e.g. 0 | -1 = -1 triggers the request.
        if ((t1 | t2) != PackageManager.PERMISSION_GRANTED) {//设置过权限,再设置无法再次生效
            thisActivity.requestPermissions(
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    STORAGE_REQCODE);
        }
    }

    /**
     * 权限回调
     *
     * @param ctx
     * @param requestCode  请求码
     * @param permissions  权限数组
     * @param grantResults 权限结果
     */
    public static void onRequestPermissionsResult(Context ctx, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == STORAGE_REQCODE) {
            // grantResults follows the order of the requested array, so index 0 is read and index
            // 1 is write; the length checks cover the empty array passed when the request is
            // cancelled.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(ctx, "获取READ_EXTERNAL_STORAGE权限成功", Toast.LENGTH_SHORT).show();
                Log.e("yy", "获取READ_EXTERNAL_STORAGE权限成功");
            } else {
                Toast.makeText(ctx, "获取READ_EXTERNAL_STORAGE权限失败", Toast.LENGTH_SHORT).show();
                Log.e("yy", "获取READ_EXTERNAL_STORAGE权限失败");
            }
            if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(ctx, "获取WRITE_EXTERNAL_STORAGE权限成功", Toast.LENGTH_SHORT).show();
                Log.e("yy", "获取WRITE_EXTERNAL_STORAGE权限成功");
            } else {
                Toast.makeText(ctx, "获取WRITE_EXTERNAL_STORAGE权限失败", Toast.LENGTH_SHORT).show();
                Log.e("yy", "获取WRITE_EXTERNAL_STORAGE权限失败");
            }
        }
    }
}
