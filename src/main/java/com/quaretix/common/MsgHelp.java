/*
 * Dispatches a message from the page by its action name. Four names start native work and every
 * other name reads or writes a shared map of page strings. The login view and sign-in app branches
 * move onto the UI thread because they touch views or start an activity. The two face branches
 * only post a step-0 event on the default EventBus for whichever subscriber handles it. The four
 * native branches answer with the action itself, and the map branch answers with the text kept
 * under that name.
 */
package com.quaretix.common;

import android.app.Activity;
import android.content.Intent;

import com.quaretix.mobile.MainActivity;
import com.quaretix.mobile.faceid.event.LoginByFaceId;
import com.quaretix.mobile.faceid.event.RegisterByFaceid;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaInterface;
import org.greenrobot.eventbus.EventBus;

/**
 * 处理页面通过 MsgPlugin 传来的消息
 */
public class MsgHelp {

    // 页面消息，按名称保存
    private static Map<String, String> pageMsgs = new HashMap<String, String>();

    /**
     * The result is the action string for loginView, loginAuth, fLogin and fRegister. For any
     * other name it is the text stored under that name, or an empty string if nothing was ever
     * stored.
     */
    public static String setMsg(String action, final String msgbody, CordovaInterface cordova) {
        final Activity activity = cordova.getActivity();
        if ("loginView".equals(action)) {
            // 跳转到原生登录界面
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.jumpToNativeLoginView(activity, msgbody);
                }
            });
        } else if ("loginAuth".equals(action)) {
            // 打开认证应用登录，结果在 MainActivity.onActivityResult
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Request code 1 is how the returned result is recognised as coming from the
                    // sign-in app; msgbody is used as the intent's action.
                    activity.startActivityForResult(new Intent(msgbody), 1);
                }
            });
        } else if ("fLogin".equals(action)) {
            // 人脸登录
            LoginByFaceId event = new LoginByFaceId();
            event.step = 0;
            EventBus.getDefault().post(event);
        } else if ("fRegister".equals(action)) {
            // 人脸注册
            RegisterByFaceid event = new RegisterByFaceid();
            event.step = 0;
            // The page's registration token travels inside the event, so the subscriber gets it
            // without reading the page map.
            event.token = msgbody;
            EventBus.getDefault().post(event);
        } else {
            // 页面消息：有内容时保存，返回保存的内容
            synchronized (pageMsgs) {
                // A null body makes the call a pure read. An empty string is still stored, so
                // later reads of that name return it.
                if (msgbody != null) {
                    pageMsgs.put(action, msgbody);
                }
                String msg = pageMsgs.get(action);
                return msg == null ? "" : msg;
            }
        }
        return action;
    }
}
