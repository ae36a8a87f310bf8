/*
 * Shows a camera preview for face capture, titled for login or registration by
 * FaceidConfig.FACE_FOR_TYPE, and hands its surface to CameraSurfaceViewCallback. It listens on
 * the default EventBus from onCreate to onDestroy. Each FaceidResult it receives becomes a
 * LoginByFaceId or RegisterByFaceid event with step 1, which is posted before the activity closes.
 */
package com.quaretix.mobile.faceid;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.quaretix.mobile.R;
import com.quaretix.mobile.faceid.event.FaceidResult;
import com.quaretix.mobile.faceid.event.LoginByFaceId;
import com.quaretix.mobile.faceid.event.RegisterByFaceid;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FaceidActivity extends Activity {

	private SurfaceView surfaceView;
	private TextView msg_TextView;
	private TextView msg_success_icon;
	/**
	 * Static, so it holds the start time of the most recent launch across instances.
	 */
	public static long startTime;
	
	@Override
	protected void onCreate(Bundle bundle) {
		startTime = System.currentTimeMillis();
		super.onCreate(bundle);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		initView();
		// Registered after initView, so any result delivered to onEventMainThread finds the text
		// views already set.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			// Leaving by the home button closes the screen without posting any result event.
			return false;
		default:
			return super.onOptionsItemSelected(item);
		}
	}


	
	
	public void initView(){
		setContentView(R.layout.activity_face_main);
		surfaceView = findViewById(R.id.surfaceView1);
		msg_TextView = findViewById(R.id.msg_show);
		msg_success_icon = findViewById(R.id.msg_success_icon);
		// Only the value 1 gives login wording; any other value gives registration wording.
		if(FaceidConfig.FACE_FOR_TYPE == 1){
			msg_TextView.setText("登录中...");
			setTitle("             登录");
		}else{
			msg_TextView.setText("注册中...");
			setTitle("            注册");
		}
		CameraSurfaceViewCallback.setCameraSurfaceHolder(this,surfaceView);
	}


	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(FaceidResult faceidResult) {
		// Type 0 is handled as login and type 1 as registration; any other type posts nothing and
		// leaves the activity open.
		if(faceidResult.type == 0){
			LoginByFaceId loginByFaceId = new LoginByFaceId();
			loginByFaceId.step = 1;
			// Result 1 means success; on failure the login event carries result 0 and no userinfo.
			if(faceidResult.result == 1){
				msg_TextView.setText("登录成功");
				msg_success_icon.setVisibility(View.VISIBLE);
				loginByFaceId.result = 1;
				loginByFaceId.userinfo = faceidResult.userinfo;
			}else{
				msg_TextView.setText("登录失败");
				loginByFaceId.result = 0;
			}
			EventBus.getDefault().post(loginByFaceId);
			finish();
		}else if(faceidResult.type == 1){
			RegisterByFaceid registerByFaceid = new RegisterByFaceid();
			registerByFaceid.step = 1;
			if(faceidResult.result == 1){
				msg_TextView.setText("注册成功");
				msg_success_icon.setVisibility(View.VISIBLE);
				registerByFaceid.result = 1;
			}else{
				msg_TextView.setText("注册失败");
				// A failed registration is reported as 2, not 0 as a failed login is.
				registerByFaceid.result = 2;
			}
			// finish only schedules closing, so the event below is still posted from this call.
			finish();
			EventBus.getDefault().post(registerByFaceid);
		}
	}


}
