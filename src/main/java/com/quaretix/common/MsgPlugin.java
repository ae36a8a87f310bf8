/*
 * Cordova plugin that routes four JavaScript actions to one handler, which passes the first two
 * arguments to MsgHelp.setMsg and returns its string to the JavaScript success callback; any other
 * action gets an error.
 */
package com.quaretix.common;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova的插件
 * 在js调用 插件名称，根据插件名称获取到在plugin.xml绑定的插件源代码
 * 调用的插件源代码 进入excute()方法。
 */
public class MsgPlugin extends CordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // All four accepted actions are handled the same way, and the Cordova action name itself
        // is not passed on; only the args array is.
        if ("pageMsg".equals(action)) {
            msgCallBack(args, callbackContext);
            return true;
        } else if ("loginView".equals(action)) {
            msgCallBack(args, callbackContext);
            return true;
        } else if ("loginAuth".equals(action)) {
            msgCallBack(args, callbackContext);
            return true;
        } else if ("fLogin".equals(action)) {
            msgCallBack(args, callbackContext);
            return true;
        } else {
            callbackContext.error(" err msg action");
            return false;
        }

    }

    private void msgCallBack(JSONArray args, CallbackContext callbackContext) {
        try {
            // The message type is read from args[0], not from the Cordova action; a missing or
            // non-string args[0] throws, and the catch sends the error callback.
            String action = args.getString(0);
            // The body is optional: with a single argument it is null.
            String msgbody = args.length() > 1 ? args.getString(1) : null;

            String msgBack = MsgHelp.setMsg(action, msgbody, cordova);
            callbackContext.success(msgBack);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("消息传递错误");
        }
    }
}
