/*
 * Application subclass that keeps the application context in a static field for code without its
 * own Context, and runs HttpConfig's default HTTPS setup at startup.
 */
package com.quaretix.mobile.config;

import android.app.Application;
import android.content.Context;

public class SwpApp extends Application {


    private static Context context;


    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();


        try {
            if (getAssets() != null) {
                System.out.println("------------初始化之证书-------------");
                HttpConfig.default_trustAllHttpsCertificates();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return context;
    }
}
