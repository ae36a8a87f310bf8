/*
 * Runs face registration and login end to end through MainActivity and FaceidActivity, using
 * Robolectric's camera and surface. Each flow starts with a plugin call. The test then builds the
 * face screen that MainActivity launched for a result, pushes a generated preview frame through
 * the camera callback and waits for the script the page receives. The face argument fixes the
 * frame's byte pattern, so frames built with the same value send the same image. The tests expect
 * a login to succeed with the pattern registered earlier and to fail otherwise.
 */
package com.quaretix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.quaretix.mobile.faceid.FaceidActivity;
import com.quaretix.mobile.faceid.event.LoginByFaceId;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Face registration and login; Robolectric's camera and surface stand in for the device. */
public class FaceidTest extends AppTestSupport {

    /** Counts the successful face logins that reach MainActivity. */
    public static class Logins {
        int count;

        @Subscribe
        public void on(LoginByFaceId event) {
            // Counts only step-1 events with result 1, which are finished successful logins; the
            // step-0 start events are ignored.
            if (event.step == 1 && event.result == 1) {
                count++;
            }
        }
    }

    private void grantCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The face screen that MainActivity started last, skipping the permission requests; null if none. */
    private ShadowActivity.IntentForResult startedFaceScreen() {
        ShadowActivity.IntentForResult started;
        // Permission requests are recorded as started activities too but have no component, so the
        // loop skips them until an explicit intent or null.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && started.intent.getComponent() == null);
        return started;
    }

    /** Opens the face screen that MainActivity started, shows the camera a frame, and returns the screen. */
    private ActivityController<FaceidActivity> showFace(int requestCode, int face) {
        ShadowActivity.IntentForResult started = startedFaceScreen();
        assertEquals(FaceidActivity.class.getName(), started.intent.getComponent().getClassName());
        // In these tests, request code 5000 marks a login screen and 5001 a registration screen.
        assertEquals(requestCode, started.requestCode);
        ActivityController<FaceidActivity> screen = Robolectric.buildActivity(FaceidActivity.class, started.intent).setup();
        SurfaceHolder.Callback callback = holder(screen).getCallbacks().iterator().next();
        callback.surfaceCreated(holder(screen));
        // Reads the callback's private camera field once surfaceCreated has opened it.
        Camera camera = ReflectionHelpers.getField(callback, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame holds width*height luminance bytes plus half as many chroma bytes; a
        // 640x480 preview needs 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int i = 0; i < frame.length; i++) {
            // Byte i is i*face truncated to 8 bits, so the pattern depends only on face; with face
            // 7, byte 37 is 259 mod 256 = 3.
            frame[i] = (byte) (i * face);
        }
        // Triggers onPreviewFrame once; the callback then crops the frame, encodes it and sends it
        // on a background thread.
        shadowOf(camera).invokePreviewCallback(frame);
        return screen;
    }

    private static ShadowSurfaceView.FakeSurfaceHolder holder(ActivityController<FaceidActivity> screen) {
        return shadowOf((SurfaceView) screen.get().findViewById(R.id.surfaceView1)).getFakeSurfaceHolder();
    }

    private String message(ActivityController<FaceidActivity> screen) {
        return ((TextView) screen.get().findViewById(R.id.msg_show)).getText().toString();
    }

    private void closeFace(ActivityController<FaceidActivity> screen) throws Exception {
        // The face screen finishes itself after it gets a result, so the test waits for that
        // before running the rest of its lifecycle.
        waitFor(() -> screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    @Test
    public void registeredFaceLogsInOnceEachTime() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));
        grantCamera();
        // The third argument is the registration token, which the test expects back later as the
        // faceLoginFun argument.
        call("pageMsg", "fRegister", "token-1");
        ActivityController<FaceidActivity> screen = showFace(5001, 7);
        waitFor(() -> "javascript:faceStatusFun('1')".equals(lastUrl()));
        assertEquals("注册成功", message(screen));
        SurfaceHolder.Callback callback = holder(screen).getCallbacks().iterator().next();
        Camera camera = ReflectionHelpers.getField(callback, "camera");
        // Destroying the surface must release the camera that surfaceCreated opened.
        callback.surfaceDestroyed(holder(screen));
        assertTrue(shadowOf(camera).isReleased());
        closeFace(screen);

        Logins logins = new Logins();
        EventBus.getDefault().register(logins);
        try {
            // Two logins in a row check that each screen sends exactly one frame: after each one,
            // the count must equal the loop number and no more.
            for (int login = 1; login <= 2; login++) {
                call("fLogin", "fLogin");
                screen = showFace(5000, 7);
                // The lambda needs an effectively final copy of the loop counter.
                int expected = login;
                waitFor(() -> logins.count >= expected);
                closeFace(screen);
                assertEquals(login, logins.count);
                assertEquals("javascript:faceLoginFun(" + JSONObject.quote("token-1") + ")", lastUrl());
            }
        } finally {
            EventBus.getDefault().unregister(logins);
        }
    }

    @Test
    public void unknownFaceAndRegistrationWithoutTokenFail() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));
        grantCamera();
        call("fLogin", "fLogin");
        ActivityController<FaceidActivity> screen = showFace(5000, 3);
        closeFace(screen);
        assertEquals("登录失败", message(screen));
        // String.valueOf turns a null last URL into "null", so the check works even if the page
        // was never given a script.
        assertFalse(String.valueOf(lastUrl()).startsWith("javascript:faceLoginFun"));

        // An empty token still goes to the registration request, and the test expects status 2 and
        // the failure message.
        call("pageMsg", "fRegister", "");
        screen = showFace(5001, 3);
        waitFor(() -> "javascript:faceStatusFun('2')".equals(lastUrl()));
        assertEquals("注册失败", message(screen));
        closeFace(screen);
    }

    @Test
    public void registrationAsksForTheCameraAndSendsItsToken() throws Exception {
        startApp(new Intent(Intent.ACTION_MAIN));
        String[] camera = {Manifest.permission.CAMERA};
        call("pageMsg", "fRegister", "token-2");
        // Without camera permission the app must ask with request code 4 instead of opening the
        // face screen.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(4, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("相机未授权，请先授权", ShadowToast.getTextOfLatestToast());
        // After a denial, the toast shows and no face screen may be started.
        assertEquals(null, startedFaceScreen());

        call("pageMsg", "fRegister", "token-3");
        grantCamera();
        // After the grant, the registration requested with token-3 goes ahead, and the later login
        // must return that token.
        activity.onRequestPermissionsResult(4, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        ActivityController<FaceidActivity> screen = showFace(5001, 5);
        // Checked before waitFor idles the main looper, while the screen still shows the
        // in-progress text.
        assertEquals("注册中...", message(screen));
        waitFor(() -> "javascript:faceStatusFun('1')".equals(lastUrl()));
        closeFace(screen);

        call("fLogin", "fLogin");
        // Logging in with the same pattern 5 must hand the page the token from the registration
        // that was granted.
        closeFace(showFace(5000, 5));
        assertEquals("javascript:faceLoginFun(" + JSONObject.quote("token-3") + ")", lastUrl());
    }
}
