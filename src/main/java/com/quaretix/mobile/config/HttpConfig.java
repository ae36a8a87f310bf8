/*
 * Configures TLS for the app's HTTP clients according to REQ_TYPE. Types 1 and 2, and any other
 * value except 3, leave the platform defaults untouched. Type 3 builds an SSLContext from a client
 * certificate read from a PKCS12 asset, together with the system trust store.
 * default_trustAllHttpsCertificates installs that context and a hostname verifier process-wide for
 * HttpsURLConnection, while okhttp_trustHttpsCertificates applies the same pieces to an
 * OkHttpClient builder. Both paths share getTrustManager, which wraps each system X509TrustManager
 * in a logging delegate, and getClientKeyManager, which reloads the certificate on each call.
 */
package com.quaretix.mobile.config;

import com.quaretix.mobile.SwpConfig;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.apache.cordova.LOG;

public class HttpConfig {


    private static String TAG = "HttpConfig";

    public static final String[] Trust_HOSTS = {"www.vendor.example", "learning.bank.example",};

    /**
     * Copied from SwpConfig once, when this class initializes; later changes to the SwpConfig
     * fields are not seen here.
     */
    public static int REQ_TYPE = SwpConfig.REQ_TYPE;
    public static String CLIENT_P12 = SwpConfig.CLIENT_P12;
    public static String P12_PWD = SwpConfig.P12_PWD;

    /**
     * Holds whatever the latest getClientKeyManager call produced, and null after a failed load.
     */
    private static KeyManager[] CLIENT_KEY_MANAGERS = null;
    /**
     * Set to 1 before the switch, so the method takes effect once per process and a failed type-3
     * setup is not retried on later calls.
     */
    private static int initFlag = 0;

    public static void default_trustAllHttpsCertificates() {

        if (initFlag == 1) {
            return;
        }
        initFlag = 1;
        switch (REQ_TYPE) {
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                try {
                    System.out.println("------------初始化之证书-------------");
                    TrustManager[] trustManagers = getTrustManager();
                    SSLContext sc = SSLContext.getInstance("SSL");
                    // If the client certificate failed to load, null is passed as the key
                    // managers, and the context then falls back to the provider's default key
                    // managers.
                    sc.init(getClientKeyManager(), trustManagers, new SecureRandom());


                    // Process-wide: every HttpsURLConnection created afterwards uses this socket
                    // factory and the verifier below.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());



                    HttpsURLConnection.setDefaultHostnameVerifier(new MySafeHostnameVerifierProxy());

                } catch (Exception e) {

                    LOG.e(TAG, "默认新人客户端证书", e);

                }
                break;
            }
            default: {
                break;
            }
        }


    }

    /**
     * Unlike the HttpsURLConnection path, this has no once-only guard, so each builder passed in
     * is configured.
     */
    public static void okhttp_trustHttpsCertificates(OkHttpClient.Builder builder) {
        switch (REQ_TYPE) {
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                try {

                    // Use the system trust managers to validate certificate chains
                    final TrustManager[] trustManagers = getTrustManager();


                    // Install the client certificate together with the trust managers
                    final SSLContext sslContext = SSLContext.getInstance("SSL");
                    sslContext.init(getClientKeyManager(), trustManagers, new SecureRandom());
                    final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                    // OkHttp needs the X509TrustManager that matches the socket factory; the first
                    // entry is expected to be the wrapped system manager, and if it is not X509
                    // the cast throws before the builder is changed.
                    builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
                    builder.hostnameVerifier(new MySafeHostnameVerifierProxy());

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            default: {
                break;
            }
        }


    }


    /**
     * Opens the asset named by CLIENT_P12 and uses P12_PWD both to open the store and to recover
     * its keys. On any failure it logs the error and returns null.
     */
    private static KeyManager[] getClientKeyManager() {
        try {

            // 客户端证书密码

            char[] password = P12_PWD.toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            InputStream ksIn = SwpApp.getAppContext().getAssets().open(CLIENT_P12);
            keyStore.load(ksIn, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance("X509");
            factory.init(keyStore, password);
            HttpConfig.CLIENT_KEY_MANAGERS = factory.getKeyManagers();
        } catch (Exception e) {
            HttpConfig.CLIENT_KEY_MANAGERS = null;
            LOG.e(TAG, "加载客户端证书 错误" + CLIENT_P12, e);
        }
        return HttpConfig.CLIENT_KEY_MANAGERS;
    }


    // 不验证任何证书信息
    public static class MiTM implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

    }

    // 获取信任管理器
    public static TrustManager[] getTrustManager() throws NoSuchAlgorithmException {
        String algorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);

        // The factory must be initialized before its trust managers can be read
        try {
            // A null KeyStore makes the factory use the platform's default CA store.
            tmf.init((KeyStore) null);
        } catch (KeyStoreException e) {
            // Rewrapped so that callers only have to handle the one declared exception type.
            throw new NoSuchAlgorithmException(e);
        }

        TrustManager[] trustManagers = tmf.getTrustManagers();
        if (trustManagers != null) {
            for (int i = 0; i < trustManagers.length; i++) {
                TrustManager tm = trustManagers[i];
                // The instanceof check keeps an already wrapped manager from being wrapped twice;
                // non-X509 managers stay as they are.
                if (tm instanceof X509TrustManager && !(tm instanceof TrustManagerDelegate)) {
                    TrustManagerDelegate wrapper = new TrustManagerDelegate((X509TrustManager) tm);
                    trustManagers[i] = wrapper;
                }
            }
        }
        return trustManagers;
    }

    /**
     * Logs the auth type, the chain length and each certificate's subject name, then leaves the
     * verdict entirely to the wrapped manager.
     */
    public static class TrustManagerDelegate implements X509TrustManager {
        private final X509TrustManager trustManager;

        TrustManagerDelegate(X509TrustManager trustManager) {
            this.trustManager = trustManager;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            System.out.println("验证客户端证书 checkClientTrusted：" + authType);
            System.out.println("验证客户端证书  checkClientTrusted：" + chain.length);
            for (int i = 0; i < chain.length; i++) {
                System.out.println("验证客户端证书  checkClientTrusted：" + chain[i].getSubjectDN().getName());
            }
            this.trustManager.checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            System.out.println("验证客户端证书 checkClientTrusted：" + authType);
            System.out.println("验证客户端证书  checkClientTrusted：" + chain.length);
            for (int i = 0; i < chain.length; i++) {
                System.out.println("验证客户端证书  checkClientTrusted：" + chain[i].getSubjectDN().getName());
            }
            this.trustManager.checkServerTrusted(chain, authType);
        }

        public X509Certificate[] getAcceptedIssuers() {
            return this.trustManager.getAcceptedIssuers();
        }

    }

    /**
     * Hands every hostname check to the platform's built-in OkHttp hostname verifier, which is
     * looked up once when the proxy is constructed.
     */
    public static class MySafeHostnameVerifierProxy implements HostnameVerifier {

        private HostnameVerifier defaultHv;

        public MySafeHostnameVerifierProxy() {
            initDefaultHostnameVerifier();
        }

        private void initDefaultHostnameVerifier() {
            HostnameVerifier hv;
            try {
                Class<?> okHostnameVerifierClazz = Class.forName("com.android.okhttp.internal.tls.OkHostnameVerifier");
                Field field = okHostnameVerifierClazz.getField("INSTANCE");
                // INSTANCE is a static field, so get receives null instead of an object.
                hv = (HostnameVerifier) field.get(null);
            } catch (Exception e) {
                // Thrown as an Error, which the catch (Exception) blocks around this constructor's
                // callers do not intercept.
                throw new Error("Failed to obtain okhttp HostnameVerifier", e);
            }

            defaultHv = hv;
        }

        public boolean verify(String hostname, SSLSession session) {
            return defaultHv.verify(hostname, session);

        }
    }
}
