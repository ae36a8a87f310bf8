package com.quaretix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.quaretix.common.http.DownFile;
import com.quaretix.common.http.HttpService;
import com.quaretix.httpd.HttpServer;
import com.quaretix.mobile.autoupdate.VersionUtil;
import com.quaretix.mobile.config.HttpConfig;
import com.quaretix.mobile.config.LocalConfig;
import com.quaretix.stub.StandInServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class UpdateTest extends AppTestSupport {

    /**
     * Directory a bundle of the given version is unpacked into, e.g. swp_html/1.0.1 under the
     * app's files directory.
     */
    private File bundle(String version) {
        return new File(activity.getFilesDir(), "swp_html/" + version);
    }

    private void startAndWaitForPage() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));
        waitFor(() -> lastUrl() != null && lastUrl().startsWith("file://"));
    }

    private String progressTitle() {
        return ((TextView) activity.findViewById(R.id.version_update_progress_title)).getText().toString();
    }

    @Test
    public void newBundleIsDownloadedUnpackedStoredAndLoaded() throws Exception {
        // Publishing before the start makes the very first version check announce 1.0.1.
        server.publishHtml("1.0.1", zip("www/index.html", "<html>v1</html>"));
        startAndWaitForPage();
        File index = new File(bundle("1.0.1"), "www/index.html");
        assertEquals("<html>v1</html>", new String(Files.readAllBytes(index.toPath()), "UTF-8"));
        assertEquals("1.0.1", LocalConfig.getValue(activity, "html_version"));
        // The progress title ends at 100% once the download completes.
        assertEquals("100%", progressTitle());
        assertEquals("file://" + index.getAbsolutePath(), lastUrl());
    }

    @Test
    public void inlinewwwIsPreferredAndTheSameVersionIsNotDownloadedAgain() throws Exception {
        // zip takes entry-name and content pairs; the bundle has both www and inlinewww, and the
        // inlinewww page must be the one loaded.
        server.publishHtml("7", zip("www/index.html", "www", "inlinewww/index.html", "inline"));
        startAndWaitForPage();
        assertEquals("file://" + new File(bundle("7"), "inlinewww/index.html").getAbsolutePath(), lastUrl());
        // Destroying and restarting makes the second start run the version check again, this time
        // with html_version 7 already stored.
        destroyApp();

        // the same version again: the stored bundle is loaded, nothing is downloaded
        server.publishHtml("7", zip("www/index.html", "changed"));
        startAndWaitForPage();
        assertEquals("file://" + new File(bundle("7"), "inlinewww/index.html").getAbsolutePath(), lastUrl());
        // The progress title stays GONE because no download happens.
        assertEquals(View.GONE, activity.findViewById(R.id.version_update_progress_title).getVisibility());
        // The www page still holds "www", not "changed", which shows the newly published zip was
        // never fetched.
        assertEquals("www", new String(Files.readAllBytes(new File(bundle("7"), "www/index.html").toPath()), "UTF-8"));
    }

    @Test
    public void unreachableServerShowsTheNetworkDialog() throws Exception {
        // With the server stopped, the version request cannot connect.
        server.stop();
        startApp(new Intent(Intent.ACTION_MAIN));
        assertNetworkDialogAndNoPage();
    }

    /**
     * The replacement server listens on a new free port, so BASE_PATH must be repointed or the app
     * would still call the old address.
     */
    private void useServer(StandInServer stub) throws IOException {
        server.stop();
        server = stub;
        server.start();
        VersionUtil.BASE_PATH = server.basePath();
    }

    private void assertNetworkDialogAndNoPage() throws Exception {
        // The dialog appears asynchronously, so the test waits for it before checking its title; a
        // null lastUrl means no page was loaded.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("请检查网络", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(lastUrl());
    }

    @Test
    public void aBundleAnsweredWithAnErrorIsNeitherStoredNorLoaded() throws Exception {
        useServer(new StandInServer() {
            @Override
            public Response serve(IHTTPSession session) {
                // Every .zip request gets a 404 while the version answer is still served normally.
                return session.getUri().endsWith(".zip") ? newFixedLengthResponse(Response.Status.NOT_FOUND,
                        MIME_PLAINTEXT, "404 Not Found") : super.serve(session);
            }
        });
        server.publishHtml("5", zip("www/index.html", "v5"));
        startApp(new Intent(Intent.ACTION_MAIN));
        assertNetworkDialogAndNoPage();
        // A failed download must leave html_version unset.
        assertNull(LocalConfig.getValue(activity, "html_version"));
    }

    @Test
    public void incompleteVersionInfoShowsTheNetworkDialog() throws Exception {
        useServer(new StandInServer() {
            @Override
            public Response serve(IHTTPSession session) {
                // Every request gets an answer with only the android version and no android_html
                // entry, so there is no bundle version or path to use.
                return newFixedLengthResponse("{\"data\":{\"android\":{\"version\":\"2\"}}}");
            }
        });
        // Even with html_version 1 already stored, the incomplete answer must lead to the network
        // dialog.
        LocalConfig.setValue(RuntimeEnvironment.getApplication(), "html_version", "1");
        startApp(new Intent(Intent.ACTION_MAIN));
        assertNetworkDialogAndNoPage();
    }

    @Test
    public void localServerServesTheUnpackedBundleUntilTheAppIsDestroyed() throws Exception {
        server.publishHtml("3", zip("www/index.html", "<html>local</html>"));
        startAndWaitForPage();
        String base = "http://127.0.0.1:" + HttpServer.PORT + "/swp_html/3/www/";
        HttpURLConnection page = (HttpURLConnection) new URL(base + "index.html").openConnection();
        assertEquals(200, page.getResponseCode());
        assertEquals("text/html", page.getContentType());
        InputStream in = page.getInputStream();
        assertEquals("<html>local</html>", new String(in.readAllBytes(), "UTF-8"));
        in.close();
        // A file missing from the bundle answers 404.
        assertEquals(404, ((HttpURLConnection) new URL(base + "missing.html").openConnection()).getResponseCode());

        destroyApp();
        try {
            // After destroyApp the connection must fail with an IOException; any answer at all
            // fails the test.
            new URL(base + "index.html").openConnection().getInputStream();
            fail("the local server still answers");
        } catch (IOException expected) {
        }
    }

    @Test
    public void requestType3BuildsTheAppsClientWithTheCertificateMode() throws Exception {
        HttpConfig.REQ_TYPE = 3;
        // Clearing the singleton makes HttpService.getInstance build a new client under REQ_TYPE 3
        // instead of reusing one built under type 1.
        ReflectionHelpers.setStaticField(HttpService.class, "_SELF", null);
        try {
            server.publishHtml("4", zip("www/index.html", "tls"));
            startAndWaitForPage();
            OkHttpClient client = ReflectionHelpers.getField(HttpService.getInstance(), "client");
            // Under type 3 the client's hostname verifier must be HttpConfig's
            // MySafeHostnameVerifierProxy.
            assertTrue(client.hostnameVerifier() instanceof HttpConfig.MySafeHostnameVerifierProxy);
        } finally {
            HttpConfig.REQ_TYPE = 1;
            // Cleared again so later tests do not reuse the client built for type 3.
            ReflectionHelpers.setStaticField(HttpService.class, "_SELF", null);
        }
    }

    @Test
    public void asynchronousDownloadReportsProgressAndTheFile() throws Exception {
        // new char[5000] is all '\0', so the replace yields 5000 'x' characters as the page body.
        byte[] zip = zip("www/index.html", new String(new char[5000]).replace('\0', 'x'));
        server.publishHtml("9", zip);
        final AtomicReference<File> done = new AtomicReference<File>();
        final AtomicInteger progress = new AtomicInteger();
        File dir = Files.createTempDirectory("down").toFile();
        // The URL matches the server's web/resource/html<version>.zip route, which gives html9.zip
        // for version 9.
        DownFile.getInstance().download(new OkHttpClient(), server.basePath() + "web/resource/html9.zip",
                dir.getPath(), "a.zip", new DownFile.DownProgress() {
                    public void failed(Exception e) {
                    }

                    public void success(File file) {
                        done.set(file);
                    }

                    public void loading(long total, long progressLength, int percent) {
                        progress.set(percent);
                    }
                });
        // The callbacks run on another thread, hence the atomic holders and the wait for success.
        waitFor(() -> done.get() != null);
        // The last percent reported before success must be 100.
        assertEquals(100, progress.get());
        assertTrue(java.util.Arrays.equals(zip, Files.readAllBytes(done.get().toPath())));
    }
}
