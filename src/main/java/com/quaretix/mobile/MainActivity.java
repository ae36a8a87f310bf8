/*
 * Cordova host activity that builds its own layout of web view, login view and welcome screen,
 * then starts a local HTTP server and an update check. EventBus events drive loading a downloaded
 * page, showing update progress, and starting face login or face registration. Native results
 * reach the page as javascript: URLs that call page functions. The welcome screen hides 1.5 s
 * after the page progress callback, and links from other apps are passed on after that. Static
 * fields expose the web view and a background flag to other classes.
 */
package com.quaretix.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quaretix.common.StoragePermissionHelp;
import com.quaretix.common.WaterMarkHelp;
import com.quaretix.cordova.SwpCordova;
import com.quaretix.httpd.HttpServer;
import com.quaretix.mobile.autoupdate.VersionUtil;
import com.quaretix.mobile.autoupdate.event.LoadUrlEvent;
import com.quaretix.mobile.autoupdate.event.VersionUpdateProgressEvent;
import com.quaretix.mobile.faceid.FaceidActivity;
import com.quaretix.mobile.faceid.FaceidConfig;
import com.quaretix.mobile.faceid.event.LoginByFaceId;
import com.quaretix.mobile.faceid.event.RegisterByFaceid;
import com.quaretix.mobile.keyboard.LoginUI;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {
    /**
     * Count of started instances, raised in onStart and lowered in onStop; zero means the app is
     * in the background.
     */
    public static int activityActive = 0;
    public static boolean isBackground = false;
    private TextView versionUpdateProgressTitle;
    private ProgressBar versionUpdateProgress;

    /**
     * Created in addAllViews; it covers the web view until setWelcomeViewGone hides it.
     */
    private View welcomeView;
    /**
     * Makes sure the launch intent's link is handled only once, even though setWelcomeViewGone may
     * run several times.
     */
    private boolean createFlag = false;
    /**
     * Static so onStop and the static login entry point work with the instance that onCreate last
     * created.
     */
    private static LoginUI loginUi;
    private ScrollView LoginViewForSecret;

    public static CordovaWebView appViewstatic;
    private static String TAG = "MainActivity";

    private HttpServer httpServer;
    private Button btn02;
    private Button btn03;
    private Button btn04;

    @Override
    protected void init() {
        // The context is stored before Cordova initialization so code run during init can read it
        // through SwpConfig.
        SwpConfig.setAppContext(this);
        super.init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SwpConfig.setAppContext(this);

        super.onCreate(savedInstanceState);
        // 注册事件总线
        EventBus.getDefault().register(this);
        // When in-app screenshots are disabled, FLAG_SECURE blocks screenshots and blanks the
        // window in the recent-apps screen.
        if (!SwpConfig.SCREEN_SHORT_AVAILABLE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        // 以后台方式启动时，将应用移到后台
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The activity still initializes fully; only its task is moved behind other apps.
            boolean flag = bundle.getBoolean("cdvStartInBackground", false);
            if (flag) {
                moveTaskToBack(true);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 动态申请写SD卡 权限
            StoragePermissionHelp.checkReadAndWritePermissions(this);
        }
        // 获取消息
        if (bundle != null) {
            String pagePath = bundle.getString("pagePath");
            // Values shorter than five characters are treated as absent.
            if (pagePath == null || pagePath.length() < 5) {
                pagePath = "";
            }
            System.out.println(" --------pagePath= " + pagePath);
        }

        // Cordova's init calls makeWebView and then createViews; it must have run before the web
        // view and the login ScrollView, both made in addAllViews, are used below.
        if (appView == null) {
            super.init();
        }
        // 设置全局的webview
        appViewstatic = appView;
        // LoginViewForSecret is set only inside addAllViews, so this call must follow init or the
        // login UI would get null.
        loginUi = new LoginUI();
        loginUi.setLoginUi(this, appView, LoginViewForSecret);
        //启动httpserver服务
        httpServer = new HttpServer();
        try {
            // A start failure is only logged, and the activity carries on without the server.
            httpServer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //处理应用版本更新
        VersionUtil.checkUpdateVersion(this);
        // Each call of this callback schedules another hide; createFlag keeps the link handling to
        // a single run.
        SwpCordova.addProgerss100(new SwpCordova.Progress100() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                System.out.println("加载页面  view url :" + view.getUrl());
                System.out.println("加载页面  launchUrl :" + launchUrl);
                setWelcomeViewGone();
            }
        });

        System.out.println("  createView  ------------");

    }

    /**
     * Waits 1500 ms on a Timer thread, then switches to the UI thread because views may only be
     * changed there; the first run also handles any link in the launch intent.
     */
    public void setWelcomeViewGone() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    public void run() {
                        welcomeView.setVisibility(View.GONE);//隐藏欢迎页
                        if (!createFlag) {
                            otherAppOpenIntent(getIntent());
                            createFlag = true;
                        }
                    }
                });

            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 1500);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newLoadUrl(LoadUrlEvent loadUrlEvent) {
        System.out.println("页面加载完成  event :" + loadUrlEvent.getUrl() + " " + loadUrlEvent.getStatus());
        if (loadUrlEvent.getStatus() == 1) {
            launchUrl = "file://" + loadUrlEvent.getUrl();
            loadUrl(launchUrl);
        } else {
            showNoNetworkDialog();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (appView != null) {
            // Lets Cordova plugins see the new intent before its link is passed to the page.
            appView.onNewIntent(intent);
        }
        System.out.println("  onNewIntent  ------------");
        otherAppOpenIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 相机权限
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Type 1 with request 5000 starts face login, the same as the LoginByFaceId path.
                FaceidConfig.FACE_FOR_TYPE = 1;
                startActivityForResult(new Intent(this, FaceidActivity.class), 5000);
            } else {
                Toast.makeText(this, "相机未授权，请先授权", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Type 0 with request 5001 starts face registration, the same as the
                // RegisterByFaceid path.
                FaceidConfig.FACE_FOR_TYPE = 0;
                startActivityForResult(new Intent(this, FaceidActivity.class), 5001);
            } else {
                Toast.makeText(this, "相机未授权，请先授权", Toast.LENGTH_SHORT).show();
            }
        } else {

            // 文件权限处理
            StoragePermissionHelp.onRequestPermissionsResult(getApplicationContext(), requestCode, permissions, grantResults);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Replaces Cordova's web view creation: the layout is built by hand, and the SystemWebView
     * placed in it becomes the engine's view.
     */
    @Override
    protected CordovaWebView makeWebView() {
        // 需要在createViews();之前初始化

        // 我们自己创建布局
        SystemWebView wv = addAllViews();
        // 在包 org.apache.cordova.engine中
        return new CordovaWebViewImpl(new SystemWebViewEngine(wv));
    }

    @Override
    public void onDestroy() {
        // The server is stopped before Cordova tears the activity down; unregistering afterwards
        // stops EventBus from calling a destroyed activity.
        httpServer.stop();
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    // 跳转到原生登录界面
    public static void jumpToNativeLoginView(Activity activity, String action) {
        LoginUI.jumpToNativeLoginView(activity, action);
    }

    // 显示没有网络的弹窗
    public void showNoNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请检查网络");
        builder.setMessage("当前网络不可用，请到设置查看网络是否允许访问");
        builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false); // 点击对话框以外的区域是否让对话框消失
        builder.show();

    }

    /**
     * 创建WebView、登录界面和欢迎页，并加入内容视图
     */
    private SystemWebView addAllViews() {
        // 添加水印
        WaterMarkHelp.addWaterView(this);
        // The content frame gets the web view at index 0, the login view at 1, then the welcome
        // view at 1. Later children draw on top, so the welcome screen sits above the web view and
        // below the login view.
        SystemWebView systemWebView = new SystemWebView(this);
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        systemWebView.setLayoutParams(param);
        getAndroidContentView().addView(systemWebView, 0);
        // 添加显示 登录ui

        LoginViewForSecret = (ScrollView) LayoutInflater.from(this).inflate(
                R.layout.layout_login, null);
        getAndroidContentView().addView(LoginViewForSecret, 1);

        welcomeView = LayoutInflater.from(this).inflate(R.layout.layout_welcome,
                null);

        // 添加版本更新信息显示区域
        versionUpdateProgress = welcomeView.findViewById(R.id.progressbar01);
        versionUpdateProgressTitle = welcomeView.findViewById(R.id.version_update_progress_title);

        getAndroidContentView().addView(welcomeView, 1);
        return systemWebView;
    }

    private ViewGroup getAndroidContentView() {
        // android.R.id.content is the frame that setContentView normally fills; here views are
        // added to it directly.
        return findViewById(android.R.id.content);
    }

    // 官方的createViews().
    @Override
    protected void createViews() {
        // There is no setContentView call, because the web view already sits in the content frame
        // from addAllViews; only its layout, background and focus are set.
        appView.getView().setLayoutParams(
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // BackgroundColor comes from Cordova's config preferences; without it the view keeps its
        // default background.
        if (preferences.contains("BackgroundColor")) {
            int backgroundColor = preferences.getInteger("BackgroundColor",
                    0);
            // Background of activity:
            appView.getView().setBackgroundColor(backgroundColor);
        }

        // Requests focus for the web view even while the device is in touch mode.
        appView.getView().requestFocusFromTouch();
    }

    @Override
    protected void onStart() {
        activityActive++;
        isBackground = false;
        Log.i("ACTIVITY", "程序从后台唤醒");
        super.onStart();
    }

    @Override
    protected void onStop() {
        activityActive--;
        // Zero means no instance is started, so the app has gone to the background; if the current
        // page URL contains "login", the login inputs are cleared.
        if (activityActive == 0) {
            isBackground = true;
            Log.i("ACTIVITY", "程序进入后台");
            if (appView != null && appView.getUrl() != null) {
                Log.e("webview现在加载的页面是:", appView.getUrl());
                if (appView.getUrl().contains("login")) {
                    // 当程序进入后台清除输入
                    loginUi.cleanInput();
                }
            }

        }
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void versionUpdateProgress(VersionUpdateProgressEvent versionUpdateProgressEvent) {
        // The bar and title are made visible on the first event if they are gone; e.g. progress 42
        // sets the bar to 42 and the title to "42%".
        if (versionUpdateProgress.getVisibility() == View.GONE) {
            versionUpdateProgress.setVisibility(View.VISIBLE);
        }
        if (versionUpdateProgressTitle.getVisibility() == View.GONE) {
            versionUpdateProgressTitle.setVisibility(View.VISIBLE);
        }
        versionUpdateProgress.setProgress(versionUpdateProgressEvent.getProgress());
        versionUpdateProgressTitle.setText(versionUpdateProgressEvent.getProgress() + "%");
    }

    /**
     * @param event 登录得到的结果event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LoginByFaceId event) {
        // Step 0 starts recognition and step 1 delivers its result; other values are ignored.
        int step = event.step;
        // step=0，开始识别
        if (step == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without camera permission, request code 3 is used, and
                // onRequestPermissionsResult starts recognition after a grant.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            3);
                } else {
                    FaceidConfig.FACE_FOR_TYPE = 1;
                    startActivityForResult(new Intent(this, FaceidActivity.class), 5000);
                }
            }
        }
        // step=1，识别完成
        else if (step == 1) {
            // 识别完成，对结果进行处理
            int result = event.result;
            if (result == 1) {// 如果识别成功
                // JSONObject.quote wraps the user info in double quotes and escapes quotes,
                // backslashes and control characters, so it forms a valid string literal in the
                // JavaScript call.
                String userinfo = event.userinfo;
                // 调用js方法登录
                appView.loadUrl("javascript:faceLoginFun(" + JSONObject.quote(userinfo) + ")");
            }
        }
    }

    /**
     * 人脸注册
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RegisterByFaceid event) {
        int step = event.step;
        // step=0，开始识别
        if (step == 0) {
            // The token is stored before the permission check so it is still set when
            // FaceidActivity starts from the permission callback.
            FaceidConfig.MOBILE_TOKEN = event.token;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            4);
                    // Registration continues in onRequestPermissionsResult under code 4 once the
                    // camera is granted.
                    return;
                }
                FaceidConfig.FACE_FOR_TYPE = 0;
                startActivityForResult(new Intent(this, FaceidActivity.class), 5001);
            }
        } else if (step == 1) {
            // 识别完成，对结果进行处理
            int result = event.result;
            // 调用js方法回传注册结果
            appView.loadUrl("javascript:faceStatusFun('" + result + "')");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results without data are ignored, including any where the called activity set no intent.
        if (intent == null) return;

        // Request code 1 returns a token in the "token" extra, which is quoted and passed to the
        // page's authToken function.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String token = intent.getStringExtra("token");
                Log.e("tokentoken", "token received");
                appView.loadUrl("javascript:authToken(" + JSONObject.quote(token) + ")");
            } else if (resultCode == 2) {
                String error = intent.getStringExtra("error");
            }
        }
    }


    /**
     * 第三方应用打开本app时传入的页面参数
     */
    String openParams = "";

    /**
     * Takes the link from an intent and clears it there, so the same intent is not handled twice,
     * then keeps only the part after the first '#'. For example, data ending in "#/order/7" gives
     * "/order/7"; without a '#' the whole link is kept. Values longer than five characters reach
     * the page's openAppUrl function after 1000 ms on the UI thread, and openParams is then set to
     * null.
     */
    private void otherAppOpenIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            intent.setData(null);
            System.out.println(" 第三方应用打开 ： " + uri.toString());
            openParams = uri.toString();
            String str[] = openParams.split("\\#");
            if (str != null && str.length > 1) {
                openParams = str[1];
            }
        }
        // openParams may still hold a value from an earlier intent, because it is cleared only
        // after delivery.
        if (openParams != null && openParams.length() > 5) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            System.out.println(" otherAppOpenIntent openAppUrl" + openParams);
                            appView.loadUrl("javascript:openAppUrl(" + JSONObject.quote(openParams) + ")");
                            openParams = null;
                        }
                    });

                }
            };
            Timer timer = new Timer();
            timer.schedule(task, 1000);
        }
    }

}
