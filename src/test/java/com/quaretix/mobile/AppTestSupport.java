/*
 * Base class for Robolectric tests that run the real MainActivity. Before each test it starts a
 * StandInServer and points the version and face URLs at it. After each test it tears the activity
 * down and stops that server. Subclasses start the app with startApp and drive MsgPlugin through
 * call, which stores the plugin's answer in result. They read the web view's last loaded URL and
 * use waitFor to let background threads finish before asserting.
 */
package com.quaretix.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.quaretix.mobile.autoupdate.VersionUtil;
import com.quaretix.mobile.faceid.FaceidConfig;
import com.quaretix.stub.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does, with the stand-in servers, and stops it after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected StandInServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** What the plugin answered the last call. */
    protected PluginResult result;

    @Before
    public void startServer() throws IOException {
        server = new StandInServer();
        server.start();
        // These static fields are set for every test, so the app's version check and face requests
        // reach this test's server port.
        VersionUtil.BASE_PATH = server.basePath();
        FaceidConfig.LOGIN_URL = server.basePath() + "swp/user/login/LoginMobile/verifyFaceLogin.do";
        FaceidConfig.REGISTER_URL = server.basePath() + "swp/user/userinfo/UserFaceMobile/createPerson.do";
    }

    @After
    public void stopAll() {
        destroyApp();
        server.stop();
    }

    protected MainActivity startApp(Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the activity is fully shown
        // when the test body begins.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected void destroyApp() {
        // controller is null if the test never started the app, and an activity that is already
        // destroyed is not taken through the lifecycle again.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Calls MsgPlugin as the page does, through the plugin manager that Cordova loaded it in. */
    protected boolean call(String action, String... args) throws Exception {
        // Uses the plugin instance Cordova created at startup, so execute runs with that plugin's
        // cordova and webView fields already set.
        CordovaPlugin plugin = MainActivity.appViewstatic.getPluginManager().getPlugin("MsgPlugin");
        // Overriding sendPluginResult captures each answer in result instead of delivering it to
        // JavaScript.
        return plugin.execute(action, new JSONArray(args), new CallbackContext("cb", MainActivity.appViewstatic) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        });
    }

    /** The last URL that the app's web view was given. */
    protected static String lastUrl() {
        return shadowOf((WebView) MainActivity.appViewstatic.getView()).getLastLoadedUrl();
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to ten seconds; idling the main looper each round runs whatever
        // background threads have posted to it.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // The message includes the last URL because most conditions watch what the web view was
        // given.
        fail("timed out; the web view last got " + lastUrl());
    }

    /**
     * Arguments alternate between entry name and text, so their count must be even; zip("a.html",
     * "<p>") builds a single entry.
     */
    protected static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
            zip.write(namesAndTexts[i + 1].getBytes("UTF-8"));
        }
        zip.close();
        return bytes.toByteArray();
    }
}
