/*
 * Drives one face capture per screen. When the preview surface appears it opens a front-facing
 * camera if there is one. The first preview frame is cropped to a centred grey square,
 * Base64-encoded, and posted as a form to the login or registration URL on a new thread. The
 * service's JSON reply becomes a FaceidResult posted on the default EventBus. Because
 * surfaceDestroyed releases the camera, the surface's lifecycle decides how long the camera is
 * held.
 */
package com.quaretix.mobile.faceid;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Base64;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quaretix.common.http.HttpService;
import com.quaretix.mobile.faceid.event.FaceidResult;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * 相机预览：surface 创建时打开前置相机，取一帧的人脸区域发送到人脸服务，结果以 FaceidResult 发出
 */
public class CameraSurfaceViewCallback implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	// 每个界面只发送一帧
	private boolean sent = false;

	/**
	 * Each call attaches a fresh instance, so every new face screen starts with its own unsent
	 * flag.
	 */
	public static void setCameraSurfaceHolder(Activity activity, SurfaceView surfaceView) {
		surfaceView.getHolder().addCallback(new CameraSurfaceViewCallback());
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Starts at camera 0 and switches whenever a front-facing camera is found; with
			// several front cameras, the one with the highest index is used.
			int cameraId = 0;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cameraId = i;
				}
			}
			camera = Camera.open(cameraId);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// Any failure to open or start the camera is only logged, so no frame ever arrives and
			// no result is posted.
			Log.e(FaceidConfig.LogTag, "打开相机失败", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// The callback is removed before the preview stops so that no frame can reach
			// onPreviewFrame after the camera is released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (sent) {
			return;
		}
		// Set before any work so that every later frame returns at once, even while the first is
		// still being sent.
		sent = true;
		Camera.Size size = camera.getParameters().getPreviewSize();
		final String image = Base64.encodeToString(faceArea(data, size.width, size.height), Base64.NO_WRAP);
		// Read here rather than in the thread, so the request type is fixed at capture time.
		final int forType = FaceidConfig.FACE_FOR_TYPE;
		new Thread() {
			@Override
			public void run() {
				EventBus.getDefault().post(send(forType, image));
			}
		}.start();
	}

	/**
	 * NV21 帧的亮度平面中居中的正方形，边长为帧宽的 FACE_WIDTH_PERCENT
	 */
	private static byte[] faceArea(byte[] nv21, int width, int height) {
		// In NV21 the first width*height bytes are the full-resolution luminance plane, one byte
		// per pixel row by row, which forms a grey image. With a 640x480 preview and a percentage
		// of 0.5, side is min(320, 480) = 320, left is 160 and top is 80, and row r is copied from
		// offset (80 + r) * 640 + 160.
		int side = Math.min((int) (width * FaceidConfig.FACE_WIDTH_PERCENT), height);
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		byte[] face = new byte[side * side];
		for (int row = 0; row < side; row++) {
			System.arraycopy(nv21, (top + row) * width + left, face, row * side, side);
		}
		return face;
	}

	// FACE_FOR_TYPE 1 为登录（结果 type 0），其他为注册（结果 type 1）
	private static FaceidResult send(int forType, String image) {
		FaceidResult faceidResult = new FaceidResult();
		faceidResult.type = forType == 1 ? 0 : 1;
		Map<String, String> params = new HashMap<String, String>();
		params.put("image", image);
		try {
			String answer;
			if (forType == 1) {
				answer = HttpService.getInstance().post(FaceidConfig.LOGIN_URL, params);
			} else {
				// Only registration sends a token, read from FaceidConfig at the moment of
				// sending.
				params.put("token", FaceidConfig.MOBILE_TOKEN);
				answer = HttpService.getInstance().post(FaceidConfig.REGISTER_URL, params);
			}
			Log.i(FaceidConfig.LogTag, "人脸服务返回：" + answer);
			JSONObject json = new JSONObject(answer);
			// A missing result key reads as 0 and a missing userinfo as null. Network, HTTP-status
			// and JSON errors also end with result 0, so only a reply with result 1 counts as
			// success.
			faceidResult.result = json.optInt("result");
			faceidResult.userinfo = json.optString("userinfo", null);
		} catch (Exception e) {
			Log.e(FaceidConfig.LogTag, "人脸服务请求失败", e);
			faceidResult.result = 0;
		}
		return faceidResult;
	}
}
