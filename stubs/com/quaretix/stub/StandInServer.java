package com.quaretix.stub;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

/**
 * Stand-in for the two servers the app talks to, which can't be had here: the update server
 * (lastAppInfoNew.do and web/resource/&lt;file&gt;) and the face server (createPerson.do,
 * verifyFaceLogin.do). It listens on 127.0.0.1 at any free port; runs point
 * VersionUtil.BASE_PATH and FaceidConfig.LOGIN_URL / REGISTER_URL at {@link #basePath()}.
 * Face matching is not rebuilt: equal images stand for one face.
 */
public class StandInServer extends NanoHTTPD {

    private volatile String htmlVersion;
    private volatile byte[] htmlZip;
    // token -> the kept face image
    private final Map<String, String> faces = new ConcurrentHashMap<String, String>();

    public StandInServer() {
        super("127.0.0.1", 0);
    }

    public String basePath() {
        return "http://127.0.0.1:" + getListeningPort() + "/ex/";
    }

    /** Publishes an HTML bundle: the newest one is what lastAppInfoNew.do announces. */
    public void publishHtml(String version, byte[] zip) {
        htmlZip = zip;
        htmlVersion = version;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        String version = htmlVersion;
        String file = "html" + version + ".zip";
        if (uri.endsWith("/swp/version/update/SwpDown/lastAppInfoNew.do") && version != null) {
            String quoted = JSONObject.quote(version);
            return json("{\"data\":{\"android\":{\"version\":" + quoted + "},\"android_html\":{\"version\":" + quoted
                    + ",\"path\":" + JSONObject.quote(basePath() + "web/resource/" + file) + ",\"autoupdate\":\"1\"}}}");
        }
        if (uri.endsWith("/web/resource/" + file) && version != null) {
            byte[] zip = htmlZip;
            return newFixedLengthResponse(Response.Status.OK, "application/zip", new ByteArrayInputStream(zip), zip.length);
        }
        if (uri.endsWith("/createPerson.do") || uri.endsWith("/verifyFaceLogin.do")) {
            try {
                session.parseBody(new HashMap<String, String>());
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, String.valueOf(e));
            }
            String image = param(session, "image");
            if (uri.endsWith("/createPerson.do")) {
                String token = param(session, "token");
                if (image == null || token == null) {
                    return json("{\"result\":0}");
                }
                faces.put(token, image);
                return json("{\"result\":1}");
            }
            for (Map.Entry<String, String> face : faces.entrySet()) {
                if (face.getValue().equals(image)) {
                    return json("{\"result\":1,\"userinfo\":" + JSONObject.quote(face.getKey()) + "}");
                }
            }
            return json("{\"result\":0}");
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "404 Not Found");
    }

    private static String param(IHTTPSession session, String name) {
        List<String> values = session.getParameters().get(name);
        return values == null || values.isEmpty() || values.get(0).isEmpty() ? null : values.get(0);
    }

    private Response json(String body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body);
    }
}
