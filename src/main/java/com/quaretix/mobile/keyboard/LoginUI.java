/*
 * Binds a native username and password form to the web page. setLoginUi wires the button and
 * stores its instance as the static current one. jumpToNativeLoginView later shows that form and
 * records which action to report. A click with both fields filled hides the form and passes the
 * action and both values to the page's nativeLoginFun through a javascript: URL, so setLoginUi
 * must run before the static method.
 */
package com.quaretix.mobile.keyboard;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import com.quaretix.mobile.R;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * 原生登录界面：输入用户名、密码后交给页面的 nativeLoginFun
 */
public class LoginUI {

    private static LoginUI current;

    private ScrollView loginView;
    private EditText userName;
    private EditText password;
    private String action;

    public void setLoginUi(final Activity activity, final CordovaWebView webView, final ScrollView loginView) {
        current = this;
        this.loginView = loginView;
        userName = loginView.findViewById(R.id.login_user_name);
        password = loginView.findViewById(R.id.login_password);
        loginView.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = userName.getText().toString();
                String pwd = password.getText().toString();
                // If either field is empty, the click only shows a toast and the form stays
                // visible.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
                    Toast.makeText(activity, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
                    return;
                }
                loginView.setVisibility(View.GONE);
                // JSONObject.quote makes each value a quoted JSON string with inner quotes
                // escaped, so a password p"w arrives as "p\"w" and cannot break out of the script
                // call.
                webView.loadUrl("javascript:nativeLoginFun(" + JSONObject.quote(action) + ", "
                        + JSONObject.quote(name) + ", " + JSONObject.quote(pwd) + ")");
            }
        });
    }

    // 清除输入
    public void cleanInput() {
        userName.setText("");
        password.setText("");
    }

    // 显示原生登录界面，action 登录后回传给页面
    public static void jumpToNativeLoginView(Activity activity, String action) {
        // The action is stored on the instance so the next button click can read it when it builds
        // the script.
        current.action = action;
        current.loginView.setVisibility(View.VISIBLE);
    }
}
