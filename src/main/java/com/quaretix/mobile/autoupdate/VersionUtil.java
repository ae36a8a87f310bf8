/*
 * Fetches update metadata on a background thread and parses its Android app and HTML bundle
 * entries. When the stored HTML version differs, it downloads the bundle zip, unpacks it under the
 * app's files directory and records the new version. DownThread drives the whole flow: it creates
 * a VersionUtil, fills its fields through parseVersionJson, then reads those fields to build
 * paths. Results leave only through EventBus: progress events during the download, then a
 * LoadUrlEvent with either the local index page and status 1, or null and status 0 when any step
 * throws.
 */
package com.quaretix.mobile.autoupdate;

import android.content.Context;
import android.text.TextUtils;

import com.quaretix.common.file.FileUtil;
import com.quaretix.common.http.HttpService;
import com.quaretix.mobile.autoupdate.event.LoadUrlEvent;
import com.quaretix.mobile.autoupdate.event.VersionUpdateProgressEvent;
import com.quaretix.mobile.config.LocalConfig;
import com.quaretix.mobile.config.SwpApp;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionUtil {


    private static String TAG = "VersionUtil";

    // 更新服务地址，检查更新时读取
    public static String BASE_PATH = "https://update.insurer.example/ex/";
    private static String VERSION_PATH = "swp/version/update/SwpDown/lastAppInfoNew.do";

    /**
     * These fields are filled by parseVersionJson; if a key is absent they keep their empty string
     * or 0.
     */
    private String androidVersion = "";
    private String androidPath = "";
    private int androidAutoUpdate = 0;

    private String androidHtmlversion = "";
    private String androidHtmlpath = "";
    private int androidHtmlAutoupdate = 0;

    public void log(String str) {
        System.out.println(TAG + "  " + str);
    }

    /**
     * Returns at once; all network and file work runs on the new thread, and the outcome arrives
     * only as events.
     */
    public static void checkUpdateVersion(Context context) {
        new DownThread(context).start();
    }


    /**
     * Expects data.android and data.android_html objects, each with a required version; path and
     * autoupdate are optional.
     */
    public void parseVersionJson(String jsonstr) {
        try {

            JSONObject jsonObject = new JSONObject(jsonstr);
            JSONObject data = jsonObject.getJSONObject("data");
            JSONObject android = data.getJSONObject("android");
            androidVersion = android.getString("version");
            if (android.has("path")) {
                // Keeps only the part after the first "/web/resource/" marker and re-roots it on
                // BASE_PATH, e.g. "x/web/resource/h/v2.zip" becomes BASE_PATH +
                // "web/resource/h/v2.zip"; a path without the marker throws
                // ArrayIndexOutOfBoundsException, not JSONException.
                androidPath = BASE_PATH + "web/resource/" + android.getString("path").split("/web/resource/")[1];
            }
            if (android.has("autoupdate")) {
                String autoupdate = android.getString("autoupdate");
                // Only "1" or "true" sets the flag; any other value leaves it at 0.
                if ("1".equals(autoupdate) || "true".equals(autoupdate)) {
                    androidAutoUpdate = 1;
                }
            }

            JSONObject android_html = data.getJSONObject("android_html");
            androidHtmlversion = android_html.getString("version");
            if (android_html.has("path")) {
                androidHtmlpath = BASE_PATH + "web/resource/" + android_html.getString("path").split("/web/resource/")[1];
            }
            if (android_html.has("autoupdate")) {
                String autoupdate = android_html.getString("autoupdate");
                if ("1".equals(autoupdate) || "true".equals(autoupdate)) {
                    androidHtmlAutoupdate = 1;
                }
            }
        } catch (
                JSONException e) {
            e.printStackTrace();
            // A missing required key becomes IllegalArgumentException, which run() catches and
            // turns into LoadUrlEvent(null, 0).
            throw new IllegalArgumentException("版本信息不完整", e);
        }

    }

    static class DownThread extends Thread {

        Context context;

        DownThread(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                VersionUtil upv = new VersionUtil();

                String updateInfo = HttpService.getInstance().get(BASE_PATH + VERSION_PATH);
                upv.log(updateInfo);

                upv.parseVersionJson(updateInfo);

                String filedir = context.getApplicationContext().getFilesDir().getAbsolutePath();
                // Built from the remote version even when nothing is downloaded, so it points at
                // the directory a previous run unpacked for that version.
                String html_file_path = filedir + "/swp_html/" + upv.androidHtmlversion;
                String localversion = LocalConfig.getValue(SwpApp.getAppContext(), "html_version");
                // && binds tighter than ||, so a missing stored version always enters the block,
                // while a stored version needs both a mismatch and a non-empty download path.
                if (localversion == null || !localversion.equals(upv.androidHtmlversion) && !TextUtils.isEmpty(upv.androidHtmlpath)) {
                    // 清空内容
                    String html_zip_dir = filedir + "/html_zip/";
                    String html_zip_path = "htmlzip" + upv.androidHtmlversion + ".zip";
                    // Clears the whole zip directory first, so archives from earlier versions do
                    // not accumulate there.
                    FileUtil.deleteFile(new File(html_zip_dir));

                    upv.log("下载开始：" + upv.androidHtmlpath);
                    // 下载html 压缩文件
                    HttpService.getInstance().synDownloadFile(upv.androidHtmlpath, html_zip_dir, html_zip_path, new HttpService.SwpCallBack() {
                        @Override
                        public void success(String result) {

                        }

                        @Override
                        public void failed(String msg, Exception e) {

                        }

                        @Override
                        public void loading(int progress) {
                            // Each progress callback is forwarded as a VersionUpdateProgressEvent.
                            EventBus.getDefault().post(VersionUpdateProgressEvent.getInstance(progress));
                        }

                    });
                    upv.log("下载完成：" + upv.androidHtmlpath);
                    upv.log("下载完成 本地 ：" + html_zip_dir + html_zip_path);

                    // 解压文件
                    FileUtil.unZipFile(html_zip_dir + html_zip_path, html_file_path);
                    upv.log("解压文件：" + html_file_path);


                    // 保存html 版本 到本地
                    LocalConfig.setValue(SwpApp.getAppContext(), "html_version", upv.androidHtmlversion);
                    upv.log("保存版本：" + upv.androidHtmlversion);

                }

                // Prefers inlinewww/index.html and falls back to www/index.html without checking
                // that the fallback exists.
                String indexUrl = html_file_path + "/inlinewww/index.html";
                if (!new File(indexUrl).exists()) {
                    indexUrl = html_file_path + "/www/index.html";
                }

                // 加载网页
                EventBus.getDefault().post(new LoadUrlEvent(indexUrl, 1));

            } catch (Exception e) {
                e.printStackTrace();

                // 加载网页
                EventBus.getDefault().post(new LoadUrlEvent(null, 0));

            }


        }
    }
}
