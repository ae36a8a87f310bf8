/*
 * Lays a full-screen overlay on the activity's content that repeats the application label in grey,
 * half-transparent text tilted 30 degrees. It does nothing unless SwpConfig.WATER_PRINT is 1.
 * addWaterView reads the label and attaches a WaterView sized to fill its parent, and the view
 * redraws the tiled text each time onDraw runs.
 */
package com.quaretix.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.quaretix.mobile.SwpConfig;

/**
 * 水印：在内容视图最上层铺满倾斜的应用名称，半透明，不拦截点击
 */
public class WaterMarkHelp {

    public static void addWaterView(Activity activity) {
        if (SwpConfig.WATER_PRINT != 1) {
            return;
        }
        String label = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The overlay is appended as the last child of android.R.id.content, so it is drawn after,
        // and therefore above, the views already there.
        content.addView(new WaterView(activity, label), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static class WaterView extends View {
        private String text;
        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        WaterView(Context context, String text) {
            super(context);
            this.text = text;
            paint.setColor(Color.GRAY);
            paint.setAlpha(128);
            // The 16 is in scaled pixels, so the text follows the user's font-size setting; at a
            // scaledDensity of 2 it is 32 pixels.
            paint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
            setClickable(false);
            setFocusable(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Column spacing is the text width plus 80 pixels and rows are half that apart. A
            // 200-pixel label gives 280 pixels between columns and 140 between rows.
            int step = (int) paint.measureText(text) + 80;
            int size = Math.max(getWidth(), getHeight());
            canvas.save();
            canvas.rotate(-30, getWidth() / 2f, getHeight() / 2f);
            // The grid spans from -size to twice size on both axes so that, once rotated about the
            // centre, the tilted rows still reach every corner of the view.
            for (int y = -size; y < size * 2; y += step / 2) {
                for (int x = -size; x < size * 2; x += step) {
                    canvas.drawText(text, x, y, paint);
                }
            }
            canvas.restore();
        }
    }
}
