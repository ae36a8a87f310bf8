/*
 * Holds app-wide static settings and the application context, and builds the client key managers
 * used for certificate-based HTTPS when REQ_TYPE is 3.
 */
package com.quaretix.mobile;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public class SwpConfig {


    //  基础路径
    public static final String basePath = "http://tms.example/ex/";

    // 使用直接安装包的方式：0。使用离线方式：1。
    public static final int updateWay = 1;

    //程序内截屏 是否可用
    public static boolean SCREEN_SHORT_AVAILABLE = true;

    //请求类型，为3时加载客户端证书
    public static int REQ_TYPE = 1;

    // 客户端p12证书路径
    public static String CLIENT_P12 = "https/client.p12";
    // p12证书密码
    public static String P12_PWD = "<P12_PASSWORD>";

    // 水印打印方式
    public static int WATER_PRINT = 1;

    /**
     * Cache of the key managers; it stays null until a load succeeds.
     */
    private static KeyManager[] CLIENT_KEY_MANAGERS;


    /**
     * Loads the PKCS12 file from the app assets and caches the result; the one configured password
     * opens both the keystore and the key factory. A failed load returns null and is tried again
     * on the next call. setAppContext must have run first, because the assets come from the stored
     * context. With any other REQ_TYPE nothing is loaded and the cached value is returned.
     */
    public static KeyManager[] getClientKeyManager() throws Exception {
        if (REQ_TYPE == 3) {
            if (CLIENT_KEY_MANAGERS != null) {
                return CLIENT_KEY_MANAGERS;
            }
            try {
                char[] password = P12_PWD.toCharArray();
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                InputStream stream = getAppContext().getAssets().open(CLIENT_P12);
                keyStore.load(stream, password);
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
                keyManagerFactory.init(keyStore, password);
                CLIENT_KEY_MANAGERS = keyManagerFactory.getKeyManagers();
            } catch (Exception e) {
                CLIENT_KEY_MANAGERS = null;
            }
        }
        return CLIENT_KEY_MANAGERS;
    }


    /**
     * Set by MainActivity before Cordova starts, and holds that activity itself.
     */
    private static Context my_context;

    public static Context getAppContext() {
        return my_context;
    }

    public static void setAppContext(Context context) {
        my_context = context;
    }

}
