/*
 * Wraps one OkHttpClient behind a lazily created singleton and offers blocking GET and form-POST
 * calls that return the body as text, plus a blocking file download. The client is built once with
 * the HTTPS settings from HttpConfig, so every call through getInstance shares those settings and
 * the client's connection pool. Responses without a 2xx status become IOExceptions. The download
 * path adapts DownFile's progress callbacks to the simpler SwpCallBack interface.
 */
package com.quaretix.common.http;

import com.quaretix.mobile.config.HttpConfig;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpService {

    private static HttpService _SELF;

    private OkHttpClient client;

    private HttpService() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // https 证书按 REQ_TYPE 配置
        HttpConfig.okhttp_trustHttpsCertificates(builder);
        client = builder.build();
    }

    /**
     * Synchronized so that two threads arriving on first use cannot each build their own client.
     */
    public static synchronized HttpService getInstance() {
        if (_SELF == null) {
            _SELF = new HttpService();
        }
        return _SELF;
    }

    //同步 get 请求，返回内容
    public String get(String url) throws IOException {
        return execute(new Request.Builder().url(url).build());
    }

    //同步 post 表单请求，返回内容
    public String post(String url, Map<String, String> params) throws IOException {
        // Each map entry becomes one form field, added in the map's iteration order; an empty map
        // sends an empty form body.
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.add(param.getKey(), param.getValue());
        }
        return execute(new Request.Builder().url(url).post(body.build()).build());
    }

    private String execute(Request request) throws IOException {
        Response response = client.newCall(request).execute();
        try {
            // A non-2xx status throws. For example, a 404 gives an IOException message holding 404
            // and the request URL, so callers never see an error page's body as a result.
            if (!response.isSuccessful()) {
                throw new IOException("请求失败 " + response.code() + " " + request.url());
            }
            // The body is read completely into a string before the finally block closes the
            // response and frees its connection.
            return response.body().string();
        } finally {
            response.close();
        }
    }

    //同步下载文件到本地
    public File synDownloadFile(String url, String destDir, String destFileName, final SwpCallBack callBack) {
        // Blocks until DownFile finishes and returns its file. The callback receives only the
        // exception message on failure, the absolute path on success and the percentage while
        // loading.
        return DownFile.getInstance().synDownload(client, url, destDir, destFileName, new DownFile.DownProgress() {
            @Override
            public void failed(Exception e) {
                callBack.failed(e.getMessage(), e);
            }

            @Override
            public void success(File file) {
                callBack.success(file.getAbsolutePath());
            }

            @Override
            public void loading(long total, long progressLength, int progress) {
                callBack.loading(progress);
            }
        });
    }

    /**
     * 请求回调接口
     */
    public interface SwpCallBack {
        void success(String result);

        void failed(String msg, Exception e);

        void loading(int progress);
    }
}
