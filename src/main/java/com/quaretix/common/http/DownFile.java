/*
 * Downloads a URL with OkHttp into a local file, either on OkHttp's background thread or on the
 * caller's thread. Both paths build a GET request and hand the response to the same callback
 * class. That class creates the target directory, streams the body to disk and reports percent
 * progress, success or failure to a DownProgress listener. The synchronous path also returns the
 * written file, or null after a failure.
 */
package com.quaretix.common.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownFile {

    /**
     * Single shared instance; it keeps no per-download state, because each download gets its own
     * callback object.
     */
    private static DownFile _SELF = new DownFile();

    public static DownFile getInstance() {
        return _SELF;
    }

    //异步下载文件到本地
    public void download(OkHttpClient client, String url, String destDir, String destFileName, DownProgress downProgress) {
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        // Returns at once; the listener is called later from OkHttp's dispatcher thread, not from
        // the caller's thread.
        call.enqueue(new DownFileCallBack(downProgress, destDir, destFileName));
    }


    //同步下载文件到本地
    public File synDownload(OkHttpClient client, String url, String destDir, String destFileName, DownProgress downProgress) {
        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        try {
            // Blocks the calling thread, so this path must not run on the Android main thread.
            Response response = call.execute();
            DownFileCallBack back = new DownFileCallBack(downProgress, destDir, destFileName);
            // Reusing onResponse keeps one write path; it catches its own errors and reports them
            // to the listener, so distFile stays null and null is returned when writing fails.
            back.onResponse(call, response);
            return back.distFile;
        } catch (IOException e) {
            e.printStackTrace();
            // Only a failure of the request itself ends up here.
            downProgress.failed(e);
        }
        return null;
    }


    /**
     * 下载进度接口
     */
    public interface DownProgress {
        void failed(Exception e);

        void success(File file);

        void loading(long total, long progressLength, int progress);
    }

    /**
     * 下载文件回调
     */
    private class DownFileCallBack implements Callback {

        private DownProgress downProgress;
        private String destDir;
        private String destFileName;
        /**
         * Set only after the whole body has been flushed to disk; synDownload returns it as its
         * result.
         */
        private File distFile;

        private DownFileCallBack(DownProgress progress, String destDir, String destFileName) {
            this.downProgress = progress;
            this.destDir = destDir;
            this.destFileName = destFileName;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            downProgress.failed(e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            File dir = new File(destDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            final File file = new File(dir, destFileName);
            InputStream is = null;
            BufferedOutputStream output = null;
            try {
                // A non-2xx status becomes an IOException, so the catch below reports it through
                // failed like any other error.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("下载失败 " + response.code() + " " + response.request().url());
                }
                ResponseBody responseBody = response.body();
                is = new BufferedInputStream(responseBody.byteStream());
                output = new BufferedOutputStream(new FileOutputStream(file, false), 4096);
                long totalLength = responseBody.contentLength();// 文件总长度
                long processLength = 0; // 当前已下载长度
                int oldProgress = 0;  //当前进度
                //写入文件
                int len;
                byte[] buffer = new byte[1024];
                while ((len = is.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                    processLength += len;
                    // Whole-percent progress by integer division: for a 2048-byte body, the first
                    // 1024 bytes give 1024 * 100 / 2048 = 50. A content length of 0 makes this
                    // throw ArithmeticException, which the catch reports through failed.
                    int progress = (int) (processLength * 100 / totalLength);
                    //每一个百分点才刷新进度
                    if (progress > oldProgress) {
                        downProgress.loading(totalLength, processLength, progress);
                        oldProgress = progress;
                    }
                }
                output.flush();
                distFile = file;
                downProgress.success(file);
            } catch (Exception e) {
                downProgress.failed(e);
            } finally {
                // Both streams are closed on success and on failure; output goes first so its
                // buffered bytes are written out.
                close(output, is);
            }
        }

        /**
         * Closes each non-null stream and only logs a close error, so one failing close does not
         * stop the others.
         */
        public void close(Closeable... closeables) {
            for (Closeable closeable : closeables) {
                if (closeable != null) {
                    try {
                        closeable.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }

    }


}
