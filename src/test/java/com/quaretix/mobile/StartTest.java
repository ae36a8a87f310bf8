/*
 * Starts the app's main activity through AppTestSupport and checks the screen it builds under
 * android.R.id.content, its storage permission request and two switches in SwpConfig. The switches
 * are static fields shared by every test in the JVM, so a test that changes one resets it in a
 * finally block to the value the other tests assume.
 */
package com.quaretix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.quaretix.common.MsgPlugin;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestSupport {

    /**
     * Reads the activity field set by startApp, so it is only usable after a start.
     */
    private ViewGroup content() {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }

    @Test
    public void startBuildsTheScreenLoadsThePluginAndAsksForStorage() {
        startApp(new Intent(Intent.ACTION_MAIN));
        ViewGroup content = content();
        // The expected child order is the web view, then the welcome view, then a hidden
        // ScrollView, then the watermark when it is enabled.
        assertTrue(content.getChildAt(0) instanceof SystemWebView);
        View welcome = content.getChildAt(1);
        assertEquals(View.VISIBLE, welcome.getVisibility());
        // At start the welcome view shows neither its progress bar nor the update progress title;
        // both stay GONE until an update runs.
        assertEquals(View.GONE, welcome.findViewById(R.id.progressbar01).getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.version_update_progress_title).getVisibility());
        assertTrue(content.getChildAt(2) instanceof ScrollView);
        assertEquals(View.GONE, content.getChildAt(2).getVisibility());
        assertTrue(MainActivity.appViewstatic.getPluginManager().getPlugin("MsgPlugin") instanceof MsgPlugin);
        // With SCREEN_SHORT_AVAILABLE at its default of true, FLAG_SECURE must be clear, so
        // screenshots are allowed.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        // READ_EXTERNAL_STORAGE is requested first, so the results array grants it and denies the
        // second permission.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Each permission gets its own toast, in request order: the READ toast is shown first and
        // the WRITE toast is the latest.
        assertEquals("获取WRITE_EXTERNAL_STORAGE权限失败", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("获取READ_EXTERNAL_STORAGE权限成功"));

        // a cancelled dialog gives no results: both count as refused
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[0], new int[0]);
        assertTrue(ShadowToast.showedToast("获取READ_EXTERNAL_STORAGE权限失败"));
    }

    @Test
    public void screenshotsOffSetsFlagSecure() {
        // Setting this to false must set FLAG_SECURE on the window.
        SwpConfig.SCREEN_SHORT_AVAILABLE = false;
        try {
            startApp(new Intent(Intent.ACTION_MAIN));
            assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        } finally {
            SwpConfig.SCREEN_SHORT_AVAILABLE = true;
        }
    }

    @Test
    public void watermarkIsOnTopTakesNoTouchesAndDrawsTheLabel() {
        startApp(new Intent(Intent.ACTION_MAIN));
        ViewGroup content = content();
        // The last child is the watermark; with four children that is index 3.
        View water = content.getChildAt(content.getChildCount() - 1);
        assertEquals(4, content.getChildCount());
        assertFalse(water.isClickable());
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        // Gives the view a 400x400 size before it is drawn onto the 400x400 bitmap canvas.
        water.layout(0, 0, 400, 400);
        water.draw(canvas);
        // More than one text draw is required, and the first must be the app name at alpha 128,
        // about half of 255.
        assertTrue(shadowOf(canvas).getTextHistoryCount() > 1);
        assertEquals(activity.getString(R.string.app_name), shadowOf(canvas).getDrawnTextEvent(0).text);
        assertEquals(128, shadowOf(canvas).getDrawnTextEvent(0).paint.getAlpha());
    }

    @Test
    public void noWatermarkWhenWaterPrintIsOff() {
        // With WATER_PRINT at 0 no watermark view is added, which leaves three children; 1 is
        // restored afterwards.
        SwpConfig.WATER_PRINT = 0;
        try {
            startApp(new Intent(Intent.ACTION_MAIN));
            assertEquals(3, content().getChildCount());
        } finally {
            SwpConfig.WATER_PRINT = 1;
        }
    }
}
