/*
 * Replaces the Cordova web view's chrome client when this plugin initializes and fans out a
 * callback whenever a page reports full progress. The new client calls super first, so Cordova's
 * own progress handling still runs. Listeners are added through addProgerss100 to one static list
 * shared by every instance, and each one is called in the order it was added.
 */
package com.quaretix.cordova;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * 启动时加载的 Cordova 插件（config.xml 中 onload）
 * 给 webview 设置 ChromeClient，页面加载到 100 时通知注册的 Progress100
 */
public class SwpCordova extends CordovaPlugin {

    private static List<Progress100> progress100List = new ArrayList<Progress100>();

    public static void addProgerss100(Progress100 progress100) {
        progress100List.add(progress100);
    }

    @Override
    protected void pluginInitialize() {
        // Both casts require Cordova to be running its system WebView engine, because the
        // replacement chrome client is built from that engine.
        SystemWebView view = (SystemWebView) webView.getView();
        view.setWebChromeClient(new SystemWebChromeClient((SystemWebViewEngine) webView.getEngine()) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Only the exact value 100 reaches the listeners; progress values below it go only
                // to Cordova's handler.
                if (newProgress == 100) {
                    for (Progress100 progress100 : progress100List) {
                        progress100.onProgressChanged(view, newProgress);
                    }
                }
            }
        });
    }

    /**
     * 页面加载完成（100）的回调
     */
    public interface Progress100 {
        void onProgressChanged(WebView view, int newProgress);
    }
}
