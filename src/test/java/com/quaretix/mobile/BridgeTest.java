/*
 * Exercises the page-to-native paths of the running app. It covers kept page messages and refusal
 * of unknown plugin actions, and the native login form with the script it produces. It also covers
 * clearing the login fields when a login page goes to the background, the sign-in app round trip,
 * activity results for other plugins, and launch links delivered at start or while running. Each
 * test starts MainActivity through AppTestSupport and checks the web view's last URL or a view's
 * visibility.
 */
package com.quaretix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The JS bridge (MsgPlugin), the native login view, the welcome view and links from other apps. */
public class BridgeTest extends AppTestSupport {

    @Test
    public void pageMessagesAreKeptAndAnsweredAndUnknownActionsRefused() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));
        // Storing "42" under userId answers 42, and a later call with only the name answers the
        // value already kept.
        assertTrue(call("pageMsg", "userId", "42"));
        assertEquals("42", result.getStrMessage());
        assertTrue(call("pageMsg", "userId"));
        assertEquals("42", result.getStrMessage());
        // A name that was never stored answers an empty string, not null.
        call("pageMsg", "neverKept");
        assertEquals("", result.getStrMessage());

        // An action the plugin does not handle makes execute return false and report an ERROR
        // status.
        assertFalse(call("shareFile", "userId"));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    }

    @Test
    public void nativeLoginViewHandsTheFieldsToThePage() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));
        // The form's root view sits two levels above the user name field; its visibility is what
        // the login view toggles.
        View loginView = (View) activity.findViewById(R.id.login_user_name).getParent().getParent();
        // The answer echoes loginView, and the third argument, pwdLogin, is the action later
        // handed to nativeLoginFun.
        assertTrue(call("loginView", "loginView", "pwdLogin"));
        assertEquals("loginView", result.getStrMessage());
        assertEquals(View.VISIBLE, loginView.getVisibility());

        ((EditText) activity.findViewById(R.id.login_user_name)).setText("alice");
        // With the password still empty, the click must only show the toast and leave the form
        // open.
        activity.findViewById(R.id.login_button).performClick();
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, loginView.getVisibility());

        ((EditText) activity.findViewById(R.id.login_password)).setText("p\"w");
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(View.GONE, loginView.getVisibility());
        // The quote inside p"w checks the escaping: the page receives "p\"w", so the JavaScript
        // call stays well formed.
        assertEquals("javascript:nativeLoginFun(\"pwdLogin\", \"alice\", \"p\\\"w\")", lastUrl());
    }

    @Test
    public void goingToTheBackgroundOnALoginPageEmptiesTheFields() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));
        ((EditText) activity.findViewById(R.id.login_user_name)).setText("alice");
        ((EditText) activity.findViewById(R.id.login_password)).setText("secret");
        // The URL names a login page, and the test expects pausing and stopping on that page to
        // empty both fields.
        activity.loadUrl("file:///data/swp_html/1/www/login.html");
        controller.pause().stop();
        assertEquals("", ((EditText) activity.findViewById(R.id.login_user_name)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.login_password)).getText().toString());
    }

    @Test
    public void loginAuthStartsTheSignInAppAndHandsItsTokenToThePage() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));
        call("loginAuth", "loginAuth", "com.example.auth.SIGN_IN");
        // The sign-in intent must carry the requested action and request code 1. The token extra
        // it returns must reach the page as authToken("t-1").
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.example.auth.SIGN_IN", started.intent.getAction());
        assertEquals(1, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("token", "t-1"));
        assertEquals("javascript:authToken(\"t-1\")", lastUrl());
    }

    @Test
    public void aPluginsActivityClosedWithoutDataStillAnswersThePlugin() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));
        final int[] answered = {-1};
        CordovaPlugin plugin = new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                answered[0] = resultCode;
            }
        };
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        // Request code 7 is started on behalf of a different plugin. A cancelled result with null
        // data must still reach that plugin's onActivityResult.
        MainActivity.appViewstatic.getPluginManager().getPlugin("MsgPlugin").cordova.startActivityForResult(plugin, pick, 7);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, answered[0]);
    }

    @Test
    public void welcomeHidesAtFullProgressAndTheLaunchLinkReachesThePage() throws Exception {
        startApp(new Intent(Intent.ACTION_VIEW, Uri.parse("swp://open#/page/a")));
        WebView webView = (WebView) MainActivity.appViewstatic.getView();
        // Progress 100 is driven through the chrome client that the app installed. The page is
        // then expected to receive only the part after #, /page/a, through openAppUrl.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        waitFor(() -> ("javascript:openAppUrl(" + JSONObject.quote("/page/a") + ")").equals(lastUrl()));
        // The welcome view is the progress bar's parent and must be gone once loading has
        // completed.
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.progressbar01).getParent()).getVisibility());
    }

    @Test
    public void aLinkWithoutHashOpenedWhileRunningIsHandedWhole() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));
        // A link that arrives through onNewIntent and has no fragment is expected to reach
        // openAppUrl as the whole URI.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("swp://open/page/b")));
        waitFor(() -> ("javascript:openAppUrl(" + JSONObject.quote("swp://open/page/b") + ")").equals(lastUrl()));
    }
}
