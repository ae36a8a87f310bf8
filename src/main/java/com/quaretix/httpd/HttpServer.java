/*
 * Serves files from the app's private files directory over HTTP on the loopback address only,
 * using the request path as the file path under that directory. A path that is missing or names a
 * directory gets 404. A file is streamed with a MIME type guessed from its name and its exact
 * length.
 */
package com.quaretix.httpd;

import com.quaretix.mobile.config.SwpApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * 本地 http 服务：在 127.0.0.1:PORT 上按路径提供应用 files 目录下的文件（解压后的 html 包）
 */
public class HttpServer extends NanoHTTPD {

    /**
     * Read when the constructor runs, so changing it affects only servers built afterwards.
     */
    public static int PORT = 18089;

    public HttpServer() {
        super("127.0.0.1", PORT);
    }

    @Override
    public Response serve(IHTTPSession session) {
        File file = new File(SwpApp.getAppContext().getFilesDir(), session.getUri());
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "404 Not Found");
        }
        try {
            // Passing the file length lets NanoHTTPD send a fixed-length body straight from the
            // stream.
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                    new FileInputStream(file), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
